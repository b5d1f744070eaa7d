package com.elverio.expo.ui.Main;

import com.elverio.expo.data.bean.ApiResultIntModel;

import io.reactivex.functions.Consumer;

/**
 * RxJava success consumer; each emitted item must be an ApiResultIntModel or the cast throws
 * before handleIntResult runs.
 */
final /* synthetic */ class UnReadCountConsumer implements Consumer {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ UnReadCountConsumer(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ((MainPresenter) this.$f$0).handleIntResult((ApiResultIntModel) obj);
    }
}
