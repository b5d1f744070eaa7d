/*
 * Drives camera, gallery and crop flows for choosing a picture. Each do* method launches an
 * external activity with its own request code, and the caller's result handling passes the
 * returned Intent on to doCropPhoto or getCropPath. The static mCurrentPhotoFile links these
 * steps: doTakePhoto sets it, and doCropPhoto and getCameraPath fall back on it when the result
 * Intent carries no URI or image. Launch failures are caught and reported through
 * BaseActivity.showErrorMsg.
 */
package com.elverio.expo.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.elverio.expo.base.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureActivityUtil {

    /**
     * Request codes passed to startActivityForResult, which let the caller tell camera, gallery
     * and crop results apart.
     */
    public static final int CAMERA_WITH_DATA = 168;
    public static final int PHOTO_PICKED_WITH_DATA = 169;
    public static final int PHOTO_CROP = 170;

    private static final String PHOTO_SAVENAME = "temp.jpg";
    /**
     * A fixed folder under external storage. The camera output and the fallback bitmap both use
     * temp.jpg inside it, so each new capture overwrites the last.
     */
    private static final String PHOTO_SAVEPATH =
            Environment.getExternalStorageDirectory() + File.separator + "Hielites" + File.separator + "Camera"
                    + File.separator;
    private static final File PHOTO_DIR = new File(PHOTO_SAVEPATH);
    private static final String TAG = "PictureActivityUtil";
    /**
     * Static, so it is shared by every caller and kept between the camera launch and the later
     * result callbacks within the same process.
     */
    private static File mCurrentPhotoFile;
    /**
     * Crop output size in pixels; doCropPhoto uses 480 if either value is zero.
     */
    private static int cut_w = 480;
    private static int cut_h = 480;

    public static void doCropPhoto(BaseActivity act, Intent data) {
        try {
            final Intent intent = new Intent("com.android.camera.action.CROP");
            Uri selectedImageUri = null;
            // A gallery pick returns its image URI in getData. A camera capture given EXTRA_OUTPUT
            // usually does not, so the saved capture file is used instead. If no photo was taken,
            // mCurrentPhotoFile is null, Uri.fromFile throws, and the catch shows the error
            // message.
            if (data != null && data.getData() != null) {
                selectedImageUri = data.getData();
            } else {
                selectedImageUri = Uri.fromFile(mCurrentPhotoFile);
            }
            intent.setDataAndType(selectedImageUri, "image/*");
            intent.putExtra("crop", "true");
            // An aspect of 1:1 forces a square crop box, and return-data false keeps the cropped
            // bitmap out of the result Intent's extras.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            intent.putExtra("outputX", cut_w != 0 ? cut_w : 480);
            intent.putExtra("outputY", cut_h != 0 ? cut_h : 480);
            intent.putExtra("scale", "true");
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
            intent.putExtra("return-data", false);
            act.startActivityForResult(intent, PHOTO_CROP);
        } catch (Exception e) {
            act.showErrorMsg("\u7441\u4f78\u58c0\u9365\u5267\u5896\u6fb6\u8fab\u89e6\u951b\ufffd");
            Log.e(TAG, "\u7441\u4f78\u58c0:" + e.toString());
        }
    }

    public static void doPickPhotoFromGallery(BaseActivity act) {
        try {
            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            act.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (Exception e) {
            act.showErrorMsg("\u93c8\ue047\u5e4f\u9359\u6827\u57cc\u9365\u5267\u5896\u951b\ufffd");
            e.printStackTrace();
        }
    }

    public static void doTakePhoto(BaseActivity act) {
        try {
            // The folder is created before the file path is handed to the camera app, which writes
            // the capture there.
            if (!PictureActivityUtil.PHOTO_DIR.exists()) {
                PictureActivityUtil.PHOTO_DIR.mkdirs();
            }
            mCurrentPhotoFile = new File(PHOTO_DIR, PHOTO_SAVENAME);
            act.startActivityForResult(getTakePickIntent(mCurrentPhotoFile), CAMERA_WITH_DATA);
        } catch (Exception e) {
            act.showErrorMsg("\u93c8\ue045\u58d8\u9352\u677f\u6d58\u9417\u56f7\u7d12");
            e.printStackTrace();
        }
    }

    private static File getCameraPath(Intent data) {

        // Prefers the bitmap from the "data" extra and otherwise decodes the saved file. The
        // result is re-encoded as JPEG at quality 75 into the current photo file; null when that
        // file cannot be written.
        Bitmap photo = (Bitmap) data.getParcelableExtra("data");
        if (photo == null) {
            photo = BitmapFactory.decodeFile(PHOTO_SAVEPATH + "/temp.jpg");
        }
        if (photo == null) {
            return null;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(getmCurrentPhotoFile());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // fos cannot be null here because the catch above returns. A failure on close is only
        // logged, and the file is still returned.
        if (fos != null) {
            photo.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return getmCurrentPhotoFile();

    }

    /**
     * Resolves a file path for a result Intent by querying MediaStore's DATA column for the first
     * of these that is present: the data URI, the action string parsed as a URI, or the photo
     * folder. If no path comes back, the bitmap saved by getCameraPath is used, and an empty
     * string is returned when that also fails.
     */
    public static String getCropPath(Activity act, Intent data) {
        Uri mImageCaptureUri = data.getData();
        if (null == mImageCaptureUri) {
            String Action = data.getAction();
            if (StringUtils.isNullOrEmpty(Action)) {
                mImageCaptureUri = Uri.parse(PHOTO_SAVEPATH);
            } else {
                mImageCaptureUri = Uri.parse(Action);
            }
        }

        String path = "";
        // A null cursor or an empty result leaves path empty, which triggers the camera fallback
        // below.
        Cursor cursor = act.managedQuery(mImageCaptureUri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
        }
        if (StringUtils.isNullOrEmpty(path)) {
            File f = getCameraPath(data);
            if (f != null) {
                return f.toString();
            }
        }

        return path;
    }

    /**
     * 创建照相机intent
     * @param f
     * @return
     */
    private static Intent getTakePickIntent(File f) {
        // EXTRA_OUTPUT tells the camera app to write the full image to f rather than return it in
        // the result Intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    /**
     * Creates the file lazily, only when no capture path was set: any existing temp.jpg is deleted
     * and an empty one is created. Once the field is set, later calls return the same File without
     * touching the disk.
     */
    private static File getmCurrentPhotoFile() {
        if (mCurrentPhotoFile == null) {
            if (!PictureActivityUtil.PHOTO_DIR.exists()) {
                PictureActivityUtil.PHOTO_DIR.mkdirs();
            }
            mCurrentPhotoFile = new File(PHOTO_DIR, PHOTO_SAVENAME);
            if (mCurrentPhotoFile.exists()) {
                mCurrentPhotoFile.delete();
            }
            try {
                mCurrentPhotoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mCurrentPhotoFile;
    }
}
