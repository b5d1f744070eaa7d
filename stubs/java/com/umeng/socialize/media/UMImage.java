// Stand-in for the UMeng share SDK (com.umeng.socialize), which no registry serves.
package com.umeng.socialize.media;

import android.content.Context;

/** An image for a share: either a drawable resource or an image URL. */
public class UMImage {

    private final int resId;
    private final String url;

    public UMImage(Context context, int resId) {
        this.resId = resId;
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.resId = 0;
        this.url = url;
    }

}
