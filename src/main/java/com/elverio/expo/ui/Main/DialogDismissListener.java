package com.elverio.expo.ui.Main;

import android.content.DialogInterface;

/**
 * Forwards dialog dismissal to MainPresenter.onDialogDismiss.
 */
final class DialogDismissListener implements DialogInterface.OnDismissListener {
    private final MainPresenter presenter;

    public DialogDismissListener(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.presenter.onDialogDismiss(dialogInterface);
    }
}
