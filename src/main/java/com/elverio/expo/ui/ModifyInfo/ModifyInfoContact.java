/*
 * Pairs the edit-info screen, which exposes its email and name fields, with a presenter that adds
 * save.
 */
package com.elverio.expo.ui.ModifyInfo;

import android.widget.EditText;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

public interface ModifyInfoContact {
    interface View extends BaseView<Presenter> {
        EditText getEtEmail();
        EditText getEtUname();
    }

    interface Presenter extends BasePresenter {
        void save();
    }
}
