/*
 * Offers a full-screen sheet of share targets for one web page, built from a title, a link and an
 * optional picture. Each icon has its own listener class that calls a package-private method here.
 * That method checks that the matching app is installed, stores the chosen platform in share_media
 * and calls share(). share() shows a progress overlay, builds the web card and starts a
 * ShareAction. The ShareAction's callback hides the overlay and closes this dialog only on
 * success. The overlay is created lazily and reused across attempts.
 */
package com.elverio.expo.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.ui.control.ToastType;
import com.elverio.expo.util.ProgressHUD;
import com.elverio.expo.util.StringUtils;
import com.elverio.expo.util.ToastUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareDialog extends Dialog {

    /**
     * Fetched once per dialog from the activity and used by every share method to check whether
     * the target app is installed.
     */
    UMShareAPI umShareAPI;

    private Activity activity;
    private String Title;
    private String Url;
    private String Pic;

    private ImageView ivQQ;
    private ImageView ivWeixin;
    private ImageView ivPyq;
    private ImageView ivWeibo;
    private TextView tvCancel;
    private UMWeb umWeb;
    /**
     * Platform picked by the last icon tap. share() reads it, so it must be set before share()
     * runs.
     */
    private SHARE_MEDIA share_media;

    public ShareDialog(Activity activity, String title, String url, String pic) {
        super(activity, R.style.Dialog_Fullscreen);
        this.activity = activity;
        Title = title;
        Url = url;
        Pic = pic;
        umShareAPI = UMShareAPI.get(activity);

        initView();
    }

    private void initView() {
        this.setContentView(R.layout.dialog_share);

        ivQQ = (ImageView) findViewById(R.id.iv_qq);
        ivQQ.setOnClickListener(new ShareQqClickHandler(this));
        ivWeixin = (ImageView) findViewById(R.id.iv_weixin);
        ivWeixin.setOnClickListener(new ShareWeixinClickHandler(this));
        ivPyq = (ImageView) findViewById(R.id.iv_pyq);
        ivPyq.setOnClickListener(new SharePyqClickHandler(this));
        ivWeibo = (ImageView) findViewById(R.id.iv_weibo);
        ivWeibo.setOnClickListener(new ShareWeiboClickHandler(this));
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new ShareCancelClickHandler(this));
    }

    /**
     * One callback serves every share attempt. Success hides the overlay, shows a toast and closes
     * the dialog. Errors and cancels only hide the overlay, so the sheet stays open for another
     * choice.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            dismissProgressDialog();
            ToastUtils.show(R.string.share_succ, ToastType.Success);
            ShareDialog.this.dismiss();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // String.valueOf turns a null message into the text "null" instead of handing null to
            // the logger.
            Log.e("share", String.valueOf(t.getMessage()));
            ToastUtils.show(R.string.share_failed, ToastType.Error);
            dismissProgressDialog();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            dismissProgressDialog();
        }
    };

    private void share() {
        // The overlay goes up before the share starts and stays until one of the callback methods
        // hides it.
        showProgreessDialog(activity.getResources().getString(R.string.share_doing));
        umWeb = new UMWeb(this.Url);
        umWeb.setTitle(this.Title);
        // Fall back to the app icon when no picture is given
        if (StringUtils.isNullOrEmpty(this.Pic)) {
            umWeb.setThumb(new UMImage(activity, R.drawable.itunesartork_108px));
        } else {
            umWeb.setThumb(new UMImage(activity, this.Pic));
        }
        // The title doubles as the card description.
        umWeb.setDescription(this.Title);

        new ShareAction(activity).withMedia(umWeb)
                .setPlatform(share_media)
                .setCallback(shareListener)
                .share();
    }

    /**
     * Stays null until the first showProgreessDialog call, which is why dismissProgressDialog
     * checks for null.
     */
    private ProgressHUD mProgressDialog;

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * If QQ is missing, a toast explains it and the dialog stays open; otherwise the platform is
     * stored first and then share() starts.
     */
    void shareQq(View view) {
        if (!umShareAPI.isInstall(activity,SHARE_MEDIA.QQ)) {
            ToastUtils.show(R.string.share_no_install_qq, ToastType.Error);
        } else {
            share_media = SHARE_MEDIA.QQ;
            share();
        }
    }

    void shareWeixin(View view) {
        if (!umShareAPI.isInstall(activity,SHARE_MEDIA.WEIXIN)) {
            ToastUtils.show(R.string.share_no_install_wechat, ToastType.Error);
        } else {
            share_media = SHARE_MEDIA.WEIXIN;
            share();
        }
    }

    /**
     * Checks the WEIXIN install because this target posts through the same app, even though the
     * share goes to WEIXIN_CIRCLE.
     */
    void sharePyq(View view) {
        if (!umShareAPI.isInstall(activity,SHARE_MEDIA.WEIXIN)) {
            ToastUtils.show(R.string.share_no_install_wechat, ToastType.Error);
        } else {
            share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
            share();
        }
    }

    void shareWeibo(View view) {
        if (!umShareAPI.isInstall(activity,SHARE_MEDIA.SINA)) {
            ToastUtils.show(R.string.share_no_install_weibo, ToastType.Error);
        } else {
            share_media = SHARE_MEDIA.SINA;
            share();
        }
    }

    void dismissOnClick(View view) {
        dismiss();
    }


    public void showProgreessDialog(String msg) {
        if (mProgressDialog == null)
            mProgressDialog = new ProgressHUD(activity);
        mProgressDialog.show(activity, msg, true, true);
    }
}
