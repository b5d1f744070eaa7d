package com.elverio.expo.util;

import android.content.Context;
import android.util.Log;

import com.elverio.expo.data.api.ApiFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports an uncaught exception to the server through PostException, then hands it on to the
 * handler that was installed before, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final long REPORT_TIMEOUT_MS = 5000;
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Stops a second init from saving this handler as its own delegate, which would make a
        // crash recurse forever.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter text = new StringWriter();
        ex.printStackTrace(new PrintWriter(text));
        // The report goes out on its own thread: the crash may be on the main thread, where
        // network calls are refused.
        Thread reporter = new Thread(() -> {
            try {
                ApiFactory.getExpoApiSingleton().PostException(text.toString()).blockingFirst();
            } catch (Exception e) {
                Log.e(TAG, "crash report failed", e);
            }
        });
        reporter.start();
        try {
            // Waits at most five seconds, so a hung report cannot keep the crashed process alive;
            // an interrupt just ends the wait.
            reporter.join(REPORT_TIMEOUT_MS);
        } catch (InterruptedException ignored) {
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler to hand on to, the process is ended here.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
