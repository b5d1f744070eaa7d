/*
 * Every overload funnels into show(text, type, duration), which builds a new CustomToast on the
 * application context. Resource ids are resolved to strings first, the type defaults to Info and
 * the duration defaults to Toast.LENGTH_SHORT.
 */
package com.elverio.expo.util;

import android.widget.Toast;

import com.elverio.expo.MainApplication;
import com.elverio.expo.ui.control.CustomToast;
import com.elverio.expo.ui.control.ToastType;

public class ToastUtils {
    private static MainApplication mAppContext; //app上下文

    public static void show(int resId) {
        String text = mAppContext.getResources().getString(resId);
        show(text);
    }

    public static void show(int resId, ToastType type) {
        String text = mAppContext.getResources().getString(resId);
        show(text, type);
    }

    public static void show(String text) {
        show(text, ToastType.Info, Toast.LENGTH_SHORT);
    }

    public static void show(String text, ToastType type) {
        show(text, type, Toast.LENGTH_SHORT);
    }

    public static void show(String text, ToastType type, int duration) {
        CustomToast toast = new CustomToast(mAppContext);
        toast.show(text, type, duration);
    }

    static {
        // Captured once on class load, so MainApplication.instance() must be available before the
        // first toast is shown.
        mAppContext = MainApplication.instance();
    }
}
