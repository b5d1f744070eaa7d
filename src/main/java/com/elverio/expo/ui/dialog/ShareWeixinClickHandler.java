/*
 * Forwards each tap on its icon to ShareDialog.shareWeixin, which shares to WEIXIN after
 * confirming that app is installed.
 */
package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * WeChat icon listener of a ShareDialog.
 */
final class ShareWeixinClickHandler implements View.OnClickListener {
  private final ShareDialog target;

  private final void handleClick(View view) {
    target.shareWeixin(view);
  }

  public ShareWeixinClickHandler(ShareDialog target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
