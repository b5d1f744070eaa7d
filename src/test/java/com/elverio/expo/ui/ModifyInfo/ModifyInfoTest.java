package com.elverio.expo.ui.ModifyInfo;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.ui.Account.LoginActivity;
import com.elverio.expo.ui.Main.MainActivity;
import com.elverio.expo.ui.UserCenter.UserCenterFragment;
import com.elverio.expo.ui.Welcome.WelcomeActivity;
import com.roughike.bottombar.BottomBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModifyInfoTest {
    private static final String PWD = "secret1";

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
    }

    @Test
    public void nameEditedFromTheUserCentreIsSavedAndShown() {
        String email = "modify-info-" + System.nanoTime() + "@example.com";
        logIn(email);
        MainActivity main = startApp();
        TextView name = main.findViewById(R.id.tv_realname);
        AppTestSupport.waitFor(() -> main.getString(R.string.fuc_setrealname).contentEquals(name.getText()));

        main.findViewById(R.id.btn_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserCenterFragment.RequestCode_ModifyInfo, edit.requestCode);
        ModifyInfoActivity screen = Robolectric.buildActivity(ModifyInfoActivity.class, edit.intent).setup().get();
        assertEquals(email, ((EditText) screen.findViewById(R.id.et_mail)).getText().toString());
        EditText uname = screen.findViewById(R.id.et_uname);

        uname.setText("   ");
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(screen.getString(R.string.modify_info_uname_hint), lastToast());
        assertFalse(screen.isFinishing());

        uname.setText(" Grace ");
        screen.findViewById(R.id.btn_save).performClick();
        AppTestSupport.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.common_save_succ), lastToast());
        shadowOf(main).receiveResult(edit.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppTestSupport.waitFor(() -> "Grace".contentEquals(name.getText()));
        assertEquals("Grace", ApiFactory.getExpoApiSingleton().GetUserInfo().blockingFirst().getRealName());
    }

    private static MainActivity startApp() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.startClick(welcome.findViewById(R.id.btn_start));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        ((BottomBar) main.findViewById(R.id.bottom_bar)).selectTabWithId(R.id.tab_user);
        return main;
    }

    /** Registers on the stand-in, then logs in through the app's login screen. */
    private static void logIn(String email) {
        ApiFactory.getExpoApiSingleton().Register(email, PWD, null, null, 2).blockingFirst();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(PWD);
        login.findViewById(R.id.btn_login).performClick();
        AppTestSupport.waitFor(login::isFinishing);
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_msg)).getText().toString();
    }
}
