package com.elverio.expo.ui.Main;

import io.reactivex.functions.Consumer;

/**
 * RxJava error consumer that hands the Throwable to MainPresenter.handleLogoutError without
 * catching anything.
 */
final class LogoutErrorConsumer implements Consumer<Throwable> {
    private final MainPresenter presenter;

    public LogoutErrorConsumer(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void accept(Throwable throwable) {
        this.presenter.handleLogoutError(throwable);
    }
}
