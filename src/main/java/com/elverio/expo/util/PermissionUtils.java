package com.elverio.expo.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Each check returns true when the permissions are granted; otherwise it asks for them and returns
 * false, so the caller stops and the user tries again after answering.
 */
public class PermissionUtils {
    /**
     * These codes come back in onRequestPermissionsResult to tell the two requests apart, so they
     * must stay distinct.
     */
    public static final int REQUEST_STORAGE = 12002;
    public static final int REQUEST_CAMERA = 12003;

    public static boolean storagePermissions(Activity activity) {
        return check(activity, REQUEST_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean cameraPermissions(Activity activity) {
        return check(activity, REQUEST_CAMERA, Manifest.permission.CAMERA);
    }

    private static boolean check(Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // As soon as one is missing, the whole group is requested, including any already
                // granted.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }
}
