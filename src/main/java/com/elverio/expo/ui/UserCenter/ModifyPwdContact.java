/*
 * Pairs the change-password screen with its presenter; the view exposes its three text fields, and
 * the presenter adds the single submit action.
 */
package com.elverio.expo.ui.UserCenter;

import android.widget.EditText;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

public interface ModifyPwdContact {
    interface Presenter extends BasePresenter {
        void modifyPwd();
    }

    interface View extends BaseView<Presenter> {
        EditText getEtOldPwd();

        EditText getEtPwd();

        EditText getEtConfirmPwd();
    }
}
