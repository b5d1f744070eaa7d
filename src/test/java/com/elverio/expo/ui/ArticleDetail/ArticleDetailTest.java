/*
 * Drives the article detail screen under Robolectric, always reaching it the way a user would:
 * from the first article list of MainActivity's home tab. setUp finds that list and waits until it
 * has rows. The open helper clicks a row's card and builds ArticleDetailActivity from the intent
 * the main activity started, so the screen receives the same extras a real tap sends. The cases
 * cover the header picture and toolbar, the exit when no article is given, collecting behind a
 * login with the server's state, and sharing behind a storage permission. The icon helper compares
 * views by the drawable resource they were created from.
 */
package com.elverio.expo.ui.ArticleDetail;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.ui.Account.LoginActivity;
import com.elverio.expo.ui.ArticleList.ArticleListFragment;
import com.elverio.expo.ui.DynamicTab.DynamicTabFragment;
import com.elverio.expo.ui.Main.MainActivity;
import com.elverio.expo.ui.dialog.ShareDialog;
import com.elverio.expo.util.UrlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleDetailTest {

    /**
     * Built in setUp; open takes the started intents from this activity's queue.
     */
    private MainActivity main;
    /**
     * The RecyclerView of the home tab's first page, assigned inside the setUp loop and used by
     * every open call.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        // Runs before the activity is built, so whatever it resets is already in place when
        // MainActivity first loads its tabs.
        AppTestSupport.freshStart();
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // exist when the loop reads them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the DynamicTabFragment whose tab type is TAB_HOME supplies the list; other
        // fragments are passed over.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DynamicTabFragment
                    && ((DynamicTabFragment) fragment).getTabType() == DynamicTabFragment.TAB_HOME) {
                DynamicTabFragment home = (DynamicTabFragment) fragment;
                // The pager's adapter only appears once the tabs have loaded, and idling the
                // looper afterwards lets the pager attach its pages before page 0's content view
                // is read.
                AppTestSupport.waitFor(() -> home.getViewPager().getAdapter() != null);
                ShadowLooper.idleMainLooper();
                list = ((ArticleListFragment) ((FragmentPagerAdapter) home.getViewPager().getAdapter()).getItem(0)).getContentView();
            }
        }
        // The cases open rows 0 and 1, so the wait asks for more than two rows rather than for any
        // adapter.
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Both rows use the same open path; only the presence of a header picture decides between the
     * image with a white back icon and the white toolbar with a black one.
     */
    @Test
    public void tappedCardOpensItsArticleWithHeaderPictureOrWhiteToolbar() {
        // Row 0 (article 101) has a header picture; row 1 (article 102) has none.
        ArticleDetailActivity pictured = open(0);
        assertEquals(101, pictured.getArticle().getId());
        // The stand-in sends Target 1, so the WebView loads the source link.
        assertEquals(pictured.getArticle().getSourceLink(), shadowOf(pictured.getWebView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, pictured.getIvArticle().getVisibility());
        assertEquals(R.drawable.icon_back_white, icon(pictured.getIvBack()));

        ArticleDetailActivity plain = open(1);
        assertEquals(102, plain.getArticle().getId());
        assertEquals(plain.getArticle().getSourceLink(), shadowOf(plain.getWebView()).getLastLoadedUrl());
        assertEquals(View.GONE, plain.getIvArticle().getVisibility());
        assertEquals(plain.getWhiteColor(), ((ColorDrawable) plain.getToolBar().getBackground()).getColor());
        assertEquals(R.drawable.icon_back_black, icon(plain.getIvBack()));
    }

    @Test
    public void noArticleShowsArticleNoneAndCloses() {
        // Built without an intent, so no article reaches the screen; during setup it shows the
        // article_none toast and finishes itself.
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class).setup().get();
        assertEquals(detail.getString(R.string.article_none), AppTestSupport.latestToast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void collectNeedsLoginThenTogglesAndFollowsTheServer() {
        ArticleDetailActivity detail = open(0);
        ImageView collect = detail.getIvCollect();
        // While logged out, the first click starts LoginActivity instead of collecting; that
        // intent is kept and passed to logIn below.
        collect.performClick();
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // An account that has already collected articles 101 and 102 on the stand-in.
        String email = AppTestSupport.uniqueEmail("collect");
        ExpoApi api = ApiFactory.getExpoApiSingleton();
        // The account is registered and the articles are collected through the API, so the
        // collected state comes only from the server and not from the list rows.
        api.Register(email, "secret1", null, "test", 2).blockingFirst();
        api.Collect(101).blockingFirst();
        api.Collect(102).blockingFirst();

        AppTestSupport.logIn(login, email, "secret1");
        // The login broadcast makes the open article ask HasCollect again.
        AppTestSupport.waitFor(() -> icon(collect) == R.drawable.icon_collect_sel);

        // The application records every broadcast, and the last one is read to check the
        // collect-change action.
        Application app = RuntimeEnvironment.getApplication();
        // The icon now shows collected, so this click removes the article; the next click adds it
        // back, each with its own toast.
        collect.performClick();
        AppTestSupport.waitFor(() -> icon(collect) == R.drawable.icon_collect_white_nor);
        assertEquals("Removed from your collection", AppTestSupport.latestToast());
        assertEquals("com.elverio.expo.action.collectchange",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        collect.performClick();
        AppTestSupport.waitFor(() -> icon(collect) == R.drawable.icon_collect_sel);
        assertEquals("Added to your collection", AppTestSupport.latestToast());

        // The list row of 102 still says not collected; on opening, HasCollect sets the icon.
        ArticleDetailActivity other = open(1);
        // Article 102 was collected before login, so only the server's answer can turn this icon
        // to the selected one.
        AppTestSupport.waitFor(() -> icon(other.getIvCollect()) == R.drawable.icon_collect_sel);
    }

    @Test
    public void shareAsksForStorageThenSharesToAnInstalledApp() throws Exception {
        ArticleDetailActivity detail = open(0);
        Application app = RuntimeEnvironment.getApplication();
        // With no storage permission granted, the click only requests WRITE_EXTERNAL_STORAGE and
        // no ShareDialog is opened.
        detail.getIvShare().performClick();
        assertTrue(shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareDialog);

        // Once both storage permissions are granted, the same click opens the ShareDialog that the
        // rest of the case uses.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        detail.getIvShare().performClick();
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // This target's package is not installed, so the click only shows the not-installed toast
        // and the dialog stays up.
        dialog.findViewById(R.id.iv_qq).performClick();
        assertEquals(app.getString(R.string.share_no_install_qq), AppTestSupport.latestToast());

        // After the package has an activity for plain-text ACTION_SEND, this button sends a text
        // intent aimed at that package, shows the success toast and closes the dialog.
        installShareApp("com.tencent.mm");
        dialog.findViewById(R.id.iv_weixin).performClick();
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        // The shared text must contain the article address that UrlUtils builds from the article's
        // share URL.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(UrlUtils.getArticleUrl(detail.getArticle().getShareUrl())));
        assertEquals(app.getString(R.string.share_succ), AppTestSupport.latestToast());
        assertFalse(dialog.isShowing());
    }

    /**
     * Scrolling first is needed because findViewHolderForAdapterPosition returns null for rows
     * that are not laid out; idling runs that layout. getNextStartedActivity removes the intent
     * from main's queue, so each open call gets its own tap.
     */
    private ArticleDetailActivity open(int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_article).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
    }

    /**
     * Registers a package in the shadow package manager with one activity, pkg + ".ShareActivity",
     * whose filter takes ACTION_SEND of text/plain. CATEGORY_DEFAULT is added because implicit
     * intents started with startActivity only resolve to activities that declare it.
     */
    private static void installShareApp(String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".ShareActivity");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(activity, filter);
    }

    /**
     * Returns the resource id the view's drawable was created from, so states are compared as ids
     * such as R.drawable.icon_collect_sel.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
