// Stand-in for the UMeng share SDK (com.umeng.socialize), which no registry serves.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Process-wide entry point: tells whether a platform's app is installed. Shares are handed to the
 * platform app with a plain ACTION_SEND intent (see {@link ShareAction}), so no SDK sign-in,
 * app keys or analytics are involved.
 */
public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** Whether the platform's app is installed (needs package visibility on Android 11+). */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        String pkg = packageOf(platform);
        if (activity == null || pkg == null) {
            return false;
        }
        try {
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Accepts the host activity's results. Shares are plain ACTION_SEND intents started without a
     * result, so no platform callback is ever pending here and nothing needs to be done.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The Android package of the platform's app. */
    static String packageOf(SHARE_MEDIA platform) {
        if (platform == null) {
            return null;
        }
        switch (platform) {
            case QQ:
                return "com.tencent.mobileqq";
            case WEIXIN:
            case WEIXIN_CIRCLE:
                return "com.tencent.mm";
            case SINA:
                return "com.sina.weibo";
            default:
                return null;
        }
    }
}
