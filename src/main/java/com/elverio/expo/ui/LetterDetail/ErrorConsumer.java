/*
 * RxJava error callback for the read-letter request: accept passes the throwable through a private
 * helper to LetterDetailPresenter.onError, which logs it and shows an operation-failed message.
 */
package com.elverio.expo.ui.LetterDetail;

import io.reactivex.functions.Consumer;

final class ErrorConsumer implements Consumer<Throwable> {
    private final LetterDetailPresenter presenter;

    public ErrorConsumer(LetterDetailPresenter presenter) {
        this.presenter = presenter;
    }

    public final void accept(Throwable throwable) {
        onError(throwable);
    }

    private final void onError(Throwable throwable) {
        this.presenter.onError(throwable);
    }
}
