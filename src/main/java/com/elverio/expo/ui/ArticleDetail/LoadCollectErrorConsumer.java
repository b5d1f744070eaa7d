/*
 * RxJava error consumer that forwards a failed collect-state lookup to the presenter's
 * onLoadCollectError.
 */
package com.elverio.expo.ui.ArticleDetail;

import io.reactivex.functions.Consumer;

final class LoadCollectErrorConsumer implements Consumer<Throwable> {
    private final ArticleDetailPresenter presenter;

    LoadCollectErrorConsumer(ArticleDetailPresenter articleDetailPresenter) {
        this.presenter = articleDetailPresenter;
    }

    public final void accept(Throwable throwable) {
        this.presenter.onLoadCollectError(throwable);
    }
}
