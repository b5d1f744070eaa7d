/*
 * RxJava error callback used by loadClassifyList; because it is a package-private class in the
 * same package, it can call the presenter's package-private onLoadError, which logs the error and
 * shows a loading-error message.
 */
package com.elverio.expo.ui.DynamicTab;

import io.reactivex.functions.Consumer;

/**
 * Forwards stream errors to DynamicTabPresenter.onLoadError.
 */
final class ErrorConsumer implements Consumer<Throwable> {
    private final DynamicTabPresenter presenter;

    public ErrorConsumer(DynamicTabPresenter presenter) {
        this.presenter = presenter;
    }

    public final void accept(Throwable throwable) {
        onLoadError(throwable);
    }

    private final void onLoadError(Throwable throwable) {
        this.presenter.onLoadError(throwable);
    }
}
