package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Click listener that closes a FirstOpenDialog.
 */
final class FirstOpenDialogCloseHandler implements View.OnClickListener {
  private final FirstOpenDialog target;

  private final void handleClick(View view) {
    target.dismissOnClick(view);
  }

  public FirstOpenDialogCloseHandler(FirstOpenDialog target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
