package com.elverio.expo.ui.ArticleDetail;

import com.elverio.expo.data.bean.ApiResultBoolModel;

import io.reactivex.functions.Consumer;

/**
 * Consumer that forwards a collect result to the presenter.
 */
final class CollectResultConsumer implements Consumer {
    private final Object presenter;

    CollectResultConsumer(ArticleDetailPresenter articleDetailPresenter) {
        this.presenter = articleDetailPresenter;
    }

    /**
     * Casts the untyped argument; anything other than ApiResultBoolModel throws
     * ClassCastException.
     */
    public final void accept(Object obj) throws Exception {
        ((ArticleDetailPresenter) this.presenter).onCollectResult((ApiResultBoolModel) obj);
    }
}
