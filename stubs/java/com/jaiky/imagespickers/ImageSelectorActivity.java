// Stand-in for the jaiky image picker library (com.jaiky.imagespickers), which no registry serves.
package com.jaiky.imagespickers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user pick one image with the system picker, centre-crops it as configured, writes it as
 * a JPEG under the configured folder and returns RESULT_OK with an ArrayList&lt;String&gt; holding
 * that one path under {@link #EXTRA_RESULT}. Back or failure gives RESULT_CANCELED.
 */
public class ImageSelectorActivity extends Activity {

    /** Result extra: ArrayList&lt;String&gt; of picked file paths. */
    public static final String EXTRA_RESULT = "select_result";

    static final String EXTRA_FILE_PATH = "com.jaiky.imagespickers.FILE_PATH";
    static final String EXTRA_CROP = "com.jaiky.imagespickers.CROP";
    static final String EXTRA_ASPECT_X = "com.jaiky.imagespickers.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.jaiky.imagespickers.ASPECT_Y";
    static final String EXTRA_OUTPUT_X = "com.jaiky.imagespickers.OUTPUT_X";
    static final String EXTRA_OUTPUT_Y = "com.jaiky.imagespickers.OUTPUT_Y";
    static final String EXTRA_STATUS_BAR_COLOR = "com.jaiky.imagespickers.STATUS_BAR_COLOR";

    private static final String TAG = "ImageSelector";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        int statusBarColor = getIntent().getIntExtra(EXTRA_STATUS_BAR_COLOR, 0);
        if (statusBarColor != 0 && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(statusBarColor);
        }
        if (savedInstanceState == null) {
            startPicker();
        }
    }

    private void startPicker() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no image picker available", e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        Uri uri = data != null ? data.getData() : null;
        String path = null;
        if (resultCode == RESULT_OK && uri != null) {
            try {
                path = process(uri);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "cannot process " + uri, e);
            }
        }
        if (path != null) {
            ArrayList<String> result = new ArrayList<>();
            result.add(path);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Decodes, crops and writes the image; returns the written file's path. */
    private String process(Uri uri) throws IOException {
        Intent in = getIntent();
        boolean crop = in.getBooleanExtra(EXTRA_CROP, false);
        int aspectX = in.getIntExtra(EXTRA_ASPECT_X, 1);
        int aspectY = in.getIntExtra(EXTRA_ASPECT_Y, 1);
        int outX = in.getIntExtra(EXTRA_OUTPUT_X, 0);
        int outY = in.getIntExtra(EXTRA_OUTPUT_Y, 0);

        Bitmap bitmap;
        try (InputStream is = open(uri)) {
            bitmap = BitmapFactory.decodeStream(is);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }

        if (crop) {
            bitmap = centreCrop(bitmap, aspectX, aspectY, outX, outY);
        }

        String name = "IMG_" + System.currentTimeMillis() + ".jpg";
        String folder = in.getStringExtra(EXTRA_FILE_PATH);
        if (folder == null) {
            folder = "";
        }
        File[] dirs = {
                new File(Environment.getExternalStorageDirectory(), folder),
                new File(getCacheDir(), folder)
        };
        IOException last = null;
        for (File dir : dirs) {
            try {
                return write(bitmap, dir, name).getAbsolutePath();
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "cannot write to " + dir + ": " + e);
                last = e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
        throw last;
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream is = getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new IOException("cannot open " + uri);
        }
        return is;
    }

    /** The centred aspectX:aspectY part of src, scaled to outX x outY (or left at its size if 0). */
    static Bitmap centreCrop(Bitmap src, int aspectX, int aspectY, int outX, int outY) {
        int w = src.getWidth();
        int h = src.getHeight();
        int cropW = w;
        int cropH = h;
        if ((long) w * aspectY > (long) h * aspectX) {
            cropW = Math.max(1, Math.round(h * (float) aspectX / aspectY));
        } else {
            cropH = Math.max(1, Math.round(w * (float) aspectY / aspectX));
        }
        int left = (w - cropW) / 2;
        int top = (h - cropH) / 2;
        int dstW = outX > 0 && outY > 0 ? outX : cropW;
        int dstH = outX > 0 && outY > 0 ? outY : cropH;
        Bitmap out = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, new Rect(left, top, left + cropW, top + cropH),
                new Rect(0, 0, dstW, dstH), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static File write(Bitmap bitmap, File dir, String name) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name);
        try (OutputStream os = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                throw new IOException("cannot encode JPEG");
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
