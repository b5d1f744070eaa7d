package com.elverio.expo.ui.Account;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

/**
 * The account screens: log in, register and reset a forgotten password.
 */
public interface AccountContact {

    interface View extends BaseView<Presenter> {

    }

    interface Presenter extends BasePresenter {
        void login(String email, String pwd);

        void register(String email, String pwd, String confirmPwd);

        void sendCode(String email);

        void resetPwd(String email, String code, String newPwd, String confirmPwd);
    }
}
