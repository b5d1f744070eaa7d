/*
 * Checks the collection screen opened from the user centre. Twelve articles are collected through
 * the API first, so the list shows only the server's state. The case then pages through the list,
 * un-collects an article on its detail screen, and picks up a change made elsewhere with a pull to
 * refresh. A second case makes the load fail and checks that the refresh spinner stops.
 */
package com.elverio.expo.ui.MyCollect;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.ui.ArticleDetail.ArticleDetailActivity;
import com.elverio.expo.ui.Main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyCollectTest {
    /**
     * The password used for the test account.
     */
    private static final String PWD = "secret1";

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
    }

    @Test
    public void collectionsArePagedRefreshedAndFollowCollectingElsewhere() {
        AppTestSupport.registerAndLogIn(AppTestSupport.uniqueEmail("my-collect"), PWD);
        ExpoApi api = ApiFactory.getExpoApiSingleton();
        // Ids 101 to 112 give twelve collections: 11 rows on the first load and 13 once the second
        // page has come.
        for (int id = 101; id <= 112; id++) {
            api.Collect(id).blockingFirst();
        }
        MainActivity main = AppTestSupport.startApp();
        main.findViewById(R.id.fuc_rlt_collect).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Built from the intent the user-centre row started, as a tap would open it.
        MyCollectActivity screen = Robolectric.buildActivity(MyCollectActivity.class, next).setup().get();
        RecyclerView list = screen.findViewById(R.id.content_list);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        assertEquals("Looking back at last year's expo", title(list, 0));

        // Reaching the end, and again before the second page has come, loads that page once.
        assertEquals(13, AppTestSupport.reachEndTwiceWhileLoading(list));

        // Un-collecting the first article on its page reloads the list.
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        // Clicking row 0's card starts ArticleDetailActivity from the collection screen, not from
        // main.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_article).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class, detail).setup().get();
        // The article is collected, so the click removes it; the list then reloads, row 0 shows
        // the next article, and the count is 11 again for the eleven articles left.
        article.findViewById(R.id.iv_collect).performClick();
        AppTestSupport.waitFor(() -> "Lost and found moves to the east entrance".equals(title(list, 0)));
        assertEquals(11, list.getAdapter().getItemCount());

        // An article collected on another device shows after a pull.
        ApiFactory.getExpoApiSingleton().Collect(201).blockingFirst();
        AppTestSupport.pullToRefresh(screen.findViewById(R.id.swipe_refresh));
        AppTestSupport.waitFor(() -> "Main exhibition: Cities of Tomorrow".equals(title(list, 0)));
        assertEquals(11, list.getAdapter().getItemCount());
    }

    @Test
    public void failedLoadStopsTheRefreshSpinner() throws Exception {
        AppTestSupport.registerAndLogIn(AppTestSupport.uniqueEmail("my-collect"), PWD);
        // Built without an intent; the logged-in user is enough for it to load.
        MyCollectActivity screen = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh);
        // Waits for the first load to end, so that the spinner being off afterwards comes from the
        // failed pull.
        AppTestSupport.waitFor(() -> !swipe.isRefreshing());
        // The route is missing only inside the lambda, so the pull there fails with the
        // loading-error toast and the spinner is stopped.
        AppTestSupport.withoutRoute("api/member/getcollectlist", () -> {
            AppTestSupport.pullToRefresh(swipe);
            AppTestSupport.waitFor(() -> screen.getString(R.string.data_loading_error).equals(AppTestSupport.latestToast()));
            assertFalse(swipe.isRefreshing());
        });
    }

    /**
     * Returns null for a row that is not laid out, so the waits comparing with equals stay false
     * instead of throwing.
     */
    private static String title(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.tv_article_title)).getText().toString();
    }
}
