package com.elverio.expo.ui.ArticleDetail;

import io.reactivex.functions.Consumer;

/**
 * Forwards a collect-state query error to the presenter.
 */
final class LoadCollectErrorConsumer implements Consumer {
    private final Object presenter;

    LoadCollectErrorConsumer(ArticleDetailPresenter articleDetailPresenter) {
        this.presenter = articleDetailPresenter;
    }

    /**
     * The argument must be a Throwable, otherwise the cast fails.
     */
    public final void accept(Object obj) {
        ((ArticleDetailPresenter) this.presenter).onLoadCollectError((Throwable) obj);
    }
}
