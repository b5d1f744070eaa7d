/*
 * Lets the user take or choose a picture, crop it and upload it as the head image. initView sizes
 * the window, creates the image folder if it is missing and wires the three buttons to one
 * listener. The camera and gallery buttons check storage through the presenter first, then start
 * the capture through PictureActivityUtil. onActivityResult sends each returned picture to
 * cropping and, once cropped, passes the crop path to the presenter's upload.
 */
package com.elverio.expo.ui.UserCenter;

import android.app.Activity;
import android.content.Intent;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.util.PictureActivityUtil;
import com.elverio.expo.util.SharePrefConstant;

import java.io.File;

public class PicPickActivity extends BaseActivity<PicPickPresenter> implements PicPickContact.View {

    /**
     * Path of the cropped image, lowercased; it is set when the crop result arrives and is passed
     * to the upload.
     */
    public String headimg;
    /**
     * One listener serves all three buttons and switches on the clicked view's id.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_take_photo:
                    // A failed storage check has already shown its own message, so the click
                    // simply ends.
                    if (!mPresenter.checkSDCard()) return;
                    try {
                        PictureActivityUtil.doTakePhoto(PicPickActivity.this);
                    } catch (Exception ex) {
                        // A failure to start the capture is only printed, and the picker stays
                        // open.
                        ex.printStackTrace();
                    }
                    break;
                case R.id.btn_pick_photo:
                    if (!mPresenter.checkSDCard()) return;
                    try {
                        PictureActivityUtil.doPickPhotoFromGallery(PicPickActivity.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case R.id.btn_cancel:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int provideContentViewId() {
        return R.layout.picpick_dialog;
    }

    @Override
    protected PicPickPresenter createPresenter() {
        return new PicPickPresenter(this, mActivity);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Full screen width, fully opaque with no dim, placed at the right edge.
        params.width = (int) (display.getWidth() * 1.0);
        params.alpha = 1.0f;
        params.dimAmount = 0.0f;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.RIGHT);
        // Created here if missing, before any button can start a capture.
        File folder = new File(SharePrefConstant.IMG_STORAGE_PATH);
        if (!folder.exists()) folder.mkdirs();
        Button btn_take_photo = (Button) this.findViewById(R.id.btn_take_photo);
        Button btn_pick_photo = (Button) this.findViewById(R.id.btn_pick_photo);
        Button btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
        //单击事件
        btn_pick_photo.setOnClickListener(itemsOnClick);
        btn_take_photo.setOnClickListener(itemsOnClick);
        btn_cancel.setOnClickListener(itemsOnClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed return from the camera, gallery or cropper is ignored, and the
        // picker stays open.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            // Both the camera and the gallery result lead to the crop step; the crop result is
            // then uploaded.
            case PictureActivityUtil.CAMERA_WITH_DATA:
                PictureActivityUtil.doCropPhoto(PicPickActivity.this, data);
                break;
            case PictureActivityUtil.PHOTO_PICKED_WITH_DATA:
                PictureActivityUtil.doCropPhoto(PicPickActivity.this, data);
                break;
            case PictureActivityUtil.PHOTO_CROP:
                headimg = PictureActivityUtil.getCropPath(this, data).toLowerCase();
                // The dialog is shown here with the uploading message; the presenter's upload also
                // shows one with the same text.
                showProgreessDialog(getString(R.string.picpick_tpscz));
                mPresenter.upload(headimg);
                break;
        }
    }
}
