/*
 * Shared constants: broadcast action strings that announce login, logout, network, unread-count,
 * collection and profile changes; the preference keys PrefUtils uses for the user profile; and an
 * image folder path under external storage.
 */
package com.elverio.expo.util;

import android.os.Environment;

public class SharePrefConstant {
    /**
     * SharedPre常量*
     */
    public static final String IMG_STORAGE_PATH = Environment
            .getExternalStorageDirectory() + "/beilinexpo/";
    public static final int RegistPaltForm = 2;
    public static final String UnReadChange = "com.elverio.expo.action.UnReadChange";//未读变化
    public static final String CollectChange = "com.elverio.expo.action.collectchange";
    public static final String HomeLogin = "com.elverio.expo.action.login";// 登录变化意图
    public static final String NetChange = "com.elverio.expo.action.NetChange";// 网络变化意图
    public static final String HomeLogout = "com.elverio.expo.action.logout";// 注销意图
    public static final String UserHeadImg = "com.elverio.expo.action.userheadimg";//个人头像变化意图
    public static final String UserRealName = "com.elverio.expo.action.userrealname";//个人真实名字变化意图
    /**
     * The keys from here down are preference keys, not actions; renaming one leaves values saved
     * under the old key unreadable to PrefUtils.
     */
    public static final String RealName = "RealName";//个人真实名字
    public static final String UnReadCount = "UnReadCount";//未读数
    public static final String UserEmail = "UserEmail";// 用户邮箱
    public static final String UserPic = "UserPic";// 用户头像
    public static final String UserId = "UserId";//用户id
}
