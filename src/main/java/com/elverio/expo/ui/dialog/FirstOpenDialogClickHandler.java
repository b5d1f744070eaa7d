package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Root-layout tap listener for FirstOpenDialog; the target must be that dialog, or the cast
 * throws.
 */
final class FirstOpenDialogClickHandler implements View.OnClickListener {
  private final Object target;

  private final void handleClick(View view) {
    ((FirstOpenDialog) target).dismissOnClick(view);
  }

  public FirstOpenDialogClickHandler(Object target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
