/*
 * Forwards each tap on the close icon to VersionDialog.dismissOnClick, which dismisses the dialog;
 * the update button is wired separately.
 */
package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Close icon listener of a VersionDialog.
 */
final class VersionDialogCloseHandler implements View.OnClickListener {
  private final VersionDialog target;

  private final void handleClick(View view) {
    target.dismissOnClick(view);
  }

  public VersionDialogCloseHandler(VersionDialog target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
