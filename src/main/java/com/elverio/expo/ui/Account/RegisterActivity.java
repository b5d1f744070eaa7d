package com.elverio.expo.ui.Account;

import android.view.View;
import android.widget.EditText;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;

/**
 * Creates an account with e-mail and password; a new account ends logged in.
 */
public class RegisterActivity extends BaseActivity<AccountPresenter> implements AccountContact.View {
    private EditText etEmail;
    private EditText etPwd;
    private EditText etConfirmPwd;

    @Override
    protected void beforeSetContent() {
        super.beforeSetContent();
        CenterTitleResId = R.string.register_title;
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_register;
    }

    @Override
    protected AccountPresenter createPresenter() {
        return new AccountPresenter(this, this);
    }

    @Override
    protected void initView() {
        etEmail = (EditText) findViewById(R.id.et_email);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etConfirmPwd = (EditText) findViewById(R.id.et_confirm_pwd);
    }

    @Override
    protected void initData() {
        mPresenter.subscribe();
    }

    public void registerClick(View view) {
        mPresenter.register(etEmail.getText().toString().trim(), etPwd.getText().toString(),
                etConfirmPwd.getText().toString());
    }
}
