package com.elverio.expo.ui.UserCenter;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.ui.Account.LoginActivity;
import com.elverio.expo.ui.Main.MainActivity;
import com.elverio.expo.ui.Welcome.WelcomeActivity;
import com.roughike.bottombar.BottomBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModifyPwdTest {
    private static final String PWD = "secret1";
    private static final String NEW_PWD = "sixteen-chars-16";

    private String email;

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
        email = "modify-pwd-" + System.nanoTime() + "@example.com";
        ApiFactory.getExpoApiSingleton().Register(email, PWD, null, null, 2).blockingFirst();
        assertTrue(logIn(PWD).isFinishing());
    }

    @Test
    public void passwordChangedFromTheUserCentreIsTheOneToLogInWith() {
        MainActivity main = startApp();
        main.findViewById(R.id.fuc_rlt_pwd).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ModifyPwdActivity.class.getName(), next.getComponent().getClassName());
        ModifyPwdActivity screen = Robolectric.buildActivity(ModifyPwdActivity.class, next).setup().get();

        submit(screen, PWD, NEW_PWD, NEW_PWD);
        AppTestSupport.waitFor(screen::isFinishing);
        assertEquals("Your password has been changed", lastToast());

        assertFalse(logIn(PWD).isFinishing());
        assertEquals("Wrong password", lastToast());
        assertTrue(logIn(NEW_PWD).isFinishing());
    }

    @Test
    public void refusesEmptyFieldsABadLengthADifferentConfirmationAndAWrongOldPassword() {
        ModifyPwdActivity screen = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
        String[][] refused = {
                {"", "", "", screen.getString(R.string.amp_cur_pwd_tip)},
                {PWD, "", "", screen.getString(R.string.amp_new_pwd_tip)},
                {PWD, "12345", "12345", screen.getString(R.string.amp_new_pwd_mmcd)},
                {PWD, NEW_PWD + "7", NEW_PWD + "7", screen.getString(R.string.amp_new_pwd_mmcd)},
                {PWD, "123456", "", screen.getString(R.string.amp_confirm_pwd_tip)},
                {PWD, "123456", "1234567", screen.getString(R.string.amp_pwd_mmbyz)},
        };
        for (String[] r : refused) {
            submit(screen, r[0], r[1], r[2]);
            assertEquals(r[3], lastToast());
        }

        submit(screen, "not-mine", "123456", "123456");
        AppTestSupport.waitFor(() -> "The current password is wrong".equals(lastToast()));
        assertFalse(screen.isFinishing());
    }

    private static void submit(ModifyPwdActivity screen, String old, String pwd, String confirm) {
        ((EditText) screen.findViewById(R.id.amp_et_cur_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.amp_et_new_pwd)).setText(pwd);
        ((EditText) screen.findViewById(R.id.amp_et_confirm_pwd)).setText(confirm);
        screen.findViewById(R.id.amp_btn_submit).performClick();
    }

    private static MainActivity startApp() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.startClick(welcome.findViewById(R.id.btn_start));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        ((BottomBar) main.findViewById(R.id.bottom_bar)).selectTabWithId(R.id.tab_user);
        return main;
    }

    /** Logs in through the app's login screen and waits for the server's answer. */
    private LoginActivity logIn(String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
        ShadowToast.reset();
        login.findViewById(R.id.btn_login).performClick();
        AppTestSupport.waitFor(() -> login.isFinishing() || lastToast() != null);
        return login;
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_msg)).getText().toString();
    }
}
