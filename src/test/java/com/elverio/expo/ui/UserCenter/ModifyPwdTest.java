/*
 * Robolectric tests of the password-change screen, run against the server that AppTestSupport
 * starts. setUp gives each test a fresh start, registers a new account and logs it in through
 * LoginActivity, asserting that the login screen closes. One test opens ModifyPwdActivity from the
 * user centre row, changes the password, then checks that the old password is refused and the new
 * one accepted. The other test feeds the screen a table of bad inputs and then a wrong current
 * password, and checks the toast each one produces. submit and logIn drive the real widgets, so
 * both tests go through the same checks a user's clicks would.
 */
package com.elverio.expo.ui.UserCenter;

import android.content.Intent;
import android.widget.EditText;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.ui.Account.LoginActivity;
import com.elverio.expo.ui.Main.MainActivity;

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
    /**
     * Sixteen characters long; the refusal test adds "7" to make seventeen, which gets the same
     * length message as the five-character "12345", while "123456" gets past the length check.
     */
    private static final String NEW_PWD = "sixteen-chars-16";

    private String email;

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
        email = AppTestSupport.uniqueEmail("modify-pwd");
        AppTestSupport.register(email, PWD);
        // A successful login finishes the login screen; a refused one leaves it open and shows a
        // toast instead, as the first test checks with the old password.
        assertTrue(logIn(PWD).isFinishing());
    }

    @Test
    public void passwordChangedFromTheUserCentreIsTheOneToLogInWith() {
        MainActivity main = AppTestSupport.startApp();
        main.findViewById(R.id.fuc_rlt_pwd).performClick();
        // The row click only records the intent; building the activity from that same intent gives
        // it whatever extras the user centre added.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ModifyPwdActivity.class.getName(), next.getComponent().getClassName());
        ModifyPwdActivity screen = Robolectric.buildActivity(ModifyPwdActivity.class, next).setup().get();

        submit(screen, PWD, NEW_PWD, NEW_PWD);
        // The change is answered by the server asynchronously, so the test polls until the screen
        // closes itself rather than asserting right after the click.
        AppTestSupport.waitFor(screen::isFinishing);
        assertEquals("Your password has been changed", AppTestSupport.latestToast());

        // logIn clears recorded toasts before each attempt, so this "Wrong password" comes from
        // this attempt and not from the success toast shown before it.
        assertFalse(logIn(PWD).isFinishing());
        assertEquals("Wrong password", AppTestSupport.latestToast());
        assertTrue(logIn(NEW_PWD).isFinishing());
    }

    @Test
    public void refusesEmptyFieldsABadLengthADifferentConfirmationAndAWrongOldPassword() {
        ModifyPwdActivity screen = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
        // Each row holds current, new and confirmation passwords and then the expected toast. Each
        // row fails on a different check: empty current, empty new, too short (5), too long (17),
        // empty confirmation, and a confirmation that differs. The toast is read straight after
        // the click, so these checks must run without waiting on the server.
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
            assertEquals(r[3], AppTestSupport.latestToast());
        }

        // This input passes every local check, so the refusal comes from the server later; waiting
        // for that exact text keeps the table's earlier toasts from ending the wait.
        submit(screen, "not-mine", "123456", "123456");
        AppTestSupport.waitFor(() -> "The current password is wrong".equals(AppTestSupport.latestToast()));
        assertFalse(screen.isFinishing());
    }

    /**
     * All three fields are set on every call, so a value from the previous row never carries over
     * into the next one.
     */
    private static void submit(ModifyPwdActivity screen, String old, String pwd, String confirm) {
        ((EditText) screen.findViewById(R.id.amp_et_cur_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.amp_et_new_pwd)).setText(pwd);
        ((EditText) screen.findViewById(R.id.amp_et_confirm_pwd)).setText(confirm);
        screen.findViewById(R.id.amp_btn_submit).performClick();
    }

    /** Logs in through the app's login screen and waits for the server's answer. */
    private LoginActivity logIn(String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Clears the toasts Robolectric has recorded, so a toast from before this attempt cannot
        // end the wait below.
        ShadowToast.reset();
        AppTestSupport.submitLogin(login, email, pwd);
        // The wait ends on either outcome: the screen finishing on success, or any toast, such as
        // a refusal.
        AppTestSupport.waitFor(() -> login.isFinishing() || AppTestSupport.latestToast() != null);
        return login;
    }
}
