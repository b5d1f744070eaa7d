/*
 * RxJava result consumer that forwards a collect-state response to the presenter's
 * onLoadCollectResult, passing any exception it throws on to the caller.
 */
package com.elverio.expo.ui.ArticleDetail;

import com.elverio.expo.data.bean.ApiResultBoolModel;

import io.reactivex.functions.Consumer;

final class LoadCollectResultConsumer implements Consumer<ApiResultBoolModel> {
    private final ArticleDetailPresenter presenter;

    LoadCollectResultConsumer(ArticleDetailPresenter articleDetailPresenter) {
        this.presenter = articleDetailPresenter;
    }

    public final void accept(ApiResultBoolModel model) throws Exception {
        this.presenter.onLoadCollectResult(model);
    }
}
