/*
 * Contract between the letter detail screen and its presenter: the view exposes the letter it was
 * given and the title, time and content text views that the presenter fills.
 */
package com.elverio.expo.ui.LetterDetail;

import android.widget.TextView;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;
import com.elverio.expo.data.bean.InternalLetterList;

public interface LetterDetailContact {
    interface Presenter extends BasePresenter {

    }

    interface  View extends BaseView<Presenter> {

        InternalLetterList.ListBean getLetter();

        TextView getTvContent();

        TextView getTvTime();

        TextView getTvTitle();
    }
}
