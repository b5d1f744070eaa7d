/*
 * A progress dialog that shows an animated spinner with an optional message, using the ProgressHUD
 * style unless another theme is passed. show(...) inflates the progress_hud layout, fills in or
 * hides the message, centers the window with a light dim and then displays it. The spinner
 * animation starts when the window focus changes.
 */
package com.elverio.expo.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.R;

public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context, R.style.ProgressHUD);
    }

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Starts the spinner on every focus change, losing focus included; it relies on show(...)
     * having already set the content view that holds the image.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
        AnimationDrawable spinner = (AnimationDrawable) imageView
                .getBackground();
        spinner.start();
    }

    /**
     * Only non-empty text reveals and updates the message; null or empty input leaves the current
     * text and visibility untouched.
     */
    public void setMessage(CharSequence message) {
        if (message != null && message.length() > 0) {
            findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView txt = (TextView) findViewById(R.id.message);
            txt.setText(message);
            txt.invalidate();
        }
    }

    public void show(Context context, CharSequence message,
                     boolean indeterminate, boolean cancelable) {
        setTitle("");
        setContentView(R.layout.progress_hud);
        if (message == null || message.length() == 0) {
            findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            TextView txt = (TextView) findViewById(R.id.message);
            txt.setText(message);
        }
        setCancelable(cancelable);

        // 对话框显示在屏幕中间
        getWindow().getAttributes().gravity = Gravity.CENTER;

        // 设置背景变暗程度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.2 on the 0 to 1 scale dims the screen behind the dialog only lightly; 0 would leave it
        // undimmed and 1 fully dark.
        lp.dimAmount = 0.2f;
        getWindow().setAttributes(lp);
        show();
    }

}
