package com.elverio.expo.ui.Main;

import com.elverio.expo.data.bean.VersionNumberModel;

import io.reactivex.functions.Consumer;

/**
 * RxJava success consumer; each emitted item must be a VersionNumberModel or the cast throws
 * before handleVersion runs.
 */
final /* synthetic */ class VersionConsumer implements Consumer {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ VersionConsumer(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ((MainPresenter) this.$f$0).handleVersion((VersionNumberModel) obj);
    }
}
