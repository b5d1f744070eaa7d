package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Cancel text listener; it closes the ShareDialog, which must be the target or the cast fails.
 */
final class ShareCancelClickHandler implements View.OnClickListener {
  private final Object target;

  private final void handleClick(View view) {
    ((ShareDialog) target).dismissOnClick(view);
  }

  public ShareCancelClickHandler(Object target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
