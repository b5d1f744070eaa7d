package com.elverio.expo.ui.ArticleList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.ui.DynamicTab.DynamicTabFragment;
import com.elverio.expo.ui.Main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
    }

    @Test
    public void newsListPagesToTheEndAndRefreshesToPageOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // homeList also selects the page, so that page's list gets loaded.
        ArticleListFragment news = homeList(main, 0);
        RecyclerView list = news.getContentView();
        // News has 12 articles: page 1 holds 10, plus the footer row.
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        ShadowLooper.idleMainLooper();

        // Top rows (a picture and flags 2) come first, then image rows and text rows.
        assertEquals("Expo opens its doors to record crowds +picture", row(list, 0));
        assertEquals("New shuttle buses from the city centre +picture +classify", row(list, 2));
        assertEquals("Ticket office opening hours +classify", row(list, 3));

        // Reaching the end again before page 2 has come loads it once.
        assertEquals(13, AppTestSupport.reachEndTwiceWhileLoading(list));
        // Page 2 of 2 is the last: reaching the end again only hides the footer.
        scrollToEnd(list);
        // Page 1's 10 rows plus page 2's 2 plus the footer make 13; no third page adds rows.
        assertEquals(13, list.getAdapter().getItemCount());
        // Position 12 is the footer; it stays in the adapter and is only hidden.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(12).itemView.getVisibility());

        SwipeRefreshLayout swipe = news.getView().findViewById(R.id.swipe_refresh);
        pullToRefresh(swipe);
        // Refresh drops page 2: 10 rows plus the footer again, and the spinner must stop.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 11 && !swipe.isRefreshing());
    }

    @Test
    public void emptyClassifyShowsNoneImageAndText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home tab's third classify, Exhibitors, has no articles on the stand-in.
        ArticleListFragment empty = homeList(main, 2);

        View none = empty.getView().findViewById(R.id.iv_none);
        AppTestSupport.waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.tv_none).getVisibility());
    }

    /**
     * Switches the pager without animation so the page fragment exists at once. Throws when no
     * home tab is found.
     */
    private static ArticleListFragment homeList(MainActivity main, int position) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DynamicTabFragment
                    && ((DynamicTabFragment) fragment).getTabType() == DynamicTabFragment.TAB_HOME) {
                DynamicTabFragment home = (DynamicTabFragment) fragment;
                AppTestSupport.waitFor(() -> home.getViewPager().getAdapter() != null);
                home.getViewPager().setCurrentItem(position, false);
                ShadowLooper.idleMainLooper();
                return (ArticleListFragment) ((FragmentPagerAdapter) home.getViewPager().getAdapter()).getItem(position);
            }
        }
        throw new AssertionError("no home tab");
    }

    /** The row's title, and which of the picture and the classify name its layout has. */
    private static String row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tv_article_title)).getText()
                + (row.findViewById(R.id.iv_article_img) != null ? " +picture" : "")
                + (row.findViewById(R.id.tv_article_classify) != null ? " +classify" : "");
    }

    private static void scrollToEnd(RecyclerView list) {
        // A smooth scroll advances with time, so the looper runs three seconds of simulated time.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /**
     * Runs what the pull gesture ends in: the listener the list set on its refresh layout. The list
     * is scrolled to its end here, so the layout would not take the drag of
     * AppTestSupport.pullToRefresh.
     */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // This reflection depends on the private field name of the support SwipeRefreshLayout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
