package com.elverio.expo.ui.Main;

import com.elverio.expo.data.bean.ApiResultIntModel;

import io.reactivex.functions.Consumer;

/**
 * RxJava success consumer that hands each unread count reply to MainPresenter.handleUnReadCount.
 */
final class UnReadCountConsumer implements Consumer<ApiResultIntModel> {
    private final MainPresenter presenter;

    public UnReadCountConsumer(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void accept(ApiResultIntModel model) throws Exception {
        this.presenter.handleUnReadCount(model);
    }
}
