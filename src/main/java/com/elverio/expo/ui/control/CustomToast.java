/*
 * Shows a toast whose content is this view: a status icon and a message. Construction inflates the
 * layout into the view and caches the icon and text views. Each show call fills them in and gives
 * the same view to a new vertically centered Toast. The shorter show overloads default to the Info
 * type and the long duration.
 */
package com.elverio.expo.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.expo.R;

public class CustomToast extends LinearLayout {
    private ImageView mIcon=null;
    private TextView mMsg=null;
    private View mLayout=null;
    private Context mContext=null;

    public CustomToast(Context context, AttributeSet set)
    {
        super(context, set);
        initView(context);
    }
    public CustomToast(Context ctx) {
        super(ctx);
        this.initView(ctx);
    }
    private void initView(Context ctx)
    {
        mContext=ctx;
        // With a non-null root, inflate attaches the layout to this view and returns the root, so
        // mLayout is the CustomToast itself.
        mLayout= LayoutInflater.from(ctx).inflate(R.layout.uc_toast,this);
        mIcon=(ImageView)findViewById(R.id.toast_icon);
        mMsg=(TextView)findViewById(R.id.toast_msg);
    }

    public void show(String msg)
    {
        show(msg, ToastType.Info);
    }
    public void show(String msg,ToastType type)
    {
        // Toast.setDuration takes LENGTH_SHORT or LENGTH_LONG, not milliseconds.
        show(msg, type, Toast.LENGTH_LONG);
    }
    public void show(String msg, ToastType type, int duration)
    {
        mIcon.setBackgroundResource(type.ResIcon);
        mMsg.setText(msg);
        Toast toast=new Toast(mContext);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(mLayout);
        toast.setDuration(duration);
        toast.show();
    }
}
