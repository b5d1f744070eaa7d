package com.elverio.expo.ui.Main;

import io.reactivex.functions.Consumer;

/**
 * RxJava error consumer that hands the Throwable to MainPresenter.handleUnReadCountError without
 * catching anything.
 */
final class UnReadCountErrorConsumer implements Consumer<Throwable> {
    private final MainPresenter presenter;

    public UnReadCountErrorConsumer(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void accept(Throwable throwable) {
        this.presenter.handleUnReadCountError(throwable);
    }
}
