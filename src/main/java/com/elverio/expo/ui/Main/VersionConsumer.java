package com.elverio.expo.ui.Main;

import com.elverio.expo.data.bean.VersionNumberModel;

import io.reactivex.functions.Consumer;

/**
 * RxJava success consumer that hands each version reply to MainPresenter.handleVersion.
 */
final class VersionConsumer implements Consumer<VersionNumberModel> {
    private final MainPresenter presenter;

    public VersionConsumer(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void accept(VersionNumberModel model) throws Exception {
        this.presenter.handleVersion(model);
    }
}
