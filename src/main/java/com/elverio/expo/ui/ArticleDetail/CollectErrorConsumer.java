package com.elverio.expo.ui.ArticleDetail;

import io.reactivex.functions.Consumer;

/**
 * Forwards a collect request error to the presenter.
 */
final class CollectErrorConsumer implements Consumer {
    private final Object presenter;

    CollectErrorConsumer(ArticleDetailPresenter articleDetailPresenter) {
        this.presenter = articleDetailPresenter;
    }

    /**
     * The argument must be a Throwable, otherwise the cast fails.
     */
    public final void accept(Object obj) {
        ((ArticleDetailPresenter) this.presenter).onCollectError((Throwable) obj);
    }
}
