package com.elverio.expo.ui.Main;

import android.content.DialogInterface;

/**
 * Forwards dialog dismissal to MainPresenter; the held object is cast only when onDismiss runs,
 * not when constructed.
 */
final /* synthetic */ class _$Lambda$1 implements DialogInterface.OnDismissListener {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ _$Lambda$1(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        ((MainPresenter) this.$f$0).onDialogDismiss(dialogInterface);
    }
}
