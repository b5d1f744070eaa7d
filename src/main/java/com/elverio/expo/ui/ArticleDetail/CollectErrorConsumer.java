/*
 * RxJava error consumer that forwards a failed collect request's throwable to the presenter's
 * onCollectError.
 */
package com.elverio.expo.ui.ArticleDetail;

import io.reactivex.functions.Consumer;

final class CollectErrorConsumer implements Consumer<Throwable> {
    private final ArticleDetailPresenter presenter;

    CollectErrorConsumer(ArticleDetailPresenter articleDetailPresenter) {
        this.presenter = articleDetailPresenter;
    }

    public final void accept(Throwable throwable) {
        this.presenter.onCollectError(throwable);
    }
}
