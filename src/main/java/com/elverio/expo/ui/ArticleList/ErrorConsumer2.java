package com.elverio.expo.ui.ArticleList;

import io.reactivex.functions.Consumer;

/**
 * Routes a failed load to the presenter; the object passed in must be an ArticleListPresenter.
 */
final class ErrorConsumer2<T> implements Consumer<Throwable> {
    private final Object presenter;

    private final void apply(Throwable throwable) {
        ((ArticleListPresenter) this.presenter).onLoadError(throwable);
    }

    public ErrorConsumer2(Object presenter) {
        this.presenter = presenter;
    }

    public final void accept(Throwable throwable) {
        apply(throwable);

    }
}
