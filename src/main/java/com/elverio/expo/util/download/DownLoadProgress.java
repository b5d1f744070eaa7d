/*
 * A non-cancelable horizontal progress dialog that drives an update download. showProgress starts
 * a DownloadTask, whose percentage messages arrive on the handler and move the bar on a 0 to 100
 * scale. The negative button opens the URL in an external viewer, cancels the task's download and
 * ends the app process.
 */
package com.elverio.expo.util.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

public class DownLoadProgress extends ProgressDialog {

    private DownloadTask mTask;
    private String mUrl;

    public DownLoadProgress(Context context) {
        this(context, 0);
    }

    public DownLoadProgress(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    /**
     * Runs on the thread that created the dialog; only PROCESS messages move the bar, and every
     * message is reported as handled.
     */
    private Handler progress = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == DownloadTask.PROCESS) {
                Integer process = (Integer) msg.obj;
                setProgress(process);
            }
            return true;
        }
    });

    private void initView() {
        setTitle("\u59dd\uff45\u6e6a\u6d93\u5b2d\u6d47\u9357\u56e9\u9a87\u9356\u546b\ufffd\u5098\ufffd\u5098\ufffd\ufffd");
        setMax(100);
        setCancelable(false);
        setProgressStyle(STYLE_HORIZONTAL);
        setButton(BUTTON_NEGATIVE, "\u5a34\u5fda\ue74d\u9363\u3124\u7b05\u675e\ufffd", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The web fallback is started before the process is killed, because nothing after
                // killProcess runs.
                DownloadUtil.create(getContext()).downloadByWeb(mUrl);
                mTask.destroyTask();
                Process.killProcess(Process.myPid());
            }

        });
    }


    /**
     * Keeps the URL for the button's web fallback. The task's constructor registers its listeners
     * before start() runs the status check on the new thread.
     */
    public void showProgress(String url, String appName) {
        this.mUrl = url;
        mTask = new DownloadTask(url, appName, progress, true);
        mTask.start();
        show();
    }
}
