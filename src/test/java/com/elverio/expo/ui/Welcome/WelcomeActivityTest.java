/*
 * Tests the WelcomeActivity splash screen, timing it with Robolectric's main looper clock.
 * Clicking start opens MainActivity at once and cancels the timed jump, while a splash left alone
 * opens MainActivity after five seconds. The first test also checks that MainActivity has three
 * pages, and that bottom bar tabs switch between them.
 */
package com.elverio.expo.ui.Welcome;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.ui.Main.MainActivity;
import com.roughike.bottombar.BottomBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
    }

    @Test
    public void startClickOpensMainWithThreeTabsOnce() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // startClick is called directly with the button view, as the layout's click handler would
        // call it.
        welcome.startClick(welcome.findViewById(R.id.btn_start));

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The pending delayed jump was cancelled, so Main is not opened a second time.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(welcome).getNextStartedActivity());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.main_pager);
        BottomBar bar = main.findViewById(R.id.bottom_bar);
        // Three pages: selecting tab_user shows page 2 and tab_activity shows page 1.
        assertEquals(3, pager.getAdapter().getCount());
        bar.selectTabWithId(R.id.tab_user);
        assertEquals(2, pager.getCurrentItem());
        bar.selectTabWithId(R.id.tab_activity);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void splashOpensMainAfterFiveSeconds() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The two idles add up: after four seconds nothing has started, and one more second
        // reaches the five-second mark.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
