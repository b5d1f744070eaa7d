package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Weibo icon listener; the target must be a ShareDialog, or the cast fails at click time.
 */
final class ShareWeiboClickHandler implements View.OnClickListener {
  private final Object target;

  private final void handleClick(View view) {
    ((ShareDialog) target).shareWeibo(view);
  }

  public ShareWeiboClickHandler(Object target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
