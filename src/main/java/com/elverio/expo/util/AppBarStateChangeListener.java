/*
 * Turns the vertical offsets an AppBarLayout reports into Expanded, Collapsed or Idle, and calls
 * the abstract OnStateChanged only when that state differs from the one stored in mCurrentState.
 * Subclasses supply the callback and are registered on the layout as its offset listener.
 */
package com.elverio.expo.util;

import android.support.design.widget.AppBarLayout;

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        Expanded,
        Collapsed,
        Idle
    }

    /**
     * Starts as Idle, so a first offset strictly between zero and the full range fires no
     * callback.
     */
    public State mCurrentState = State.Idle;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        //展开状态
        if (verticalOffset == 0) {
            if (mCurrentState != State.Expanded) {
                OnStateChanged(appBarLayout, AppBarStateChangeListener.State.Expanded);
            }
            mCurrentState = State.Expanded;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {//折叠状态
            if (mCurrentState != State.Collapsed) {
                OnStateChanged(appBarLayout, State.Collapsed);
            }
            mCurrentState = State.Collapsed;
        } else {//中间状态
            if (mCurrentState != State.Idle) {
                OnStateChanged(appBarLayout, State.Idle);
            }
            mCurrentState = State.Idle;
        }
    }

    public abstract void OnStateChanged(AppBarLayout appBarLayout, State state);

}
