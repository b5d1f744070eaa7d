/*
 * Pairs the letters screen with its presenter. The view exposes its raw widgets and a refresh
 * switch, so the presenter can drive the list and the empty state itself.
 */
package com.elverio.expo.ui.MyLetter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

public interface MyLetterContact {
    interface Presenter extends BasePresenter {

    }

    interface View extends BaseView<Presenter> {
        ImageView getIvNone();

        TextView getTvNone();

        RecyclerView getContentView();

        LinearLayoutManager getLayoutManager();

        void setDataRefresh(boolean isDataRefresh);
    }
}
