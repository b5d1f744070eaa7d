package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Close icon listener; the target must be a VersionDialog, or the cast fails at click time.
 */
final class VersionDialogCloseHandler implements View.OnClickListener {
  private final Object target;

  private final void handleClick(View view) {
    ((VersionDialog) target).dismissOnClick(view);
  }

  public VersionDialogCloseHandler(Object target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
