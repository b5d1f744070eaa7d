/*
 * Checks the tab strips that MainActivity's home and activity DynamicTabFragments build from the
 * classify lists the server returns, and the error toast plus empty strip when the home list
 * request fails. tab picks a fragment by its tab type, and titles joins the tab labels so a whole
 * strip is compared as one string.
 */
package com.elverio.expo.ui.DynamicTab;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.ui.Main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DynamicTabTest {

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
    }

    @Test
    public void homeAndActivityTabsShowOneTabPerClassify() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout home = tab(main, DynamicTabFragment.TAB_HOME).getTabLayout();
        TabLayout activity = tab(main, DynamicTabFragment.TAB_ACTIVITY).getTabLayout();
        // The two strips load separately, so the wait holds until both have tabs.
        AppTestSupport.waitFor(() -> home.getTabCount() > 0 && activity.getTabCount() > 0);

        assertEquals("News|Exhibitions|Exhibitors", titles(home));
        assertEquals("Forums|Workshops", titles(activity));
    }

    @Test
    public void failedLoadShowsLoadingError() throws Exception {
        // The route is missing only while the lambda runs, so the activity has to be built inside
        // it for its first load to fail.
        AppTestSupport.withoutRoute("api/article/gethomeclassifylist", () -> {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // latestToast stays null until a toast is shown, so the wait ends at the first toast,
            // which is then compared.
            AppTestSupport.waitFor(() -> AppTestSupport.latestToast() != null);
            assertEquals(main.getString(R.string.data_loading_error), AppTestSupport.latestToast());
            // After the failure the home strip has no tabs at all.
            assertEquals(0, tab(main, DynamicTabFragment.TAB_HOME).getTabLayout().getTabCount());
        });
    }

    private static DynamicTabFragment tab(MainActivity main, int type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DynamicTabFragment && ((DynamicTabFragment) fragment).getTabType() == type) {
                return (DynamicTabFragment) fragment;
            }
        }
        // Throws instead of returning null, so a missing tab fails with its type named.
        throw new AssertionError("no tab of type " + type);
    }

    private static String titles(TabLayout tabs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // A separator goes before every label but the first: labels News, Exhibitions and
            // Exhibitors give "News|Exhibitions|Exhibitors".
            sb.append(i == 0 ? "" : "|").append(tabs.getTabAt(i).getText());
        }
        return sb.toString();
    }
}
