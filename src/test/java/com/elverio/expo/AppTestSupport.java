package com.elverio.expo;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;

import com.elverio.expo.server.ExpoServer;
import com.elverio.expo.util.PrefUtils;
import com.elverio.expo.util.PreferencesUtils;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against one in-process stand-in server: the expo.api.url setting points the app at
 * it before the API client is first built.
 */
public final class AppTestSupport {
    private static ExpoServer server;

    private AppTestSupport() {
    }

    public static synchronized ExpoServer server() {
        if (server == null) {
            try {
                server = ExpoServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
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
        PrefUtils.mAppContext.getSharedPreferences(PreferencesUtils.PREFERENCE_NAME, 0).edit().clear().commit();
        PrefUtils.setIsFirstOpenApp(false);
        return s;
    }

    /**
     * Runs the main looper until the condition holds; network replies arrive on it from RxJava's
     * io threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);
        while (System.currentTimeMillis() < end) {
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
        throw new AssertionError("condition not met in time");
    }

    /**
     * Drags the page down past the refresh distance. Robolectric does not draw, so the spinner's
     * animation never ends by itself; its end is when the layout calls its refresh listener.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 600, 0));
        ReflectionHelpers.callInstanceMethod(layout.getChildAt(layout.getChildCount() - 1), "onAnimationEnd");
    }
}
