/*
 * Drives the user-center screen: it takes the widgets from the view, wires click handlers, and
 * fills them from cached preferences before asking the server for fresh profile and version data.
 * Network calls run on the io scheduler and deliver to the main thread, where callbacks update
 * preferences and widgets and close the progress dialog. An avatar change goes from picker to
 * upload, then to the preference store and a broadcast. An update goes from version dialog to
 * storage permission to download, then to a completion receiver that installs the file. The view's
 * widgets must exist before construction, and unsubscribe releases the receiver.
 */
package com.elverio.expo.ui.UserCenter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.expo.MainApplication;
import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.APIResultBase;
import com.elverio.expo.data.bean.ApiResultStringModel;
import com.elverio.expo.data.bean.UserModel;
import com.elverio.expo.data.bean.VersionNumberModel;
import com.elverio.expo.ui.Account.LoginActivity;
import com.elverio.expo.ui.ModifyInfo.ModifyInfoActivity;
import com.elverio.expo.ui.MyCollect.MyCollectActivity;
import com.elverio.expo.ui.MyLetter.MyLetterActivity;
import com.elverio.expo.ui.dialog.VersionDialog;
import com.elverio.expo.util.GlideCircleTransform;
import com.elverio.expo.util.PackageUtils;
import com.elverio.expo.util.PageUtils;
import com.elverio.expo.util.PermissionUtils;
import com.elverio.expo.util.PrefUtils;
import com.elverio.expo.util.StringUtils;
import com.elverio.expo.util.download.DownloadUtil;
import com.bumptech.glide.Glide;
import com.jaiky.imagespickers.ImageConfig;
import com.jaiky.imagespickers.ImageLoader;
import com.jaiky.imagespickers.ImageSelector;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UserCenterPresenter implements UserCenterContact.Presenter {
    private UserCenterContact.View view;
    private ExpoApi expoApi = ApiFactory.getExpoApiSingleton();
    /**
     * Context for dialogs, Glide, resources, broadcasts and starting screens, held for the
     * presenter's whole life.
     */
    private BaseActivity mActivity;

    // 控件
    private ImageView mIvHeadImg;
    private TextView mTvRealname;
    private TextView mTvEmail;
    private TextView mTvEdit;
    private ImageButton mIbPhoto;
    private RelativeLayout mRlModifyPwd;
    private RelativeLayout mRlLogout;
    private RelativeLayout mRlVersion;
    private TextView mTvVersion;
    private RelativeLayout mRlCollect;
    private RelativeLayout mRlMsg;
    private TextView tvMsg;

    // 操作View
    private View.OnClickListener mLsnLogin;
    private View.OnClickListener mLsnModifyPwd;
    private View.OnClickListener mLsnLogout;
    private View.OnClickListener mLsnPhoto;
    private View.OnClickListener mLsnEdit;
    private View.OnClickListener mLsnDownloadVersion;
    private View.OnClickListener mLsnCollect;
    private View.OnClickListener mLsnMsg;

    // 下载
    private DownloadUtil downloadUtil;
    private BroadcastReceiver completeReceiver;
    /**
     * Id of the last started update download; completion broadcasts for any other id are ignored.
     */
    private long versionDownloadId;

    // 更新弹窗
    private VersionDialog versionDialog;
    /**
     * Null until loadVersion succeeds; while null, the update button in the dialog does nothing.
     */
    private VersionNumberModel versionNumberModel;
    private View.OnClickListener lsnUpdate;

    public UserCenterPresenter(UserCenterContact.View view, BaseActivity activity) {
        this.view = view;
        this.mActivity = activity;

        // Listeners are built first because initView attaches these fields to the widgets; in the
        // other order every widget would get a null listener.
        initListeners();
        initView();
    }

    @Override
    public void subscribe() {
        // 尝试填充当前头像
        String headImg = PrefUtils.getUserPic();
        // Cached values are shown at once, so the screen is filled before the server call, or
        // without it when logged out.
        setHeadImg(headImg);
        String realname = PrefUtils.getRealName();
        setRealName(realname);

        // Logout and edit appear only for a logged-in user, and only then is the profile fetched.
        if(PrefUtils.isLogin()) {
            mRlLogout.setVisibility(View.VISIBLE);
            mTvEdit.setVisibility(View.VISIBLE);

            mTvEmail.setText(PrefUtils.getUserEmail());

            // Every path of getUserInfoCallback and getUserInfoError dismisses this dialog.
            mActivity.showProgreessDialog();

            // 直接请求服务器获取最新数据
            expoApi.GetUserInfo()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::getUserInfoCallback, this::getUserInfoError);
        } else {
            mRlLogout.setVisibility(View.GONE);
            mTvEdit.setVisibility(View.GONE);
            mTvEmail.setText("");
        }

        // The unread badge and version check run whether or not the user is logged in.
        updateUnRead();
        loadVersion();

        // Clears the refresh indicator right after the requests start, not when they finish.
        view.setDataRefresh(false);
    }

    @Override
    public void unsubscribe() {
        // The null check and reset let this run repeatedly, and let initCompleteReceiver register
        // a fresh receiver next time.
        if (completeReceiver != null) {
            mActivity.unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }
    }

    public void openImagePicker() {
        try {
            // Single selection with the camera offered, cropped to a 1:1 square of 500 by 500 and
            // saved under /expo/images; any exception from building or opening the picker is only
            // logged.
            ImageConfig imageConfig
                    = new ImageConfig.Builder(new GlideLoader())
                    .steepToolBarColor(mActivity.getResources().getColor(R.color.primaryBlue))
                    .titleBgColor(mActivity.getResources().getColor(R.color.primaryBlue))
                    .titleSubmitTextColor(mActivity.getResources().getColor(R.color.white))
                    .titleTextColor(mActivity.getResources().getColor(R.color.white))
                    .singleSelect()
                    .showCamera()
                    .filePath("/expo/images")
                    .crop(1,1,500, 500)
                    .build();
            ImageSelector.open(mActivity, imageConfig);   // 开启图片选择器
        } catch (Exception e) {
            Log.e("ex", String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Loads picker thumbnails with Glide, center-cropped, showing the default photo while loading.
     */
    public class GlideLoader implements ImageLoader {

        @Override
        public void displayImage(Context context, String path, ImageView imageView) {
            Glide.with(context)
                    .load(path)
                    .placeholder(R.drawable.img_photo)
                    .centerCrop()
                    .into(imageView);
        }
    }

    public void uploadAvatar(String path) {
        // Sends the file as multipart form field "picture" under its own file name; both callbacks
        // close the progress dialog opened here.
        File file = new File(path);
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("picture", file.getName(), body);

        mActivity.showProgreessDialog(mActivity.getString(R.string.picpick_tpscz));
        expoApi.UploadHeadImg(part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::uploadSuccessCallback, this::error);
    }

    @Override
    public void setHeadImg(String headImgUrl) {
        // A null or empty URL shows the built-in photo; otherwise Glide loads the URL with a
        // circle transform.
        if (!StringUtils.isNullOrEmpty(headImgUrl)) {
            Glide.with(mActivity)
                    .load(headImgUrl)
                    .transform(new GlideCircleTransform(mActivity))
                    .into(mIvHeadImg);
        } else {
            mIvHeadImg.setImageResource(R.drawable.img_photo);
        }
    }

    @Override
    public void setRealName(String realname) {
        // Three states. Logged in with a name shows it in black and not clickable. Logged in
        // without a name shows a gray prompt that opens editing. Logged out shows a gray login
        // prompt that opens login. The listener is reset each time because the same label moves
        // between states across refreshes.
        if (PrefUtils.isLogin()) {
            if (!StringUtils.isNullOrEmpty(realname)) {
                mTvRealname.setText(realname);
                mTvRealname.setOnClickListener(null);
                mTvRealname.setTextColor(mActivity.getResources().getColor(R.color.textBlack));
            } else {
                mTvRealname.setText(R.string.fuc_setrealname);
                mTvRealname.setOnClickListener(mLsnEdit);
                mTvRealname.setTextColor(mActivity.getResources().getColor(R.color.textGray2));
            }
        } else {
            mTvRealname.setText(R.string.fuc_login);
            mTvRealname.setOnClickListener(mLsnLogin);
            mTvRealname.setTextColor(mActivity.getResources().getColor(R.color.textGray2));
        }
    }

    @Override
    public void updateUnRead() {
        int unReadCount = PrefUtils.getUnReadCount();
        // Zero or a negative count hides the badge; a count of 3 shows "3".
        if (unReadCount > 0) {
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(String.valueOf(unReadCount));
        } else {
            tvMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Each listener that needs an account checks login on click, not at creation, so a user who
     * logs in later gets the real action.
     */
    protected void initListeners() {
        mLsnLogin = v -> PageUtils.goLogin(mActivity);

        mLsnModifyPwd = v -> {
            if (!PrefUtils.isLogin()) {
                PageUtils.goLogin(mActivity);
                return;
            }

            PageUtils.goToPage(mActivity, ModifyPwdActivity.class);
        };

        mLsnLogout = v -> logout();

        mLsnPhoto = v -> {
            if (!PrefUtils.isLogin()) {
                PageUtils.goLogin(mActivity);
                return;
            }

            // Both helpers are called even if the first returns false; the picker opens only when
            // both report true.
            boolean hasCamera = PermissionUtils.cameraPermissions(mActivity);
            boolean hasStorage = PermissionUtils.storagePermissions(mActivity);

            if (!hasCamera || !hasStorage) {
                return;
            }

            openImagePicker();
        };

        mLsnEdit = v -> {
            if (PrefUtils.isLogin()) {
                Intent intent = new Intent(mActivity, ModifyInfoActivity.class);
                // Started for result with RequestCode_ModifyInfo so the fragment can re-read the
                // name when this screen reports success.
                mActivity.startActivityForResult(intent, UserCenterFragment.RequestCode_ModifyInfo);
            } else {
                PageUtils.goToPage(mActivity, LoginActivity.class, false);
            }
        };

        mLsnDownloadVersion = v -> {
            UpdateVersion();
        };

        mLsnCollect = v -> {
            if (PrefUtils.isLogin()) {
                PageUtils.goToPage(mActivity, MyCollectActivity.class);
            } else {
                PageUtils.goToPage(mActivity, LoginActivity.class, false);
            }
        };

        mLsnMsg = v -> {
            if (PrefUtils.isLogin()) {
                Intent intent = new Intent(mActivity, MyLetterActivity.class);
                mActivity.startActivityForResult(intent, UserCenterFragment.RequestCode_Letter);
            } else {
                PageUtils.goToPage(mActivity, LoginActivity.class, false);
            }
        };
    }

    @Override
    public void logout() {
        // Confirm only sends the logout action broadcast, and this class clears no login data
        // itself; cancel just closes the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.fuc_logout)
                .setMessage(R.string.fuc_confirmlogout)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.fuc_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("com.elverio.expo.action.logout");
                        mActivity.sendBroadcast(intent);
                    }
                })
                .setNegativeButton(R.string.fuc_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .create()
                .show();
    }

    private void initView() {
        // Copies the widgets once; if the view has not found them yet, the listener calls below
        // throw on null.
        mIvHeadImg = view.getIvHeadImg();
        mTvRealname = view.getTvRealName();
        mTvEmail = view.getTvEmail();
        mIbPhoto = view.getIbPhoto();
        mRlModifyPwd = view.getRlModifyPwd();
        mRlLogout = view.getRlLogout();
        mTvEdit = view.getTvEidt();
        mRlVersion = view.getRlVersion();
        mTvVersion = view.getTvVersion();
        mRlCollect = view.getRlCollect();
        mRlMsg = view.getRlMsg();
        tvMsg = view.getTvMsg();

        mIvHeadImg.setOnClickListener(mLsnPhoto);
        mIbPhoto.setOnClickListener(mLsnPhoto);
        mRlModifyPwd.setOnClickListener(mLsnModifyPwd);
        mRlLogout.setOnClickListener(mLsnLogout);
        mTvEdit.setOnClickListener(mLsnEdit);
        // loadVersionCallback or errorVersion clears this listener later when no update applies.
        mRlVersion.setOnClickListener(mLsnDownloadVersion);
        mRlCollect.setOnClickListener(mLsnCollect);
        mRlMsg.setOnClickListener(mLsnMsg);
    }

    private void UpdateVersion() {
        // The dialog and listener are created on first use and then reused; the model is set every
        // time so the dialog shows the latest version info.
        if (versionDialog == null) {
            versionDialog = new VersionDialog(mActivity);
        }
        versionDialog.setVersionNumberModel(versionNumberModel);

        if (lsnUpdate == null) {
            initUpdateLsn();
        }

        versionDialog.setUpdateLsn(lsnUpdate);
        versionDialog.show();
    }

    private void initUpdateLsn() {
        lsnUpdate = v -> {
            // The dialog closes first, so a missing model or permission returns the user to the
            // screen with nothing started.
            versionDialog.dismiss();

            if (versionNumberModel == null) {
                return;
            }

            int status = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean permission = status == PackageManager.PERMISSION_GRANTED;

            // Without write-storage permission it asks with request code 12001 and returns, so the
            // download does not start on this tap.
            if (!permission) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12001);
                return;
            }

            // The receiver is registered before the download starts so its completion broadcast is
            // not missed.
            initCompleteReceiver();

            if (downloadUtil == null) {
                downloadUtil = DownloadUtil.create(mActivity);
            }
            // Stores the id so downloadCallBack can tell this download from others.
            versionDownloadId = downloadUtil.download(versionNumberModel.getApkName(), "expo", versionNumberModel.getDownUrl());

            view.showErrorMsg(R.string.version_downning);
        };
    }

    private void loadVersion() {
        expoApi.GetVersionInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadVersionCallback, e -> errorVersion(e));
    }

    private void initCompleteReceiver() {
        if (completeReceiver == null) {
            completeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    downloadCallBack(downloadId);
                }
            };

            mActivity.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private void downloadCallBack(long downloadId) {
        if (downloadId == versionDownloadId) {
            // Install is tried only when a row exists and yields a non-empty file path; the cursor
            // is closed whether or not a row was found.
            Cursor cursor = downloadUtil.getCursor(false, (int) downloadId);
            if (cursor != null && cursor.moveToFirst()) {
                String downloadFilePath = downloadUtil.getDownloadFile(cursor);
                if (!TextUtils.isEmpty(downloadFilePath)) {
                    downloadUtil.install(downloadFilePath, "com.elverio.expo.downloadmaster.fileprovider");
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void loadVersionCallback(VersionNumberModel model) {
        this.versionNumberModel = model;

        // Example: installed 5 with server 6 keeps the red update text and the click; server 5, 4
        // or 0 falls through to the newest-version text with no click.
        int versionCode = PackageUtils.getAppVersionCode(MainApplication.instance());
        String havever = mActivity.getResources().getString(R.string.fuc_haveversion);

        // The update prompt is set first and then overwritten below when no newer version is
        // offered.
        mTvVersion.setText(String.format(havever, model.getName()));
        mTvVersion.setTextColor(mActivity.getResources().getColor(R.color.textRed));
        mRlVersion.setOnClickListener(mLsnDownloadVersion);

        if (model.getVersionNum() != 0 && model.getVersionNum() > versionCode) {
            return;
        }

        mTvVersion.setText(R.string.fuc_newversion);
        mTvVersion.setTextColor(mActivity.getResources().getColor(R.color.textGray2));
        mRlVersion.setOnClickListener(null);
    }

    private void errorVersion(Throwable e) {
        view.showErrorMsg(R.string.net_error);
        // On failure the version text is blanked and the row stops responding.
        mTvVersion.setText("");
        mTvVersion.setTextColor(mActivity.getResources().getColor(R.color.textGray2));
        mRlVersion.setOnClickListener(null);
    }

    private void getUserInfoCallback(UserModel model) {
        // A null result closes the dialog with no message, while a non-OK code shows the server's
        // message.
        if (model == null) {
            mActivity.dismissProgressDialog();
            return;
        }

        if (model.Code != APIResultBase.Code_OK) {
            mActivity.dismissProgressDialog();
            view.showErrorMsg(model.Msg);
            return;
        }

        // 重新设置
        PrefUtils.setRealName(model.getRealName());
        PrefUtils.setUserEmail(model.getEmail());
        PrefUtils.setUserPic(model.getHeadImg());

        setRealName(model.getRealName());
        setHeadImg(model.getHeadImg());
        mActivity.dismissProgressDialog();
    }

    private void getUserInfoError(Throwable e) {
        mActivity.dismissProgressDialog();
        view.showErrorMsg(R.string.data_loading_error);
    }

    private void uploadSuccessCallback(ApiResultStringModel model) {
        if (model.Code != APIResultBase.Code_OK) {
            mActivity.dismissProgressDialog();
            view.showErrorMsg(model.Msg);
            return;
        }

        // Stored first, so readers of preferences already get the new URL by the time the
        // broadcast goes out.
        PrefUtils.setUserPic(model.Data);

        Intent intent = new Intent();
        intent.putExtra(UserCenterFragment.Intent_Data_HeadImg, model.Data);
        // Sets the hosting activity's result with the URL under the extra key the fragment reads;
        // this method does not reload the head image widget itself.
        mActivity.setResult(UserCenterFragment.ResultCode_HeadImg, intent);

        // 发送广播动态更新所有关联头像的页面
        Intent intentBc = new Intent("com.elverio.expo.action.userheadimg");
        mActivity.sendBroadcast(intentBc);

        mActivity.dismissProgressDialog();

        view.showSuccMsg(R.string.picpick_txxgcg);
    }

    /**
     * Used only for the avatar upload; the version and profile calls have their own error
     * handlers.
     */
    private void error(Throwable error) {
        mActivity.dismissProgressDialog();
        view.showErrorMsg(R.string.picpick_tpscsb);
    }
}
