/*
 * A top bar with a back button, a centered title, a right text button and a right icon, all
 * inflated from one layout. All four start hidden. The title setters and setRightIcon make their
 * view visible, while the back button is shown only through setBackVisibility. Click listeners are
 * attached separately and do not change visibility.
 */
package com.elverio.expo.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.expo.R;

public class UcTopBar extends RelativeLayout {
    private View mLayout=null;
    private Context mContext=null;
    private Button mBtnBack=null;
    private TextView mTvTitle=null;
    private TextView mTvRightTitle=null;
    private ImageView mIvRight=null;
    public UcTopBar(Context context, AttributeSet set)
    {
        super(context, set);
        initView(context);
    }
    public UcTopBar(Context ctx) {
        super(ctx);
        this.initView(ctx);
    }
    private void initView(Context ctx)
    {
        mContext=ctx;
        // Inflating with this as root attaches the layout to the bar, so the lookups below search
        // the bar's own children.
        mLayout= LayoutInflater.from(ctx).inflate(R.layout.uc_topbar,this);
        mBtnBack=(Button)mLayout.findViewById(R.id.ut_btn_back);
        mBtnBack.setVisibility(View.GONE);
        mTvTitle=(TextView)mLayout.findViewById(R.id.ut_tv_title);
        mTvTitle.setVisibility(View.GONE);
        mTvRightTitle=(TextView)mLayout.findViewById(R.id.ut_tv_btn);
        mTvRightTitle.setVisibility(View.GONE);
        mIvRight=(ImageView)mLayout.findViewById(R.id.ut_iv_right);
        mIvRight.setVisibility(View.GONE);
    }
    /**
     * Setting a listener does not show the button; setBackVisibility(View.VISIBLE) is also needed.
     */
    public void setBackOnClick(OnClickListener click){
        mBtnBack.setOnClickListener(click);
    }
    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setBackVisibility(int visible){
        mBtnBack.setVisibility(visible);
    }
    public void setCenterTitle(int resId){
        mTvTitle.setText(resId);
        mTvTitle.setVisibility(View.VISIBLE);
    }
    public void setCenterTitle(String title){
        mTvTitle.setText(title);
        mTvTitle.setVisibility(View.VISIBLE);
    }
    public void setRightIcon(int resId){
        mIvRight.setImageResource(resId);
        mIvRight.setVisibility(View.VISIBLE);
    }
    /**
     * Only the listener is set; the icon stays hidden until setRightIcon is called.
     */
    public void setRightIconOnClick(OnClickListener click){
        mIvRight.setOnClickListener(click);
    }
    public void setRightTitle(int resId){
        mTvRightTitle.setText(resId);
        mTvRightTitle.setVisibility(View.VISIBLE);
    }
    public void setRightTitleOnClick(OnClickListener click){
        mTvRightTitle.setOnClickListener(click);
    }
}
