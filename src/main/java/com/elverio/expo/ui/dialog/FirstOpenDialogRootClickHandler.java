/*
 * Forwards each tap on the dialog's root layout to FirstOpenDialog.dismissOnClick, keeping a fixed
 * reference to the dialog it was built with.
 */
package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Root-layout tap listener for FirstOpenDialog; it closes the dialog.
 */
final class FirstOpenDialogRootClickHandler implements View.OnClickListener {
  private final FirstOpenDialog target;

  private final void handleClick(View view) {
    target.dismissOnClick(view);
  }

  public FirstOpenDialogRootClickHandler(FirstOpenDialog target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
