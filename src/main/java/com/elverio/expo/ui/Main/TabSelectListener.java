package com.elverio.expo.ui.Main;

import com.roughike.bottombar.OnTabSelectListener;

/**
 * Passes the selected bottom bar tab id straight to MainPresenter.selectTab without checking or
 * changing it.
 */
final /* synthetic */ class TabSelectListener implements OnTabSelectListener {
    private final /* synthetic */ Object $f$0;

    public /* synthetic */ TabSelectListener(Object obj) {
        this.$f$0 = obj;
    }

    @Override
    public final void onTabSelected(int i) {
        ((MainPresenter) this.$f$0).selectTab(i);
    }
}
