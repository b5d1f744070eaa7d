/*
 * Checks storage before a capture and uploads the chosen picture as a multipart request. The
 * upload runs on an io thread and returns on the main thread to success or error, and both close
 * the progress dialog. A successful reply stores the returned value, sets the activity result,
 * broadcasts the change and finishes the activity.
 */
package com.elverio.expo.ui.UserCenter;

import android.content.Intent;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.APIResultBase;
import com.elverio.expo.data.bean.ApiResultStringModel;
import com.elverio.expo.util.FileUtil;
import com.elverio.expo.util.PrefUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PicPickPresenter implements PicPickContact.Presenter {
    private ExpoApi expoApi = ApiFactory.getExpoApiSingleton();
    private PicPickContact.View view;
    private BaseActivity mActivity;
    /**
     * The upload request, disposed when the screen goes.
     */
    private CompositeDisposable mSubscriptions = new CompositeDisposable();

    public PicPickPresenter(PicPickContact.View view, BaseActivity baseActivity) {
        this.view = view;
        this.mActivity = baseActivity;
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {
        // Clearing disposes the pending upload, so a reply arriving later no longer closes the
        // dialog or finishes the activity.
        mSubscriptions.clear();
    }

    @Override
    public boolean checkSDCard() {
        // A missing SD card and too little free space each show their own message and return
        // false, so the caller starts no capture.
        if (!FileUtil.isHasSdcard()) {
            view.showErrorMsg(R.string.picpick_nosd);
            return false;
        }
        if (FileUtil.getSDFreeSize() < 2) {
            view.showErrorMsg(R.string.picpick_cckjbz);
            return false;
        }
        return true;
    }

    @Override
    public void upload(String path) {
        File file = new File(path);
        // The whole file becomes the body of one part named "picture", sent under the file's own
        // name.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("picture", file.getName(), requestFile);
        mActivity.showProgreessDialog(mActivity.getString(R.string.picpick_tpscz));
        // Added to the composite so unsubscribe can dispose it.
        mSubscriptions.add(expoApi.UploadHeadImg(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::success, this::error));
    }

    private void error(Throwable throwable) {
        mActivity.dismissProgressDialog();
        view.showErrorMsg(R.string.picpick_tpscsb);
    }

    private void success(ApiResultStringModel apiResultStringModel) {
        // A non-OK code closes the dialog, shows the server's message and keeps the screen open.
        if (apiResultStringModel.Code != APIResultBase.Code_OK) {
            mActivity.dismissProgressDialog();
            view.showErrorMsg(apiResultStringModel.Msg);
            return;
        }
        // The new image URL is stored in prefs, returned to the caller with ResultCode_HeadImg,
        // and announced through the userheadimg broadcast before the screen closes.
        PrefUtils.setUserPic(apiResultStringModel.Data);
        Intent intent = new Intent();
        intent.putExtra("HeadImg", apiResultStringModel.Data);
        // The result is set before finish, so the caller receives the HeadImg extra.
        mActivity.setResult(UserCenterFragment.ResultCode_HeadImg, intent);
        Intent headIntent = new Intent("com.elverio.expo.action.userheadimg");
        mActivity.sendBroadcast(headIntent);
        mActivity.dismissProgressDialog();
        view.showSuccMsg(R.string.picpick_txxgcg);
        mActivity.finish();
    }
}
