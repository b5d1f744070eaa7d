/*
 * Fixed server roots and local storage paths. getArticleUrl joins by plain concatenation onto a
 * root that already ends in a slash, so a relative path starting with "/" produces a double slash.
 */
package com.elverio.expo.util;

import android.os.Environment;

public class UrlUtils {
    // 服务器基地址
    public final static String API_BASE_URL = "http://api.fair-host.example/";
    public final static String WEB_BASE_URL = "http://www.fair-host.example/";


    // 本地存储目录
    public final static String BASE_DIR = "expo";
    public final static String STORAGE_PATH = Environment
            .getExternalStorageDirectory() + "/expo/";


    public static String getArticleUrl(String artiUrl) {
        return WEB_BASE_URL + artiUrl;
    }

}
