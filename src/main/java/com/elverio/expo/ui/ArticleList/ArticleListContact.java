/*
 * Defines the contract between the article list screen and its presenter. The presenter reads the
 * category id, list widget, layout manager and empty-state icon and text from the View once, when
 * it is built. It then switches the loading indicator through setDataRefresh.
 */
package com.elverio.expo.ui.ArticleList;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

public interface ArticleListContact  {
    interface View extends BaseView<Presenter>{
        public long getClassifyId();
        public RecyclerView getContentView();
        public LinearLayoutManager getLayoutManager();
        public ImageView getIvNone();
        public TextView getTvNone();

        public void setDataRefresh(boolean refresh);
    }

    interface Presenter extends BasePresenter {

    }
}
