/*
 * Forwards each tap on its icon to ShareDialog.shareQq, which shares to QQ if it is installed or
 * shows a toast otherwise.
 */
package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * QQ icon listener of a ShareDialog.
 */
final class ShareQqClickHandler implements View.OnClickListener {
  private final ShareDialog target;

  private final void handleClick(View view) {
    target.shareQq(view);
  }

  public ShareQqClickHandler(ShareDialog target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
