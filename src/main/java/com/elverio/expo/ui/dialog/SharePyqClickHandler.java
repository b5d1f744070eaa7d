/*
 * Forwards each tap on its icon to ShareDialog.sharePyq, which checks the WEIXIN install and then
 * shares to WEIXIN_CIRCLE.
 */
package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Moments icon listener of a ShareDialog.
 */
final class SharePyqClickHandler implements View.OnClickListener {
  private final ShareDialog target;

  private final void handleClick(View view) {
    target.sharePyq(view);
  }

  public SharePyqClickHandler(ShareDialog target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
