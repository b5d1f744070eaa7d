// Stand-in for the UMeng share SDK (com.umeng.socialize), which no registry serves.
package com.umeng.socialize.bean;

/** The share platforms the app offers. */
public enum SHARE_MEDIA {
    /**
     * This stub has four platforms; the UMeng SDK's enum lists many more.
     */
    QQ,
    WEIXIN,
    WEIXIN_CIRCLE,
    SINA
}
