/*
 * Shows one article in a WebView under a collapsing app bar, with back, collect and share buttons.
 * The article arrives as a serializable extra built by newIntent and is read in initData, which
 * then has the presenter subscribe. The presenter does the page loading, icon tinting and collect
 * calls through the getters here, and it writes a changed article back through updateArticle. The
 * WebView is paused, resumed and destroyed along with the activity, and activity results are
 * passed on to UMShareAPI.
 */
package com.elverio.expo.ui.ArticleDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.data.bean.ArticleList;
import com.umeng.socialize.UMShareAPI;

public class ArticleDetailActivity extends BaseActivity<ArticleDetailContact.Presenter> implements ArticleDetailContact.View {
    WebView webView;
    AppBarLayout appBarLayout;
    ImageView ivArticle;
    ImageView ivBack;
    ImageView ivCollect;
    ImageView ivShare;

    private ArticleList.ListBean article;
    private NestedScrollView nestedScrollView;
    /**
     * Extra key shared by newIntent and initData; both must use it or the article never arrives.
     */
    public static final String Article = "Article";

    public static Intent newIntent(Context context, ArticleList.ListBean article) {
        Intent intent = new Intent(context, ArticleDetailActivity.class);
        intent.putExtra(Article, article);
        return intent;
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_article_detail;
    }

    public void backClick(View view) {
        finish();
    }

    public void collectClick(View view) {
        mPresenter.collect();
    }

    public void shareClick(View view) {
        mPresenter.showShareDialog();
    }

    @Override
    protected ArticleDetailContact.Presenter createPresenter() {
        return new ArticleDetailPresenter(this, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void initData() {
        // Null if the extra is missing; the presenter's subscribe sees the null article and calls
        // back().
        article = (ArticleList.ListBean) getIntent().getSerializableExtra(Article);
        mPresenter.subscribe();
    }

    @Override
    protected void initView() {
        // The presenter constructor copies these view references once, so they must be looked up
        // before createPresenter runs or the presenter keeps nulls.
        ivArticle = (ImageView) findViewById(R.id.iv_article_img);
        webView = (WebView) findViewById(R.id.web_view);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivCollect = (ImageView) findViewById(R.id.iv_collect);
        ivShare = (ImageView) findViewById(R.id.iv_share);
        nestedScrollView = (NestedScrollView) findViewById(R.id.nsv_webview);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and its reference dropped before the base teardown, and the
        // presenter's pending requests and login receiver are released afterwards.
        webView.destroy();
        webView = null;
        super.onDestroy();
        mPresenter.unsubscribe();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers pauses timers for every WebView in the process, not only this one;
        // resumeTimers in onResume undoes it.
        webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.resumeTimers();
        webView.onResume();
    }


    @Override
    public Toolbar getToolBar() {
        return toolbar;
    }

    @Override
    public int getWhiteColor() {
        return getResources().getColor(R.color.white);
    }

    @Override
    public ArticleList.ListBean getArticle() {
        return article;
    }

    @Override
    public ImageView getIvBack() {
        return ivBack;
    }

    @Override
    public ImageView getIvCollect() {
        return ivCollect;
    }

    @Override
    public ImageView getIvShare() {
        return ivShare;
    }

    @Override
    public ImageView getIvArticle() {
        return ivArticle;
    }

    @Override
    public void back() {
        showErrorMsg(R.string.article_none);
        finish();
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    @Override
    public void updateArticle(ArticleList.ListBean article) {
        // Keeps the collect state the presenter set, so later getArticle calls return the updated
        // article.
        this.article = article;
    }

    @Override
    protected void showViews() {
        super.showViews();
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideViews() {
        super.hideViews();
        webView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the share SDK used by the share dialog can complete its flows.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
