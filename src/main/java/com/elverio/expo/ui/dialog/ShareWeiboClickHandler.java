/*
 * Forwards each tap on its icon to ShareDialog.shareWeibo, which checks for the SINA app before
 * sharing and shows a toast when it is missing.
 */
package com.elverio.expo.ui.dialog;

import android.view.View;

/**
 * Weibo icon listener of a ShareDialog.
 */
final class ShareWeiboClickHandler implements View.OnClickListener {
  private final ShareDialog target;

  private final void handleClick(View view) {
    target.shareWeibo(view);
  }

  public ShareWeiboClickHandler(ShareDialog target) {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    handleClick(view);
  }
}
