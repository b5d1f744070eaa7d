/*
 * Hosts the user-center screen: it inflates the layout, finds each widget and gives them to a
 * presenter through getters, then leaves loading and refreshing to that presenter. Results from
 * started screens come back through onActivityResult, which routes one of three things to the
 * presenter: a new head image URL, a changed name read from preferences, or a picked photo path.
 * setHeadImg, setRealName and updateUnRead let outside callers re-read preferences and redraw
 * those parts.
 */
package com.elverio.expo.ui.UserCenter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseFragment;
import com.elverio.expo.ui.ModifyInfo.ModifyInfoActivity;
import com.elverio.expo.util.PrefUtils;

import java.util.List;

/**
 * 用户中心
 */

public class UserCenterFragment extends BaseFragment<UserCenterPresenter> implements UserCenterContact.View {
    /**
     * Paired with ResultCode_HeadImg (both 1) in onActivityResult; the HeadImg extra is read only
     * when both match.
     */
    public final static int RequestCode_HeadImg = 1;
    public final static int ResultCode_HeadImg = 1;
    /**
     * Extra key under which the presenter stores the uploaded head image URL when it sets the
     * activity result.
     */
    public final static String Intent_Data_HeadImg = "HeadImg";
    /**
     * Passed by the presenter's edit listener when it opens ModifyInfoActivity; matched below
     * together with that activity's success code.
     */
    public final static int RequestCode_ModifyInfo = 100;
    public final static int RequestCode_Letter = 101;

    // UI引用
    private ImageView mIvHeadImg;
    private TextView tvRealname;
    private TextView mTvEmail;
    private TextView mTvEdit;
    private TextView tvMsg;
    private ImageButton mIbPhoto;
    private RelativeLayout mRlModifyPwd;
    private RelativeLayout mRlLogout;
    private RelativeLayout mRlVersion;
    private TextView mTvVersion;
    private RelativeLayout mRlCollect;
    private RelativeLayout mRlMsg;

    @Override
    protected int createViewLayoutId() {
        return R.layout.frag_user_center;
    }

    @Override
    protected UserCenterPresenter createPresenter() {
        // The presenter's constructor reads every widget through the getters and attaches
        // listeners, so initView must already have run when this is called.
        return new UserCenterPresenter(this, mActivity);
    }

    @Override
    protected void initView(View rootView) {
        // Each widget is stored once here; the presenter keeps its own copies, so reassigning
        // these after it is built would not reach it.
        super.initView(rootView);
        mIvHeadImg = rootView.findViewById(R.id.fuc_iv_headimg);
        mIbPhoto = rootView.findViewById(R.id.fuc_ib_photo);
        mRlModifyPwd = rootView.findViewById(R.id.fuc_rlt_pwd);
        mRlLogout = rootView.findViewById(R.id.fuc_rlt_logout);
        tvRealname = rootView.findViewById(R.id.tv_realname);
        mTvEdit = rootView.findViewById(R.id.btn_edit);
        mTvEmail = rootView.findViewById(R.id.fuc_tv_email);
        mRlVersion = rootView.findViewById(R.id.fs_rlt_update);
        mTvVersion = rootView.findViewById(R.id.fuc_tv_version);
        mRlCollect = rootView.findViewById(R.id.fuc_rlt_collect);
        mRlMsg = rootView.findViewById(R.id.fuc_rlt_msg);
        tvMsg = rootView.findViewById(R.id.fuc_tv_msg_count);
    }

    @Override
    public ImageView getIvHeadImg() {
        return mIvHeadImg;
    }

    @Override
    public TextView getTvRealName() {
        return tvRealname;
    }

    @Override
    public TextView getTvEmail() {
        return mTvEmail;
    }

    @Override
    public TextView getTvEidt() {
        return mTvEdit;
    }

    @Override
    public TextView getTvMsg() {
        return tvMsg;
    }

    @Override
    public ImageButton getIbPhoto() {
        return mIbPhoto;
    }

    @Override
    public RelativeLayout getRlModifyPwd() {
        return mRlModifyPwd;
    }

    @Override
    public RelativeLayout getRlLogout() {
        return mRlLogout;
    }

    @Override
    public RelativeLayout getRlVersion() {
        return mRlVersion;
    }

    @Override
    public TextView getTvVersion() {
        return mTvVersion;
    }

    @Override
    public RelativeLayout getRlCollect() {
        return mRlCollect;
    }

    @Override
    public RelativeLayout getRlMsg() {
        return mRlMsg;
    }

    @Override
    public boolean isSetRefresh() {
        return true;
    }

    @Override
    public void initData() {
        // 由Presenter完成
        mPresenter.subscribe();
    }

    @Override
    public void requestDataRefresh() {
        super.requestDataRefresh();
        // Shows the refresh indicator before reloading; subscribe clears it at its end, right
        // after starting its requests rather than when they finish.
        this.setDataRefresh(true);
        mPresenter.subscribe();
    }

    @Override
    public void setDataRefresh(boolean refresh) {
        setRefresh(refresh);
    }

    public void setHeadImg() {
        // A null or empty cached URL makes the presenter fall back to the default image.
        String url = PrefUtils.getUserPic();
        mPresenter.setHeadImg(url);
    }

    /**
     * Re-reads the name from preferences so the label reflects changes saved elsewhere.
     */
    public void setRealName() {
        String realname = PrefUtils.getRealName();
        mPresenter.setRealName(realname);
    }

    public void updateUnRead() {
        mPresenter.updateUnRead();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 修改头像返回
        if (requestCode == RequestCode_HeadImg && resultCode == ResultCode_HeadImg) {
            // The extra holds the uploaded image URL, which the presenter loads into the round
            // head image.
            String pic = data.getStringExtra(Intent_Data_HeadImg);
            mPresenter.setHeadImg(pic);
        } else if (requestCode == RequestCode_ModifyInfo && resultCode == ModifyInfoActivity.ResultCode_Succ) {
            // 更改名字立刻刷新
            String name = PrefUtils.getRealName();
            // Reads the stored name rather than an extra, so the label shows whatever the edit
            // screen saved to preferences before returning.
            mPresenter.setRealName(name);
        }
        // 相册选择返回
        else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                List<String> imgs = data.getStringArrayListExtra("select_result");
                // Only the first selected path is uploaded; an empty list does nothing.
                if (imgs.size() > 0) {
                    mPresenter.uploadAvatar(imgs.get(0));
                }
            }
        }
    }

}
