package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Click listener that closes a FirstOpenDialog; the target must be one, or the cast throws.
 */
final class FirstOpenDialogDuplicateClickHandler implements View.OnClickListener {
  private final Object target;

  private final void handleClick(View view) {
    ((FirstOpenDialog) target).dismissOnClick(view);
  }

  public FirstOpenDialogDuplicateClickHandler(Object target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
