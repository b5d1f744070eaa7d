/*
 * Pairs the collected-articles screen with its presenter. The view hands over its list, layout
 * manager and empty-state widgets and toggles the refresh indicator. The presenter adds nothing
 * beyond the base lifecycle.
 */
package com.elverio.expo.ui.MyCollect;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

public interface MyCollectContact {
    interface View extends BaseView<Presenter>{
        RecyclerView getContentView();
        TextView getTvNone();
        ImageView getIvNone();
        LinearLayoutManager getLayoutManager();
        void setDataRefresh(boolean refresh);
    }

    interface Presenter extends BasePresenter{
    }
}
