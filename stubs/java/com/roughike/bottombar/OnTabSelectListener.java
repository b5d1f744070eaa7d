// Stand-in for the BottomBar library (com.roughike:bottom-bar), which no registry serves.
package com.roughike.bottombar;

/** Told the id of the tab that has become selected. */
public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
