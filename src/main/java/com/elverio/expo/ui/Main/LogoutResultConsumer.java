package com.elverio.expo.ui.Main;

import com.elverio.expo.data.bean.APIResultBase;

import io.reactivex.functions.Consumer;

/**
 * RxJava success consumer; each emitted item must be an APIResultBase or the cast throws before
 * handleResult runs.
 */
final /* synthetic */ class LogoutResultConsumer implements Consumer {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ LogoutResultConsumer(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ((MainPresenter) this.$f$0).handleResult((APIResultBase) obj);
    }
}
