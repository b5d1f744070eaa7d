/*
 * Checks that once the splash screen is set up, an exception left uncaught on another thread is
 * reported to the test server and then passed on to the default handler that was in place before.
 * setUp saves the JVM-wide default handler and tearDown restores it, so handlers installed during
 * the test do not stay for later tests.
 */
package com.elverio.expo.util;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.server.ExpoServer;
import com.elverio.expo.ui.Welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private ExpoServer server;
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setUp() {
        server = AppTestSupport.freshStart();
        before = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void uncaughtExceptionAfterTheSplashIsReportedThenHandedOn() throws Exception {
        // Stands for the runtime's handler, which ends the process.
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // The recording handler is set before the splash is built, so it is the default in place
        // when the app's handling starts; the test expects the exception to reach it exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        Robolectric.buildActivity(WelcomeActivity.class).setup();

        // nanoTime makes the message unique, so only this test's report can match the check below.
        String message = "crash-" + System.nanoTime();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        crashing.start();
        // The uncaught-exception handler runs on the dying thread before the thread ends, so join
        // returns only after both the report and the hand-on are done.
        crashing.join();

        assertTrue(server.exceptions().stream()
                .anyMatch(m -> m.startsWith("java.lang.IllegalStateException: " + message) && m.contains("CrashHandlerTest")));
        assertEquals(1, handedOn.size());
        assertEquals(message, handedOn.get(0).getMessage());
    }
}
