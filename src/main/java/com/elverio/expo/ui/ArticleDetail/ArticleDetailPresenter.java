/*
 * Drives the article detail screen. On subscribe it reads the article from the view, chooses a
 * white or picture-backed toolbar look, loads the page into the WebView, asks the server whether
 * the article is collected, and listens for a login broadcast to ask again. collect toggles the
 * server state, updates the icon and article, and broadcasts a collect-change action. Requests run
 * on the io scheduler and report on the main thread; all are held in one CompositeDisposable,
 * which unsubscribe clears along with the receiver.
 */
package com.elverio.expo.ui.ArticleDetail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.APIResultBase;
import com.elverio.expo.data.bean.ApiResultBoolModel;
import com.elverio.expo.data.bean.ArticleList;
import com.elverio.expo.ui.dialog.ShareDialog;
import com.elverio.expo.util.AppBarStateChangeListener;
import com.elverio.expo.util.PageUtils;
import com.elverio.expo.util.PermissionUtils;
import com.elverio.expo.util.PrefUtils;
import com.elverio.expo.util.StatusBarUtil;
import com.elverio.expo.util.StringUtils;
import com.elverio.expo.util.UrlUtils;
import com.bumptech.glide.Glide;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ArticleDetailPresenter implements ArticleDetailContact.Presenter {
    private ArticleDetailContact.View view;
    private Activity activity;
    private ExpoApi expoApi;
    private WebView webView;
    private ImageView ivArticle;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private ImageView ivBack;
    private ImageView ivCollect;
    private ImageView ivShare;
    private AppBarStateChangeListener lsnStateChange;
    private ArticleList.ListBean article;
    private BroadcastReceiver broadcastReceiver;
    private ShareDialog shareDialog;
    /**
     * The collect and has-collect requests, disposed when the screen goes.
     */
    private CompositeDisposable mSubscriptions = new CompositeDisposable();

    /**
     * Caches the view's widgets once, so the view must have found them before this presenter is
     * built.
     */
    public ArticleDetailPresenter(ArticleDetailContact.View view, Activity activity) {
        expoApi = ApiFactory.getExpoApiSingleton();
        this.view = view;
        this.activity = activity;
        webView = this.view.getWebView();
        ivArticle = this.view.getIvArticle();
        toolbar = this.view.getToolBar();
        appBarLayout = this.view.getAppBarLayout();
        ivBack = this.view.getIvBack();
        ivCollect = this.view.getIvCollect();
        ivShare = this.view.getIvShare();
    }

    @Override
    public void showShareDialog() {
        // Nothing further happens when the storage permission check fails.
        if (!PermissionUtils.storagePermissions(activity)) {
            return;
        }

        // The dialog is built once from the article's title, share URL and picture as they are at
        // first use; later clicks reuse it.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(activity, article.getTitle(), UrlUtils.getArticleUrl(article.getShareUrl()), article.getPic());
        }
        shareDialog.show();
    }

    @Override
    public void collect() {
        // Logged-out users are sent to login instead; the login broadcast later triggers
        // loadCollect.
        if (!PrefUtils.isLogin()) {
            PageUtils.goLogin(activity);
            return;
        }
        // Each call adds a new request; its result reaches onCollectResult or onCollectError on
        // the main thread.
        mSubscriptions.add(expoApi.Collect(article.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCollectResult, this::onCollectError));
    }

    @Override
    public void subscribe() {
        // initLsn must run first because displayBriefInfo attaches lsnStateChange to the app bar,
        // and displayBriefInfo must precede loadCollect, which returns early while article is
        // null.
        initLsn();
        displayBriefInfo();
        loadCollect();
        initBroadcast();
    }

    @Override
    public void unsubscribe() {
        // clear disposes pending requests but keeps the container usable for a later subscribe.
        mSubscriptions.clear();
        // The null check and reset make a second unsubscribe a no-op instead of unregistering a
        // receiver that is already gone.
        if (broadcastReceiver != null) {
            activity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void initBroadcast() {
        // Keeps repeated subscribe calls from registering a second receiver.
        if (broadcastReceiver != null)
            return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elverio.expo.action.login");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.elverio.expo.action.login")) {
                    loadCollect();
                }
            }
        };

        activity.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void displayBriefInfo() {
        article = view.getArticle();

        // With no article the view closes; the rest of subscribe still runs, loadCollect returns
        // on the null article, and the receiver registered by initBroadcast is removed in
        // unsubscribe.
        if (article == null) {
            view.back();
            return;
        }

        // Without a detail picture the toolbar gets a white background and black icons, and the
        // offset listener is never attached, so the icons stay black.
        if (StringUtils.isNullOrEmpty(article.getDetailPic())) {
            ivArticle.setVisibility(View.GONE);
            toolbar.setBackgroundColor(view.getWhiteColor());
            setToolbarIconBlack();
            appBarLayout.setFitsSystemWindows(false);
        } else {
            // With a picture the icons start white, and the attached listener switches them to
            // black on collapse and back to white on expand.
            ivArticle.setVisibility(View.VISIBLE);
            Glide.with(activity).load(article.getDetailPic()).into(ivArticle);
            setToolbarIconWhite();
            StatusBarUtil.StatusBarDarkMode(activity);
            appBarLayout.addOnOffsetChangedListener(lsnStateChange);
        }

        // The default page is a fixed site address followed by the article's url path.
        String strURL = "http://www.fair-portal.example/" + article.getUrl();
        // Target_SourcePage loads the article's external source link, and JavaScript is enabled
        // only for that case.
        if (article.getTarget() == ArticleList.ListBean.Target_SourcePage) {
            strURL = article.getSourceLink();
            webView.getSettings().setJavaScriptEnabled(true);
        }
        webView.loadUrl(strURL);
    }

    private void initLsn() {
        lsnStateChange = new AppBarStateChangeListener() {
            @Override
            public void OnStateChanged(AppBarLayout appBarLayout, State newState) {
                // Idle falls through to Expanded, so both give white icons; only Collapsed gives
                // black, and any other state changes nothing.
                switch (newState) {
                    case Idle:
                    case Expanded: {
                        setToolbarIconWhite();
                    }
                    break;
                    case Collapsed: {
                        setToolbarIconBlack();
                    }
                    break;
                    default: {

                    }
                    break;
                }
            }
        };
    }

    public void loadCollect() {
        // Skipped when logged out or when there is no article.
        if (!PrefUtils.isLogin() || article == null)
            return;

        mSubscriptions.add(expoApi.HasCollect(article.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoadCollectResult, this::onLoadCollectError));
    }

    /**
     * Subscribe targets passed as method references; both error paths go to error.
     */
    void onLoadCollectResult(ApiResultBoolModel model) throws Exception {
        loadCollectCallback(model);
    }

    void onLoadCollectError(Throwable e) {
        error(e);
    }

    void onCollectResult(ApiResultBoolModel model) throws Exception {
        collectCallback(model);
    }

    void onCollectError(Throwable e) {
        error(e);
    }

    private void loadCollectCallback(ApiResultBoolModel model) {
        // Stores the server flag on the article, but only a true flag changes the icon; false
        // keeps whatever icon the toolbar styling chose.
        article.setHasCollect(model.Data);

        if (model.Data) {
            ivCollect.setImageResource(R.drawable.icon_collect_sel);
        }
    }

    private void collectCallback(ApiResultBoolModel model) {
        // Any code other than Code_OK shows the server message and leaves the article and icon
        // unchanged.
        if (model.Code != APIResultBase.Code_OK) {
            view.showErrorMsg(model.Msg);
            return;
        }
        view.showSuccMsg(model.Msg);

        // Broadcast so receivers listening for the collect-change action can refresh.
        Intent intent = new Intent("com.elverio.expo.action.collectchange");
        activity.sendBroadcast(intent);

        // model.Data is the new collected state, copied to the article and handed back to the
        // activity.
        article.setHasCollect(model.Data);
        view.updateArticle(article);

        if (model.Data) {
            ivCollect.setImageResource(R.drawable.icon_collect_sel);
        } else {
            // The uncollected icon must match the toolbar: black without a picture; with a
            // picture, black only when the listener reports Collapsed, otherwise white.
            // lsnStateChange is read only in the picture branch, where it was attached.
            if (StringUtils.isNullOrEmpty(article.getDetailPic())) {
                ivCollect.setImageResource(R.drawable.icon_collect_black_nor);
            } else {
                if (lsnStateChange.mCurrentState == AppBarStateChangeListener.State.Collapsed) {
                    ivCollect.setImageResource(R.drawable.icon_collect_black_nor);
                } else {
                    ivCollect.setImageResource(R.drawable.icon_collect_white_nor);
                }
            }
        }
    }

    private void setToolbarIconBlack() {
        ivBack.setImageResource(R.drawable.icon_back_black);
        // A collected article shows the same selected icon on either background; only the
        // uncollected icon changes colour.
        if (article.isHasCollect()) {
            ivCollect.setImageResource(R.drawable.icon_collect_sel);
        } else {
            ivCollect.setImageResource(R.drawable.icon_collect_black_nor);
        }
        ivShare.setImageResource(R.drawable.icon_share_black);
    }

    private void setToolbarIconWhite() {
        ivBack.setImageResource(R.drawable.icon_back_white);
        if (article.isHasCollect()) {
            ivCollect.setImageResource(R.drawable.icon_collect_sel);
        } else {
            ivCollect.setImageResource(R.drawable.icon_collect_white_nor);
        }
        ivShare.setImageResource(R.drawable.icon_share_white);
    }

    private void error(Throwable e) {
        e.printStackTrace();
        // String.valueOf keeps a null message from breaking the log call; the user sees only a
        // generic failure message.
        Log.e("Retrofit load error", String.valueOf(e.getMessage()));
        view.showErrorMsg(R.string.operate_fail);
    }
}
