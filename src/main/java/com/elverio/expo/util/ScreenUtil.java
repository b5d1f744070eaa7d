/*
 * Lazily builds one shared instance holding the application's display metrics and answers screen
 * width and dp-to-pixel conversion from them.
 */
package com.elverio.expo.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {
    private static ScreenUtil mInstance;
    private final DisplayMetrics metrics;

    private ScreenUtil(Context context) {
        metrics = context.getApplicationContext().getResources().getDisplayMetrics();
    }

    public static synchronized ScreenUtil instance(Context context) {
        if (mInstance == null) {
            mInstance = new ScreenUtil(context);
        }
        return mInstance;
    }

    public int getScreenWidth() {
        return metrics.widthPixels;
    }

    public int dip2px(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.
        return (int) (dp * metrics.density + 0.5f);
    }
}
