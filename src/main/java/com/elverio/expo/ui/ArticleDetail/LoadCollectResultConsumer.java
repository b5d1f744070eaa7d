package com.elverio.expo.ui.ArticleDetail;

import com.elverio.expo.data.bean.ApiResultBoolModel;

import io.reactivex.functions.Consumer;

/**
 * Consumer that forwards a collect-state query result to the presenter.
 */
final class LoadCollectResultConsumer implements Consumer {
    private final Object presenter;

    LoadCollectResultConsumer(ArticleDetailPresenter articleDetailPresenter) {
        this.presenter = articleDetailPresenter;
    }

    /**
     * Casts the untyped argument; anything other than ApiResultBoolModel throws
     * ClassCastException.
     */
    public final void accept(Object obj) throws Exception {
        ((ArticleDetailPresenter) this.presenter).onLoadCollectResult((ApiResultBoolModel) obj);
    }
}
