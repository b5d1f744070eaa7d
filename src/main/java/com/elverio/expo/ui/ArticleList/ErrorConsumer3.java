package com.elverio.expo.ui.ArticleList;

import io.reactivex.functions.Consumer;

/**
 * Error handler used by loadArticleList; casts the object passed in to ArticleListPresenter.
 */
final class ErrorConsumer3<T> implements Consumer<Throwable> {
    private final Object presenter;

    private final void apply(Throwable throwable) {
        ((ArticleListPresenter) this.presenter).onLoadError(throwable);
    }

    public ErrorConsumer3(Object presenter) {
        this.presenter = presenter;
    }

    public final void accept(Throwable throwable) {
        apply(throwable);
    }
}
