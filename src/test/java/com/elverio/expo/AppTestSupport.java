package com.elverio.expo;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.server.ExpoServer;
import com.elverio.expo.ui.Account.LoginActivity;
import com.elverio.expo.ui.Main.MainActivity;
import com.elverio.expo.ui.Welcome.WelcomeActivity;
import com.elverio.expo.util.PrefUtils;
import com.elverio.expo.util.PreferencesUtils;
import com.roughike.bottombar.BottomBar;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against one in-process stand-in server: the expo.api.url setting points the app at
 * it before the API client is first built.
 */
public final class AppTestSupport {
    /**
     * Started once per JVM and shared by every test; accounts made on it outlast a test, so tests
     * use unique e-mails.
     */
    private static ExpoServer server;

    private AppTestSupport() {
    }

    public static synchronized ExpoServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; baseUrl carries the one it chose.
                server = ExpoServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Must be set before ApiFactory first builds its client, or the app would aim
            // elsewhere.
            System.setProperty("expo.api.url", server.baseUrl());
            // As on a device, a default handler exists for the app's CrashHandler to hand on to,
            // so a stray background exception does not end the test JVM.
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
            }
        }
        return server;
    }

    /**
     * A clean start: the stand-in is up and the app's stored user, token and first-open flag are
     * reset.
     */
    public static ExpoServer freshStart() {
        ExpoServer s = server();
        // commit rather than apply, so the cleared file is in place before the test goes on.
        PrefUtils.mAppContext.getSharedPreferences(PreferencesUtils.PREFERENCE_NAME, 0).edit().clear().commit();
        PrefUtils.setIsFirstOpenApp(false);
        return s;
    }

    /**
     * Runs the main looper until the condition holds; network replies arrive on it from RxJava's
     * io threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Fifteen seconds of wall-clock time at most; the 20 ms sleeps give the io threads time to
        // post their replies.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);
        while (System.currentTimeMillis() < end) {
            // The condition is checked right after each idle, so a reply already posted is seen
            // without a sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Fails the test rather than letting it hang when the condition never holds.
        throw new AssertionError("condition not met in time");
    }

    /**
     * Drags the page down past the refresh distance. Robolectric does not draw, so the spinner's
     * animation never ends by itself; its end is when the layout calls its refresh listener.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // All events share one timestamp; the drag runs from y 10 down to 600 in 30 px steps.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 600, 0));
        // The spinner is taken to be the layout's last child.
        ReflectionHelpers.callInstanceMethod(layout.getChildAt(layout.getChildCount() - 1), "onAnimationEnd");
    }

    /**
     * Brings the list to rest at its end twice before the next page has come, as a user who pulls
     * up again while it loads, and gives back its item count once the replies have landed.
     */
    public static int reachEndTwiceWhileLoading(RecyclerView list) {
        int before = list.getAdapter().getItemCount();
        // Moves to the last item, then runs the main looper so the layout settles.
        list.scrollToPosition(before - 1);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 2; i++) {
            // Two idle scroll-state changes stand for two separate stops at the end, both before
            // the first page request has answered.
            ReflectionHelpers.callInstanceMethod(list, "dispatchOnScrollStateChanged",
                    ReflectionHelpers.ClassParameter.from(int.class, RecyclerView.SCROLL_STATE_IDLE));
        }
        // The count grows once the next page has been added.
        waitFor(() -> list.getAdapter().getItemCount() > before);
        // The local stand-in answers a second request for the page as fast as the first.
        long end = System.currentTimeMillis() + 500;
        // Waits a further half second so a duplicate reply, had one been requested, would have
        // landed by now.
        waitFor(() -> System.currentTimeMillis() > end);
        return list.getAdapter().getItemCount();
    }

    /** The text of the toast shown last, or null when none has been shown. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Only toasts whose view contains a toast_msg view can be read here.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    /** A new e-mail address, told apart by the prefix and the time. */
    public static String uniqueEmail(String prefix) {
        // nanoTime keeps addresses apart between tests that share the same server.
        return prefix + "-" + System.nanoTime() + "@example.com";
    }

    /** A new account on the stand-in, registered straight through the API. */
    public static void register(String email, String password) {
        // Blocks until the server answers; a failed call throws from blockingFirst.
        ApiFactory.getExpoApiSingleton().Register(email, password, null, null, 2).blockingFirst();
    }

    /** Starts the app as a user does: Welcome's start button opens Main, which turns to the user tab. */
    public static MainActivity startApp() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Calls the click handler directly instead of performing a click on the button.
        welcome.startClick(welcome.findViewById(R.id.btn_start));
        // Robolectric does not start the intent Welcome sent, so Main is built from it here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        ((BottomBar) main.findViewById(R.id.bottom_bar)).selectTabWithId(R.id.tab_user);
        return main;
    }

    /** Types the e-mail and password into the login screen and taps its login button. */
    public static void submitLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in through a login screen of its own and waits for it to close. */
    public static LoginActivity logIn(String email, String password) {
        // Built without an intent, as when the login screen is opened on its own.
        return submitLoginAndWait(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password);
    }

    /**
     * Logs in through the login screen the app asked for with the intent it sent (checked to be
     * the login screen's) and waits for it to close.
     */
    public static LoginActivity logIn(Intent sent, String email, String password) {
        assertEquals(LoginActivity.class.getName(), sent.getComponent().getClassName());
        return submitLoginAndWait(Robolectric.buildActivity(LoginActivity.class, sent).setup().get(), email, password);
    }

    /** Registers the account on the stand-in, then logs it in through the app's login screen. */
    public static void registerAndLogIn(String email, String password) {
        register(email, password);
        logIn(email, password);
    }

    private static LoginActivity submitLoginAndWait(LoginActivity login, String email, String password) {
        submitLogin(login, email, password);
        // The login screen finishing is the sign that the login reply was handled.
        waitFor(login::isFinishing);
        return login;
    }

    /**
     * Runs the body while the stand-in answers 404 on one API route (lower-case path), so the
     * app's error paths can be driven.
     */
    public static void withoutRoute(String path, Runnable body) throws Exception {
        // The server's routes map is private, so it is reached by reflection; its keys are
        // lower-case paths.
        Field field = ExpoServer.class.getDeclaredField("routes");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> routes = (Map<String, Object>) field.get(server());
        Object route = routes.remove(path);
        try {
            body.run();
        } finally {
            // Put back in finally, so a failing body still leaves the route in place for later
            // tests.
            routes.put(path, route);
        }
    }
}
