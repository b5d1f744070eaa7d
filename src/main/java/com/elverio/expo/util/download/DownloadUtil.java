/*
 * A process-wide helper around the system DownloadManager for fetching and installing APK files.
 * create() returns one shared instance that keeps the first context it was given. download() and
 * reload() enqueue a request into the public Downloads folder, and queryProcess() scans existing
 * downloads for the newest entry matching a file name while removing other matching rows.
 * getDownloadFile() maps a cursor row to a local path, and install() opens the package installer.
 * downloadByWeb() is the fallback that hands the URL to another app.
 */
package com.elverio.expo.util.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

public class DownloadUtil {
    /**
     * Holds the context from the first create() call; contexts passed to later calls are ignored.
     */
    private static Context mContext;
    private static DownloadUtil instant;

    private DownloadUtil() {
    }


    /**
     * Only the first caller's context is stored; every later call returns the same instance
     * unchanged.
     */
    public static DownloadUtil create(Context context) {
        if (instant == null) {
            synchronized (DownloadUtil.class) {
                if (instant == null) {
                    mContext = context;
                    instant = new DownloadUtil();
                }
            }
        }
        return instant;
    }

    /**
     * Returns the URL's last path segment with ".apk" appended if it is missing, the default when
     * the URI has no segment, and null only for a null URI. For example, ".../files/app-release"
     * gives "app-release.apk", while ".../update.apk" stays "update.apk".
     */
    private String getFileName(String def, Uri uri) {
        if (uri != null) {
            String seg = uri.getLastPathSegment();
            if (seg != null) {
                if (!seg.endsWith(".apk"))
                    seg += ".apk";
                return seg;
            }
            return def;
        }
        return null;
    }


    /**
     * Reports false when the system downloads provider package is in any of the three disabled
     * states, or when the lookup throws, which it does if the package is absent.
     */
    public boolean canDownloadState(Context context) {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Returns the id from enqueue, or -1 if building or enqueuing the request throws.
     */
    public long download(String appName, String def, String url) {
        try {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            folder.mkdirs();
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            // Limited to mobile and Wi-Fi with roaming refused, so the download stays queued while
            // the device is roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // A URL without a recognizable extension yields a null MIME type, which is then passed
            // through as is.
            String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            request.setMimeType(mimeString);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            // String.valueOf turns a null name into the text "null" instead of failing.
            request.setTitle(String.valueOf(appName));
            String fileName = getFileName(def, uri);
            // The destination name comes from getFileName, the same name DownloadTask.run and
            // reload compute, so queryProcess and the stale-file delete both find this file.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            return manager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Starts a VIEW intent from a non-activity context, hence FLAG_ACTIVITY_NEW_TASK;
     * startActivity throws ActivityNotFoundException if no app can open the URL.
     */
    public void downloadByWeb(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        mContext.startActivity(intent);
    }


    /**
     * When isStatus is true, the long is used as a status bitmask rather than an id; queryProcess
     * passes every status bit this way to list all downloads.
     */
    public Cursor getCursor(boolean isStatus, long loadId) {
        DownloadManager manager = getDownloadMgr();
        DownloadManager.Query query = new DownloadManager.Query();
        if (isStatus) {
            query.setFilterByStatus((int) loadId);
        } else {
            query.setFilterById(loadId);
        }
        return manager.query(query);
    }


    /**
     * From API 24 the path is parsed from COLUMN_LOCAL_URI because COLUMN_LOCAL_FILENAME is
     * deprecated there; older versions read the filename column directly. Returns "" when the
     * local URI is empty.
     */
    public String getDownloadFile(Cursor cursor) {
        String filename = "";
        String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (!TextUtils.isEmpty(uri)) {
                Uri fileUri = Uri.parse(uri);
                filename = fileUri.getPath();
            }
        } else {
            filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        }
        return filename;
    }


    public DownloadManager getDownloadMgr() {
        return (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }


    /**
     * String form used by DownloadTask.run to build the lookup name.
     */
    public String getFileName(String def, String url) {
        return getFileName(def, Uri.parse(url));
    }


    /**
     * Does nothing unless the path ends in ".apk". From Android 7.0, a FileProvider content URI
     * with a read grant is used because exposing a file URI to another app throws
     * FileUriExposedException; older versions pass the file URI directly.
     */
    public void install(String file, String auth) {
        if (file.endsWith(".apk")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File apkFile = new File(file);
                Uri uri = FileProvider.getUriForFile(mContext, auth, apkFile);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }


    /**
     * Returns null for an empty name; otherwise it walks every download and keeps the matching row
     * with the latest last-modified time.
     */
    public CursorBean queryProcess(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // 0xf | 0x10 is 0x1f, the union of the pending (1), running (2), paused (4), successful
        // (8) and failed (16) status bits, so the query lists downloads in every state.
        final int STATUS_ALL = 0xf | 0x10;
        Cursor cursor = null;
        CursorBean cursorBean = null;
        try {
            cursor = getCursor(true, STATUS_ALL);
            while (cursor.moveToNext()) {
                CursorBean bean = new CursorBean();
                final long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                final int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String media = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                String des = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                long lastMod = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                Log.d("download-kk", "description | " + des + "\r\n" + "uri | " + uri + "\r\n" + "media_type |" + media + "\r\n" + "local_url |" + localUri + "\r\n");
                String downloadFile = getDownloadFile(cursor);
                bean.setId(id);
                bean.setTitle(title);
                bean.setFile(downloadFile);
                bean.setStatus(status);
                bean.setTimeStamp(lastMod);
                // A row matches when its local path contains the name as a substring, so "app.apk"
                // also matches a path ending in "myapp.apk".
                if (!TextUtils.isEmpty(downloadFile)) {
                    if (downloadFile.contains(name)) {
                        // Matching rows paused to retry or for unknown reasons, or with reason 16,
                        // are deleted from DownloadManager and never returned.
                        if (reason == DownloadManager.PAUSED_WAITING_TO_RETRY || reason == 16 || reason == DownloadManager.PAUSED_UNKNOWN) {
                            try {
                                DownloadManager mDownMgr = getDownloadMgr();
                                mDownMgr.remove(id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (cursorBean == null) {
                                cursorBean = new CursorBean();
                            }
                            // Once a row has been picked, a later newer row replaces it and the
                            // earlier pick's download is removed. For example, rows at t=100 then
                            // t=200 keep 200 and delete 100, while rows at t=200 then t=100 keep
                            // 200 and leave 100 in place.
                            if (lastMod > cursorBean.getTimeStamp()) {
                                if (cursorBean != null && cursorBean.getId() != 0) {
                                    DownloadManager mDownMgr = getDownloadMgr();
                                    mDownMgr.remove(cursorBean.getId());
                                }
                                cursorBean = bean;
                            }
                        }
                    }
                }
            }
            return cursorBean;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If the scan throws partway through, this returns whatever row had been picked so far,
        // possibly null.
        return cursorBean;
    }

    /**
     * Removes the given old id if there is one, deletes any file already at the destination so the
     * new download can take the same name, then enqueues again and returns the new id or -1.
     */
    public long reload(long loadId, String appName, String def, String url) {
        if (loadId != -1) {
            DownloadManager mDownMgr = getDownloadMgr();
            mDownMgr.remove(loadId);
        }
        Uri uri = Uri.parse(url);
        String name = getFileName(def, uri);
        // Same Downloads folder and name that download() passes to
        // setDestinationInExternalPublicDir, so the deleted file is exactly where the new download
        // will land.
        String localPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + name;
        File file = new File(localPath);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return download(appName, def, url);
    }
}
