/*
 * Change-password screen. The activity finds the current, new and confirm fields, and the
 * presenter reads them directly. modifyPwdClick hands the submit to the presenter, which validates
 * the fields and sends the change.
 */
package com.elverio.expo.ui.UserCenter;

import android.view.View;
import android.widget.EditText;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;

public class ModifyPwdActivity extends BaseActivity<ModifyPwdPresenter> implements ModifyPwdContact.View {
    private EditText mEtOldPwd;
    private EditText mEtPwd;
    private EditText mEtConfirmPwd;

    @Override
    protected void beforeSetContent() {
        super.beforeSetContent();
        CenterTitleResId = R.string.amp_title;
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_modifypwd;
    }

    @Override
    protected ModifyPwdPresenter createPresenter() {
        // ModifyPwdPresenter's constructor caches the three fields from the getters, so initView
        // must have assigned them before this runs.
        return new ModifyPwdPresenter(this, mActivity);
    }

    @Override
    public EditText getEtOldPwd() {
        return mEtOldPwd;
    }

    @Override
    public EditText getEtPwd() {
        return mEtPwd;
    }

    @Override
    public EditText getEtConfirmPwd() {
        return mEtConfirmPwd;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        mEtOldPwd = (EditText) findViewById(R.id.amp_et_cur_pwd);
        mEtPwd = (EditText) findViewById(R.id.amp_et_new_pwd);
        mEtConfirmPwd = (EditText) findViewById(R.id.amp_et_confirm_pwd);
    }

    /**
     * Public with a View argument, the shape Android needs for a click handler named in a layout;
     * it ignores which view was clicked.
     */
    public void modifyPwdClick(View view) {
        mPresenter.modifyPwd();
    }
}
