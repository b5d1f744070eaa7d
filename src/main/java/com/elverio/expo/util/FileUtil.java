/*
 * Tells whether external storage is mounted and how many whole megabytes on it are free.
 */
package com.elverio.expo.util;

import android.os.Environment;
import android.os.StatFs;

public class FileUtil {
    public static boolean isHasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free space on external storage, in MB.
     */
    public static long getSDFreeSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Integer division truncates: 1,572,864 free bytes give 1, and anything under 1 MB gives
        // 0.
        return stat.getAvailableBytes() / (1024 * 1024);
    }
}
