package com.elverio.expo.ui.Main;

import com.elverio.expo.data.bean.APIResultBase;

import io.reactivex.functions.Consumer;

/**
 * RxJava success consumer that hands the logout reply to MainPresenter.handleLogout.
 */
final class LogoutResultConsumer implements Consumer<APIResultBase> {
    private final MainPresenter presenter;

    public LogoutResultConsumer(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void accept(APIResultBase model) throws Exception {
        this.presenter.handleLogout(model);
    }
}
