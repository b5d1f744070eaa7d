/*
 * Drives the account screens against the in-process server: each test starts from cleared
 * preferences, creates accounts straight through the API, then opens Login, Register or password
 * reset from Main's user centre or an article and checks toasts, the stored login state and what
 * Main shows afterwards.
 */
package com.elverio.expo.ui.Account;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.ArticleList;
import com.elverio.expo.server.ExpoServer;
import com.elverio.expo.ui.ArticleDetail.ArticleDetailActivity;
import com.elverio.expo.ui.Main.MainActivity;
import com.elverio.expo.util.PrefUtils;
import com.roughike.bottombar.BottomBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Kept from setUp so a test can read the code the server recorded for an address.
     */
    private ExpoServer server;
    /**
     * Set by openLoginFromUserCentre; text reads from it, so that method must run first.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Clears the stored user and token before each test, so every test begins logged out.
        server = AppTestSupport.freshStart();
    }

    @Test
    public void loginFromUserCentreOrCollectStoresUserAndShowsIt() {
        String email = AppTestSupport.uniqueEmail("login");
        createAccount(email, "secret1", "Ann Lee");
        LoginActivity fromCentre = openLoginFromUserCentre();
        // A wrong password must leave the app logged out and show the server's error as a toast.
        AppTestSupport.submitLogin(fromCentre, email, "wrong-pwd");
        AppTestSupport.waitFor(() -> "Wrong password".equals(AppTestSupport.latestToast()));
        assertFalse(PrefUtils.isLogin());
        // This first login screen is closed so the second one is reached from the article.
        fromCentre.finish();

        // Collecting an article while logged out opens Login too.
        ArticleList.ListBean article = ApiFactory.getExpoApiSingleton().getArticleList(1, 1, 240, 180).blockingFirst().getList().get(0);
        // Main serves as the context for the detail intent; it was set by openLoginFromUserCentre
        // above.
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class,
                ArticleDetailActivity.newIntent(main, article)).setup().get();
        detail.findViewById(R.id.iv_collect).performClick();
        // The click while logged out starts an activity; the test builds that Login screen itself
        // from the sent intent.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        AppTestSupport.logIn(next, email, "secret1");
        assertTrue(PrefUtils.isLogin());
        assertFalse(PrefUtils.getHeaderToken().isEmpty());
        // The login broadcast reached Main and the article: the user centre shows the user and,
        // from a member call made with the stored token, the unread count; the article shows the
        // account's collect state.
        AppTestSupport.waitFor(() -> "3".equals(text(R.id.fuc_tv_msg_count)));
        // Name and e-mail come from the account made in createAccount.
        assertEquals("Ann Lee", text(R.id.tv_realname));
        assertEquals(email, text(R.id.fuc_tv_email));
        ImageView collect = detail.findViewById(R.id.iv_collect);
        // The first article was collected in createAccount, so after login the icon must switch to
        // the selected drawable.
        AppTestSupport.waitFor(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.icon_collect_sel);
    }

    @Test
    public void registerFromLoginRefusesTakenEmailAndLogsNewAccountIn() {
        String taken = AppTestSupport.uniqueEmail("login");
        // An account with this address exists before the register screen is used, so the first
        // attempt must be refused.
        createAccount(taken, "secret1", "Ann Lee");
        LoginActivity login = openLoginFromUserCentre();
        login.findViewById(R.id.tv_register).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // Login closes itself when it opens Register.
        assertTrue(login.isFinishing());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();

        submitRegister(register, taken);
        AppTestSupport.waitFor(() -> "This e-mail address is already registered".equals(AppTestSupport.latestToast()));
        assertFalse(PrefUtils.isLogin());

        String email = AppTestSupport.uniqueEmail("login");
        // The same register screen is reused with a fresh address; success closes it and leaves
        // the app logged in.
        submitRegister(register, email);
        AppTestSupport.waitFor(register::isFinishing);
        assertTrue(PrefUtils.isLogin());
        // Main's user centre, still alive from openLoginFromUserCentre, must pick up the new
        // address.
        AppTestSupport.waitFor(() -> email.equals(text(R.id.fuc_tv_email)));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() {
        String email = AppTestSupport.uniqueEmail("login");
        createAccount(email, "oldpwd1", "Ann Lee");
        LoginActivity login = openLoginFromUserCentre();
        login.findViewById(R.id.tv_forget_pwd).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RetrievePwdActivity.class.getName(), next.getComponent().getClassName());
        RetrievePwdActivity retrieve = Robolectric.buildActivity(RetrievePwdActivity.class, next).setup().get();

        type(retrieve, R.id.et_email, email);
        retrieve.findViewById(R.id.btn_send_code).performClick();
        // The server records the code it would mail, and the test reads it from there.
        AppTestSupport.waitFor(() -> server.mailedCode(email) != null);
        type(retrieve, R.id.et_code, server.mailedCode(email));
        type(retrieve, R.id.et_new_pwd, "newpwd1");
        type(retrieve, R.id.et_confirm_pwd, "newpwd1");
        retrieve.findViewById(R.id.btn_reset).performClick();
        AppTestSupport.waitFor(retrieve::isFinishing);

        // The login screen opened earlier is still in use: the old password must now fail and the
        // new one succeed.
        AppTestSupport.submitLogin(login, email, "oldpwd1");
        AppTestSupport.waitFor(() -> "Wrong password".equals(AppTestSupport.latestToast()));
        AppTestSupport.submitLogin(login, email, "newpwd1");
        AppTestSupport.waitFor(login::isFinishing);
        assertTrue(PrefUtils.isLogin());
    }

    /**
     * Starts Main, turns to the user centre and taps its "log in" name, as a logged-out user does.
     */
    private LoginActivity openLoginFromUserCentre() {
        // A fresh Main on each call, kept in the field for text and for building intents.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) main.findViewById(R.id.bottom_bar)).selectTabWithId(R.id.tab_user);
        // Logged out, the name field shows the login prompt string instead of a name.
        assertEquals(main.getString(R.string.fuc_login), text(R.id.tv_realname));
        main.findViewById(R.id.tv_realname).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    private static void submitRegister(RegisterActivity register, String email) {
        type(register, R.id.et_email, email);
        type(register, R.id.et_pwd, "secret1");
        type(register, R.id.et_confirm_pwd, "secret1");
        register.findViewById(R.id.btn_register).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads from main, so it throws a NullPointerException if openLoginFromUserCentre has not run.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * An account on the stand-in with a name and the first home article collected; the app is left
     * logged out.
     */
    private static void createAccount(String email, String pwd, String realName) {
        ExpoApi api = ApiFactory.getExpoApiSingleton();
        // The next two calls run as the new account, so they rely on the client keeping the token
        // Register returned.
        api.Register(email, pwd, null, "test", 2).blockingFirst();
        api.UserInfoEdit(realName).blockingFirst();
        api.Collect(api.getArticleList(1, 1, 240, 180).blockingFirst().getList().get(0).getId()).blockingFirst();
        // Dropping the stored header token is what leaves the app logged out for the test.
        PrefUtils.cleanHeaderValue();
    }
}
