/*
 * Icon choices for CustomToast, each pairing an index with the drawable the toast sets as its icon
 * background.
 */
package com.elverio.expo.ui.control;

import com.elverio.expo.R;

public enum ToastType {
    /**
     * Every constant passes 1 as its index, so Index does not tell types apart.
     */
    Info(1, R.drawable.toast_default_icon),
    Success(1,R.drawable.toast_suc_icon),
    Error(1,R.drawable.toast_err_icon),
    Alert(1,R.drawable.toast_alert_icon);

    private ToastType(int index,int resIcon){
        Index=index;
        ResIcon=resIcon;
    }
    public int Index;
    public int ResIcon;
}
