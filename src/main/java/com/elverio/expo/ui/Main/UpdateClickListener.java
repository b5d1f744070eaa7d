package com.elverio.expo.ui.Main;

import android.view.View;

/**
 * Click listener that forwards the clicked view to MainPresenter.onViewClick, which tells the
 * views apart.
 */
final /* synthetic */ class UpdateClickListener implements View.OnClickListener {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ UpdateClickListener(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void onClick(View view) {
        ((MainPresenter) this.$f$0).onViewClick(view);
    }
}
