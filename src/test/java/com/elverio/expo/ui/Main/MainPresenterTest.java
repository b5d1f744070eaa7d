/*
 * Tests MainActivity's user-centre tab against account state set up through the API and PrefUtils:
 * logout, the unread-letter badge, and login and logout after the activity is recreated by a
 * configuration change. Each case makes a new account. loggedInWithNewAccount stores the
 * registration result as the current user, and startMainOnUserCentre builds the activity and
 * selects the user tab on the bottom bar. text reads a TextView of whichever activity main
 * currently holds.
 */
package com.elverio.expo.ui.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.APIResultBase;
import com.elverio.expo.util.PrefUtils;
import com.roughike.bottombar.BottomBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainPresenterTest {
    /**
     * Assigned by startMainOnUserCentre or by the rotation case; text reads from it, so a case
     * must set it before calling text.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
    }

    @Test
    public void logoutClearsUserAndEndsTheSession() {
        loggedInWithNewAccount();
        // Kept before logout so it can be put back later to check that the server ended the
        // session.
        String token = PrefUtils.getHeaderToken();
        startMainOnUserCentre();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fuc_rlt_logout).getVisibility());

        main.findViewById(R.id.fuc_rlt_logout).performClick();
        // Logout first asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The name label turning back to the fuc_login text shows that the view has reached the
        // logged-out state; only then are the stored values checked.
        AppTestSupport.waitFor(() -> main.getString(R.string.fuc_login).equals(text(R.id.tv_realname)));
        assertFalse(PrefUtils.isLogin());
        assertEquals("", PrefUtils.getHeaderToken());
        assertEquals("", text(R.id.fuc_tv_email));
        assertEquals(View.GONE, main.findViewById(R.id.fuc_rlt_logout).getVisibility());
        // The server ended the session, so even the old token no longer opens member calls.
        PrefUtils.setHeaderToken(token);
        assertEquals(APIResultBase.Code_NoAuth, ApiFactory.getExpoApiSingleton().GetUnReadLetterCount().blockingFirst().Code);
    }

    @Test
    public void mainStartShowsTheUnreadCountInTheUserCentre() {
        loggedInWithNewAccount();
        startMainOnUserCentre();

        // The badge becomes visible only after the count has loaded. A new account has three
        // unread letters, and the same count is stored in PrefUtils.
        AppTestSupport.waitFor(() -> main.findViewById(R.id.fuc_tv_msg_count).getVisibility() == View.VISIBLE);
        assertEquals("3", text(R.id.fuc_tv_msg_count));
        assertEquals(3, PrefUtils.getUnReadCount());
    }

    @Test
    public void afterTurningThePhoneLoginAndLogoutReachTheShownUserCentre() {
        String email = AppTestSupport.uniqueEmail("main-presenter");
        AppTestSupport.register(email, "secret1");
        // The name is set on the server while the registration session is active; clearing the
        // header values afterwards makes the app start logged out.
        ApiFactory.getExpoApiSingleton().UserInfoEdit("Ann Lee").blockingFirst();
        PrefUtils.cleanHeaderValue();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Copies the current configuration and changes only its orientation, so
        // configurationChange recreates the activity as a turn would.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric does not show the recreated window by itself, as a phone does.
        main = controller.configurationChange(landscape).visible().get();
        ((BottomBar) main.findViewById(R.id.bottom_bar)).selectTabWithId(R.id.tab_user);

        // Logs in after recreation; the shown name "Ann Lee" can only come from the server, so the
        // check proves the login reached the new activity's user centre.
        AppTestSupport.logIn(email, "secret1");
        AppTestSupport.waitFor(() -> "Ann Lee".equals(text(R.id.tv_realname)));
        assertEquals(email, text(R.id.fuc_tv_email));

        // Logout must also reach the recreated window: the logout row is hidden again.
        main.findViewById(R.id.fuc_rlt_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> main.getString(R.string.fuc_login).equals(text(R.id.tv_realname)));
        assertEquals(View.GONE, main.findViewById(R.id.fuc_rlt_logout).getVisibility());
    }

    private void startMainOnUserCentre() {
        // The bottom bar is only selectable after setup has made the activity visible.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) main.findViewById(R.id.bottom_bar)).selectTabWithId(R.id.tab_user);
    }

    /**
     * Reads from the current main, so after recreation it sees the new activity's views.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The state a registration leaves: a new account on the stand-in (three unread letters), the
     * user stored and the session token kept by the interceptor.
     */
    private static void loggedInWithNewAccount() {
        // Each call uses a new address, so registration never collides with an earlier case.
        String email = AppTestSupport.uniqueEmail("main-presenter");
        ExpoApi api = ApiFactory.getExpoApiSingleton();
        // The registration result itself is stored as the user, so no login screen is involved.
        PrefUtils.SetUserInfo(api.Register(email, "secret1", null, "test", 2).blockingFirst());
        // Guards the precondition that the stored user counts as logged in before a case goes on.
        assertTrue(PrefUtils.isLogin());
    }
}
