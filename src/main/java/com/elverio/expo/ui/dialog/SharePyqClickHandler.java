package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Moments icon listener; the target must be a ShareDialog, or the cast fails at click time.
 */
final class SharePyqClickHandler implements View.OnClickListener {
  private final Object target;

  private final void handleClick(View view) {
    ((ShareDialog) target).sharePyq(view);
  }

  public SharePyqClickHandler(Object target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
