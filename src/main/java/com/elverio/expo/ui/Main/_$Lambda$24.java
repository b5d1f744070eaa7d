package com.elverio.expo.ui.Main;

import io.reactivex.functions.Consumer;

/**
 * RxJava error consumer that hands the Throwable to MainPresenter.handleVersionError without
 * catching anything.
 */
final /* synthetic */ class _$Lambda$24 implements Consumer {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ _$Lambda$24(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void accept(Object obj) {
        ((MainPresenter) this.$f$0).handleVersionError((Throwable) obj);
    }
}
