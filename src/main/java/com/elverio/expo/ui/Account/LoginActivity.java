package com.elverio.expo.ui.Account;

import android.view.View;
import android.widget.EditText;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.util.PageUtils;

/**
 * Log in with e-mail and password; links to Register and to the forgotten-password screen.
 */
public class LoginActivity extends BaseActivity<AccountPresenter> implements AccountContact.View {
    private EditText etEmail;
    private EditText etPwd;

    @Override
    protected void beforeSetContent() {
        super.beforeSetContent();
        CenterTitleResId = R.string.login_title;
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_login;
    }

    @Override
    protected AccountPresenter createPresenter() {
        return new AccountPresenter(this, this);
    }

    @Override
    protected void initView() {
        etEmail = (EditText) findViewById(R.id.et_email);
        etPwd = (EditText) findViewById(R.id.et_pwd);
    }

    @Override
    protected void initData() {
        mPresenter.subscribe();
    }

    public void loginClick(View view) {
        mPresenter.login(etEmail.getText().toString().trim(), etPwd.getText().toString());
    }

    public void registerClick(View view) {
        PageUtils.goRegister(this);
    }

    public void forgetPwdClick(View view) {
        PageUtils.goToPage(this, RetrievePwdActivity.class);
    }
}
