/*
 * Contract between the article detail screen and its presenter. The View hands out its widgets,
 * white colour and article so the presenter can drive them, and it accepts back() and updated
 * articles. The Presenter adds collect and share actions to the base subscribe and unsubscribe
 * lifecycle.
 */
package com.elverio.expo.ui.ArticleDetail;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;
import com.elverio.expo.data.bean.ArticleList;

public interface ArticleDetailContact {
    interface View extends BaseView<Presenter> {
        WebView getWebView();

        ImageView getIvArticle();

        Toolbar getToolBar();

        int getWhiteColor();

        ImageView getIvBack();

        ImageView getIvCollect();

        ImageView getIvShare();

        AppBarLayout getAppBarLayout();

        ArticleList.ListBean getArticle();

        void back();

        void updateArticle(ArticleList.ListBean article);
    }

    interface Presenter extends BasePresenter {
        void collect();

        void showShareDialog();
    }
}
