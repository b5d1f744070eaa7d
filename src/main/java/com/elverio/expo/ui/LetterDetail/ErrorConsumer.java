package com.elverio.expo.ui.LetterDetail;

import io.reactivex.functions.Consumer;

/**
 * Forwards errors to LetterDetailPresenter.onError, which shows a failure message.
 */
final class ErrorConsumer implements Consumer<Throwable> {
    private final Object presenter;

    public ErrorConsumer(Object presenter) {
        this.presenter = presenter;
    }

    public final void accept(Throwable p1) {
        onError(p1);
    }

    private final void onError(Throwable p1) {
        ((LetterDetailPresenter) this.presenter).onError(p1);
    }
}
