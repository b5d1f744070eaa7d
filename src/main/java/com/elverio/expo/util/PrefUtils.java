/*
 * Static accessors over the app's preferences store that hold the signed-in user's profile, the
 * request header token, the first-launch flag, a random per-install identifier and a cached
 * user-agent string. Every read and write goes through PreferencesUtils with the application
 * instance captured once in the static block. getUserAgent relies on getAppId, and isLogin reads
 * back the id and email that SetUserInfo stores.
 */
package com.elverio.expo.util;

import android.os.Build;

import com.elverio.expo.MainApplication;
import com.elverio.expo.data.bean.UserApiModel;

import java.util.UUID;

public class PrefUtils extends PreferencesUtils {
    public static final String CONF_APP_FIRST_OPEN = "CONF_APP_FIRST_OPEN";
    public static final String CONF_APP_UNIQUEID = "CONF_APP_UNIQUEID";
    public static final String CONF_HEADER_AGENT_KEY = "ua";
    public static final String CONF_HEADER_KEY = "ck_m";
    /**
     * Set once by the static block at the end and passed as the context to every preference read
     * and write.
     */
    public static final MainApplication mAppContext;

    /**
     * Null input is ignored and leaves the previously stored user in place; otherwise id, email,
     * real name and head image are written as four separate puts.
     */
    public static void SetUserInfo(UserApiModel userModel) {
        if (userModel == null)
            return;
        setUserId(userModel.Id);
        setUserEmail(userModel.Email);
        setRealName(userModel.RealName);
        setUserPic(userModel.HeadImg);
    }
    /**
     * Stores an empty string rather than removing the key, so getHeaderToken returns ""
     * afterwards.
     */
    public static void cleanHeaderValue() {
        PreferencesUtils.putString(mAppContext, CONF_HEADER_KEY, "");
    }

    /**
     * Resets id, picture, name and unread count but leaves the stored email; isLogin still reports
     * false afterwards because the zero id fails its first check.
     */
    public static void clearUserInfo() {
        setUserId(0);
        setUserPic("");
        setRealName("");
        setUnReadCount(0);
    }

    /**
     * Lazily creates the install identifier: the first call that finds no stored value generates a
     * random UUID and saves it, and later calls return that same string.
     */
    public static String getAppId() {
        String appId = PreferencesUtils.getString(mAppContext,
                CONF_APP_UNIQUEID);
        if (StringUtils.isNullOrEmpty(appId)) {
            appId = UUID.randomUUID().toString();
            PreferencesUtils.putString(mAppContext,
                    CONF_APP_UNIQUEID, appId);
        }
        return appId;
    }

    public static String getHeaderToken() {
        return PreferencesUtils.getString(mAppContext, CONF_HEADER_KEY, "");
    }

    public static String getRealName() {
        return PreferencesUtils.getString(mAppContext, SharePrefConstant.RealName);
    }

    public static int getUnReadCount() {
        return PreferencesUtils.getInt(mAppContext, SharePrefConstant.UnReadCount, 0);
    }

    /**
     * Built once and cached under the "ua" key, so later calls return the saved string even after
     * the app or OS version changes; shape is
     * <prefix>|<versionName>|<versionCode>|Android|<release>|<model>|<appId>.
     */
    public static String getUserAgent() {
        // 如果获取的系统相关值为null，那么会以"null"字符串显示
        // 读取已保存的 UA
        String userAgent = PreferencesUtils.getString(mAppContext, CONF_HEADER_AGENT_KEY);
        // 如果不存在
        if (StringUtils.isNullOrEmpty(userAgent)) {
            StringBuilder ua = new StringBuilder("ElveRioExpo");
            ua.append('|').append(PackageUtils.getAppVersionName(mAppContext)); // App版本
            ua.append('|').append(String.valueOf(PackageUtils.getAppVersionCode(mAppContext)));
            ua.append("|Android"); // 手机系统平台
            ua.append("|").append(android.os.Build.VERSION.RELEASE); // 手机系统版本
            ua.append("|").append(android.os.Build.MODEL); // 手机型号
            // On a first run getAppId may itself create and store the identifier, so it is fixed
            // before being embedded here.
            ua.append("|").append(getAppId()); // 客户端唯一标识
            userAgent = ua.toString();
            PreferencesUtils.putString(mAppContext, CONF_HEADER_AGENT_KEY, userAgent);
        }
        return userAgent;
    }

    public static String getUserEmail() {
        return PreferencesUtils.getString(mAppContext, SharePrefConstant.UserEmail);
    }

    public static long getUserId() {
        return PreferencesUtils.getLong(mAppContext, SharePrefConstant.UserId);
    }

    public static String getUserPic() {
        return PreferencesUtils.getString(mAppContext, SharePrefConstant.UserPic);
    }

    /**
     * Defaults to true when the key was never written, so a fresh install reports a first open
     * until setIsFirstOpenApp(false) is called.
     */
    public static boolean isFirstOpenApp() {
        return PreferencesUtils.getBoolean(mAppContext, CONF_APP_FIRST_OPEN, true);
    }

    /**
     * Both a positive stored id and a non-empty email are required; for example, id 42 with an
     * empty email yields false, and so does id 0 with any email.
     */
    public static boolean isLogin() {
        long userId = getUserId();
        String email = getUserEmail();
        if (userId <= 0)
            return false;
        if (StringUtils.isNullOrEmpty(email))
            return false;
        return true;
    }

    public static void setHeaderToken(String Token) {
        PreferencesUtils.putString(mAppContext, CONF_HEADER_KEY, Token);
    }

    public static void setIsFirstOpenApp(boolean isFirst) {
        PreferencesUtils.putBoolean(mAppContext, CONF_APP_FIRST_OPEN,
                isFirst);
    }

    public static void setRealName(String realName) {
        PreferencesUtils.putString(mAppContext, SharePrefConstant.RealName,
                realName);
    }

    public static void setUnReadCount(int count) {
        PreferencesUtils.putInt(mAppContext, SharePrefConstant.UnReadCount, count);
    }

    public static void setUserEmail(String userEmail) {
        PreferencesUtils.putString(mAppContext, SharePrefConstant.UserEmail, userEmail);
    }

    public static void setUserId(long userId) {
        PreferencesUtils.putLong(mAppContext, SharePrefConstant.UserId, userId);
    }

    public static void setUserPic(String url) {
        PreferencesUtils.putString(mAppContext, SharePrefConstant.UserPic, url);
    }

    static {
        // Runs on first use of the class, so MainApplication.instance() must already return the
        // application by then.
        mAppContext = MainApplication.instance();
    }
}
