package com.elverio.expo.ui.DynamicTab;

import io.reactivex.functions.Consumer;

/**
 * Same forwarding as ErrorConsumer; the object passed in must be a DynamicTabPresenter, or the
 * cast throws.
 */
final class SecondErrorConsumer implements Consumer<Throwable> {
    private final Object presenter;

    public SecondErrorConsumer(Object presenter) {
        this.presenter = presenter;
    }

    public final void accept(Throwable p1) {
        onLoadError(p1);
    }

    private final void onLoadError(Throwable p1) {
        ((DynamicTabPresenter) this.presenter).onLoadError(p1);
    }
}
