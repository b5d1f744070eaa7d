package com.elverio.expo.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class StatusBarUtil {
    /**
     * Light status-bar icons over a dark header image; returns whether the mode could be set.
     */
    public static boolean StatusBarDarkMode(Activity activity) {
        // The light status-bar flag exists from API 23 only; older versions change nothing and get
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    }
}
