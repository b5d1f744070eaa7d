/*
 * Runs the launch path in one test: it picks or starts the API server, starts the launcher
 * activity, saves a picture of it, advances the main looper so the next activity is started, waits
 * for that screen's tabs and first article image, and saves a second picture.
 */
package com.elverio.expo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, hosted by Robolectric: launches the manifest's LAUNCHER activity, lets the
 * splash hand over to Main and saves a picture of the screen as target/main-screen.png.
 * Run with: mvn test -Dtest=AppStart (add -Dexpo.api.url=... for a server of your own;
 * without it the stand-in server is started in-process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An empty value counts as unset: the property is removed and the in-process server is
        // started, which sets it to its own address.
        if (System.getProperty("expo.api.url", "").isEmpty()) {
            System.clearProperty("expo.api.url");
            AppTestSupport.server();
        }
        System.out.println("API at " + System.getProperty("expo.api.url"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = start(launch);
        save(splash, "welcome-screen.png");

        // Runs the main looper over five seconds of simulated time so delayed work posted by the
        // first screen can start the next activity.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        Activity main = start(shadowOf(splash).getNextStartedActivity());
        ViewPager pager = main.findViewById(R.id.main_pager);
        AppTestSupport.waitFor(() -> pager.getChildCount() > 0 && firstTabLoaded(main));
        AppTestSupport.waitFor(() -> {
            android.widget.ImageView picture = main.findViewById(R.id.iv_article_img);
            return picture != null && picture.getDrawable() != null;
        });
        save(main, "main-screen.png");
    }

    private static boolean firstTabLoaded(Activity main) {
        View tabs = main.findViewById(R.id.tab_layout);
        return tabs != null && ((android.support.design.widget.TabLayout) tabs).getTabCount() > 0;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the activity class named by the intent's component; an intent without a component
        // would throw a NullPointerException here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and becoming visible, so its
        // views exist before they are searched.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already have a non-zero size, since Bitmap.createBitmap rejects a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory has to exist for
        // the stream to open.
        File out = new File("target", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }
}
