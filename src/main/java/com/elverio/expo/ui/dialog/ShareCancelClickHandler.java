/*
 * Forwards each tap on the cancel text to ShareDialog.dismissOnClick, which closes the dialog
 * without starting any share.
 */
package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Cancel text listener; it closes the ShareDialog.
 */
final class ShareCancelClickHandler implements View.OnClickListener {
  private final ShareDialog target;

  private final void handleClick(View view) {
    target.dismissOnClick(view);
  }

  public ShareCancelClickHandler(ShareDialog target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
