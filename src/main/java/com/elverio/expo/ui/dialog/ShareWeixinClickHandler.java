package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * WeChat icon listener; the target must be a ShareDialog, or the cast fails at click time.
 */
final class ShareWeixinClickHandler implements View.OnClickListener {
  private final Object target;

  private final void handleClick(View view) {
    ((ShareDialog) target).shareWeixin(view);
  }

  public ShareWeixinClickHandler(Object target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
