package com.elverio.expo.ui.Account;

import android.view.View;
import android.widget.EditText;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;

/**
 * Forgotten password: the server mails a code to the e-mail, and the code sets a new password.
 */
public class RetrievePwdActivity extends BaseActivity<AccountPresenter> implements AccountContact.View {
    private EditText etEmail;
    private EditText etCode;
    private EditText etNewPwd;
    private EditText etConfirmPwd;

    @Override
    protected void beforeSetContent() {
        super.beforeSetContent();
        CenterTitleResId = R.string.retrieve_pwd_title;
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_retrieve_pwd;
    }

    @Override
    protected AccountPresenter createPresenter() {
        return new AccountPresenter(this, this);
    }

    @Override
    protected void initView() {
        etEmail = (EditText) findViewById(R.id.et_email);
        etCode = (EditText) findViewById(R.id.et_code);
        etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        etConfirmPwd = (EditText) findViewById(R.id.et_confirm_pwd);
    }

    @Override
    protected void initData() {
        mPresenter.subscribe();
    }

    public void sendCodeClick(View view) {
        mPresenter.sendCode(etEmail.getText().toString().trim());
    }

    public void resetClick(View view) {
        mPresenter.resetPwd(etEmail.getText().toString().trim(), etCode.getText().toString().trim(),
                etNewPwd.getText().toString(), etConfirmPwd.getText().toString());
    }
}
