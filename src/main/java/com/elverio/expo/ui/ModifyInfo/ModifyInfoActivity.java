/*
 * Shows a screen for editing the user's name beside their stored email, handing loading and saving
 * to ModifyInfoPresenter. The activity finds the two edit fields. The presenter fills them in
 * subscribe and sends the trimmed name when the save click arrives.
 */
package com.elverio.expo.ui.ModifyInfo;

import android.view.View;
import android.widget.EditText;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;

public class ModifyInfoActivity extends BaseActivity<ModifyInfoPresenter> implements ModifyInfoContact.View {
    /**
     * Set as the activity result after a successful save, so the caller can tell the name changed.
     */
    public static final int ResultCode_Succ = 1;
    private EditText etEmail;
    private EditText etUname;

    @Override
    protected void beforeSetContent(){
        super.beforeSetContent();
        CenterTitleResId = R.string.modify_info_title;
    }

    @Override
    protected ModifyInfoPresenter createPresenter() {
        // The presenter's constructor caches both edit fields from this view, so initView must
        // already have run or it caches nulls.
        return new ModifyInfoPresenter(this,this);
    }

    @Override
    public EditText getEtEmail() {
        return etEmail;
    }

    @Override
    public EditText getEtUname() {
        return etUname;
    }

    @Override
    protected void initData() {
        mPresenter.subscribe();
    }

    @Override
    protected void initView() {
        etEmail = (EditText)findViewById(R.id.et_mail);
        etUname = (EditText)findViewById(R.id.et_uname);
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_modify_info;
    }

    public void modifySaveClick(View view) {
        mPresenter.save();
    }
}
