package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * QQ icon listener; the target must be a ShareDialog, or the cast fails at click time.
 */
final class ShareQqClickHandler implements View.OnClickListener {
  private final Object target;

  private final void handleClick(View view) {
    ((ShareDialog) target).shareQq(view);
  }

  public ShareQqClickHandler(Object target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
