package com.elverio.expo.ui.DynamicTab;

import io.reactivex.functions.Consumer;

/**
 * Forwards stream errors to DynamicTabPresenter.onLoadError. The cast throws if it is given any
 * other object.
 */
final class ErrorConsumer implements Consumer<Throwable> {
    private final Object presenter;

    public ErrorConsumer(Object presenter) {
        this.presenter = presenter;
    }

    public final void accept(Throwable p1) {
        onLoadError(p1);
    }

    private final void onLoadError(Throwable p1) {
        ((DynamicTabPresenter) this.presenter).onLoadError(p1);
    }
}
