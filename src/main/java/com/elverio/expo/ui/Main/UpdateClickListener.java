package com.elverio.expo.ui.Main;

import android.view.View;

/**
 * The update dialog's button: forwards the click to MainPresenter.onUpdateClick.
 */
final class UpdateClickListener implements View.OnClickListener {
    private final MainPresenter presenter;

    public UpdateClickListener(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View view) {
        this.presenter.onUpdateClick(view);
    }
}
