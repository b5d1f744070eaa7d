/*
 * Passes each Throwable that RxJava delivers to this error consumer on to the presenter given at
 * construction, through handleVersionError.
 */
package com.elverio.expo.ui.Main;

import io.reactivex.functions.Consumer;

final class VersionErrorConsumer implements Consumer<Throwable> {
    private final MainPresenter presenter;

    public VersionErrorConsumer(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void accept(Throwable throwable) {
        this.presenter.handleVersionError(throwable);
    }
}
