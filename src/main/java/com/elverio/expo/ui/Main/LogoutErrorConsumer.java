package com.elverio.expo.ui.Main;

import io.reactivex.functions.Consumer;

/**
 * RxJava error consumer that hands the Throwable to MainPresenter.handleResultError without
 * catching anything.
 */
final /* synthetic */ class LogoutErrorConsumer implements Consumer {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ LogoutErrorConsumer(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void accept(Object obj) {
        ((MainPresenter) this.$f$0).handleResultError((Throwable) obj);
    }
}
