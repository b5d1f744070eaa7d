/*
 * A background thread that finds, resumes or starts a system DownloadManager download of an APK
 * and launches the installer when the download is done. The constructor registers a completion
 * receiver and a content observer on the downloads provider. run() asks DownloadUtil for the
 * newest matching entry and then adopts an active one, installs a recent finished file, or
 * enqueues a fresh download, recording its id in mLoadId. The observer turns byte counts for that
 * id into percent messages for the caller's handler. The receiver installs the file on completion
 * and unregisters both listeners.
 */
package com.elverio.expo.util.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elverio.expo.MainApplication;

import java.io.File;

public class DownloadTask extends Thread {

    /**
     * Message.what code shared with the caller's handler; msg.obj carries an Integer percent from
     * 0 to 100.
     */
    public static final int PROCESS = 0x1122;

    /**
     * FileProvider authority passed to DownloadUtil.install; it has to match a provider declared
     * for the app, or getUriForFile fails.
     */
    public static final String AUTHORITY_PATH = "com.elverio.expo.downloadmaster.fileprovider";
    private DownloadUtil mLoadMgr;
    private DownloadReceiver mReceiver;


    /**
     * -1 means no download is tracked, and the observer and receiver ignore events until run()
     * stores a real id.
     */
    private long mLoadId = -1;
    private Context mContext;
    /**
     * Fallback file name used when the URL has no last path segment.
     */
    private final String DEF_APP_NAME = "download.apk";
    private String mLoadName;
    private String mUrl;
    private Handler mHandler;

    /**
     * Listeners are registered here rather than in run(), so they exist even if start() is never
     * called, and only destroyTask or removeReceiver releases them.
     */
    public DownloadTask(String url, String appName, Handler handler, boolean resume) {
        this.mUrl = url;
        this.mLoadName = appName;
        this.mHandler = handler;
        mContext = MainApplication.instance();
        mLoadMgr = DownloadUtil.create(mContext);
        registerReceiver();
    }

    /**
     * Every change anywhere under the downloads provider re-queries only the tracked id. For
     * example, 3,000,000 of 12,000,000 bytes gives 25, and an unknown total of -1 or a total of 0
     * gives 0.
     */
    private ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mLoadId == -1) return;
            final Cursor cursor = mLoadMgr.getCursor(false, mLoadId);
            while (cursor.moveToNext()) {
                int downloadedBytes = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int totalSize = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // 100L widens the product to long; otherwise byte counts above about 21 MB would
                // overflow int before the division.
                int percent = totalSize > 0 ? (int) (downloadedBytes * 100L / totalSize) : 0;
                if (mHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = PROCESS;
                    msg.obj = new Integer(percent);
                    mHandler.sendMessage(msg);
                }
            }
            cursor.close();
        }
    };

    private void registerReceiver() {
        mReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mContext.registerReceiver(mReceiver, filter);
        // Descendant notifications are enabled so that changes to individual download rows, not
        // just the root URI, reach onChange.
        mContext.getContentResolver().registerContentObserver(Uri.parse("content://downloads/"), true, contentObserver);
    }

    /**
     * Cancels and removes the tracked download if there is one, then unregisters both listeners;
     * unregistering a receiver that is already gone throws IllegalArgumentException, which is
     * caught and logged.
     */
    public void destroyTask() {
        if (mLoadId != -1) {
            DownloadManager manager = mLoadMgr.getDownloadMgr();
            manager.remove(mLoadId);
        }
        try {
            mContext.getContentResolver().unregisterContentObserver(contentObserver);
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like destroyTask but leaves the download itself in place; repeated calls end in the catch.
     */
    public void removeReceiver() {
        try {
            if (mContext != null && contentObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(contentObserver);
            }
            if (mContext != null && mReceiver != null)
                mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Lookup uses the file name derived from the URL, the same name download() writes to, so
        // an earlier download of the same URL is found.
        String file = mLoadMgr.getFileName(DEF_APP_NAME, mUrl);
        CursorBean cursorBean = mLoadMgr.queryProcess(file);
        // Falls through to a fresh enqueue when queryProcess found no usable earlier entry.
        if (cursorBean != null && cursorBean.getId() != -1) {
            switch (cursorBean.getStatus()) {
                // Pending, running or paused entries are adopted as they are, so progress
                // continues without starting a second download.
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                    mLoadId = cursorBean.getId();
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    long timeStamp = cursorBean.getTimeStamp();
                    long age = (System.currentTimeMillis() - timeStamp);
                    File oldFile = new File(cursorBean.getFile());
                    double hours = age / 1000.0 / 60.0 / 60.0;
                    boolean isExists = oldFile.exists();
                    // A finished file is reused only if it still exists and was last modified more
                    // than 0 and at most one hour ago. For example, an age of 1,800,000 ms is 0.5
                    // h and installs at once with a 100% message, while an age of 2 h or a missing
                    // file leads to reload.
                    if (hours <= 1.0 && age > 0 && isExists) {
                        if (mHandler != null) {
                            Message msg = Message.obtain();
                            msg.what = PROCESS;
                            msg.obj = new Integer(100);
                            mHandler.sendMessage(msg);
                        }
                        mLoadMgr.install(cursorBean.getFile(), AUTHORITY_PATH);
                    } else {
                        // mLoadId is still -1 on this path, so reload removes nothing from
                        // DownloadManager and only deletes the stale file before enqueuing.
                        mLoadId = mLoadMgr.reload(mLoadId, this.mLoadName, DEF_APP_NAME, mUrl);
                    }
                    break;
                // Failed entries, and any other status, are replaced by a new download.
                default:
                    mLoadId = mLoadMgr.reload(mLoadId, this.mLoadName, DEF_APP_NAME, mUrl);
                    break;
            }
        } else {
            mLoadId = mLoadMgr.reload(mLoadId, this.mLoadName, DEF_APP_NAME, mUrl);
        }
        // Nothing is downloading when the file was installed as it was or the enqueue failed.
        if (mLoadId == -1) {
            removeReceiver();
        }
    }

    /**
     * Acts only on ACTION_DOWNLOAD_COMPLETE for the tracked id; notification clicks and
     * completions of other downloads are ignored.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == -1 || id != mLoadId) return;
            // Whenever a cursor was obtained, the finally block unregisters both listeners even if
            // no file name was found, so a later completion is not handled by this task.
            Cursor cursor = mLoadMgr.getCursor(false, (int) id);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String filename = mLoadMgr.getDownloadFile(cursor);
                    if (!TextUtils.isEmpty(filename)) {
                        mLoadMgr.install(filename, AUTHORITY_PATH);
                        removeReceiver();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                        removeReceiver();
                    }
                } catch (Exception e) {

                }

            }
        }


    }
}
