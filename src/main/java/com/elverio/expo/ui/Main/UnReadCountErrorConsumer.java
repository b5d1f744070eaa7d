package com.elverio.expo.ui.Main;

import io.reactivex.functions.Consumer;

/**
 * RxJava error consumer that hands the Throwable to MainPresenter.handleIntResultError without
 * catching anything.
 */
final /* synthetic */ class UnReadCountErrorConsumer implements Consumer {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ UnReadCountErrorConsumer(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void accept(Object obj) {
        ((MainPresenter) this.$f$0).handleIntResultError((Throwable) obj);
    }
}
