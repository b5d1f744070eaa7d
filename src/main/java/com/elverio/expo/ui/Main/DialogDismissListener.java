package com.elverio.expo.ui.Main;

import android.content.DialogInterface;

/**
 * Forwards dialog dismissal to MainPresenter; the held object must be a MainPresenter or onDismiss
 * throws ClassCastException.
 */
final /* synthetic */ class DialogDismissListener implements DialogInterface.OnDismissListener {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ DialogDismissListener(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        ((MainPresenter) this.$f$0).onDialogDismiss(dialogInterface);
    }
}
