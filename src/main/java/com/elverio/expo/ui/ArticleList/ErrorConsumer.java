/*
 * Forwards the Throwable from a failed list request to the presenter's onLoadError, which stops
 * the loading indicator and shows an error message.
 */
package com.elverio.expo.ui.ArticleList;

import io.reactivex.functions.Consumer;

/**
 * Routes a failed load from loadArticleList to the presenter.
 */
final class ErrorConsumer implements Consumer<Throwable> {
    private final ArticleListPresenter presenter;

    private final void apply(Throwable throwable) {
        this.presenter.onLoadError(throwable);
    }

    public ErrorConsumer(ArticleListPresenter presenter) {
        this.presenter = presenter;
    }

    public final void accept(Throwable throwable) {
        apply(throwable);

    }
}
