package com.elverio.expo.ui.Main;

import com.roughike.bottombar.OnTabSelectListener;

/**
 * Passes the selected bottom bar tab id straight to MainPresenter.selectTab without checking or
 * changing it.
 */
final class TabSelectListener implements OnTabSelectListener {
    private final MainPresenter presenter;

    public TabSelectListener(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onTabSelected(int tabId) {
        this.presenter.selectTab(tabId);
    }
}
