/*
 * Validates the three password fields and sends the change to the server, with a progress dialog
 * shown during the call. modifyPwd reads and checks the fields in order and stops at the first
 * failure with its own message. Success and error both close the dialog, and only a Code_OK reply
 * finishes the activity.
 */
package com.elverio.expo.ui.UserCenter;

import android.text.TextUtils;
import android.widget.EditText;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.APIResultBase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ModifyPwdPresenter implements ModifyPwdContact.Presenter {
    private BaseActivity mActivity;
    private ModifyPwdContact.View view;
    private EditText mEtOldPwd;
    private EditText mEtPwd;
    private EditText mEtConfirmPwd;
    private String mOldPwd;
    private String mPwd;
    private String mConfirmPwd;
    private ExpoApi expoApi = ApiFactory.getExpoApiSingleton();

    /**
     * The fields are cached here, so the view must have created them before building the
     * presenter.
     */
    public ModifyPwdPresenter(ModifyPwdContact.View view, BaseActivity activity) {
        super();
        this.view = view;
        this.mActivity = activity;
        mEtOldPwd = view.getEtOldPwd();
        mEtPwd = view.getEtPwd();
        mEtConfirmPwd = view.getEtConfirmPwd();
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {

    }

    private void error(Throwable throwable) {
        mActivity.dismissProgressDialog();
        view.showErrorMsg(R.string.operate_fail);
    }

    private void success(APIResultBase apiResultBase) {
        mActivity.dismissProgressDialog();
        // A null reply closes the dialog without any message and leaves the screen open.
        if (apiResultBase == null)
            return;
        if (apiResultBase.Code != APIResultBase.Code_OK) {
            view.showErrorMsg(apiResultBase.Msg);
            return;
        }
        view.showSuccMsg(apiResultBase.Msg);
        mActivity.finish();
    }

    @Override
    public void modifyPwd() {
        // Values are trimmed, so input of only spaces counts as empty, and leading or trailing
        // spaces are not part of what is sent.
        mOldPwd = mEtOldPwd.getText().toString().trim();
        mPwd = mEtPwd.getText().toString().trim();
        mConfirmPwd = mEtConfirmPwd.getText().toString().trim();

        if (TextUtils.isEmpty(mOldPwd)) {
            view.showErrorMsg(R.string.amp_cur_pwd_tip);
            return;
        }

        if (TextUtils.isEmpty(mPwd)) {
            view.showErrorMsg(R.string.amp_new_pwd_tip);
            return;
        }

        // Length is counted after trimming: "abc12" has 5 characters and is rejected, while any
        // value of 6 to 16 characters passes.
        if (mPwd.length() < 6 || mPwd.length() > 16) {
            view.showErrorMsg(R.string.amp_new_pwd_mmcd);
            return;
        }

        if (TextUtils.isEmpty(mConfirmPwd)) {
            view.showErrorMsg(R.string.amp_confirm_pwd_tip);
            return;
        }

        if (!mPwd.equals(mConfirmPwd)) {
            view.showErrorMsg(R.string.amp_pwd_mmbyz);
            return;
        }

        mActivity.showProgreessDialog();
        // All three values are sent, including the confirmation, which by this point equals the
        // new password.
        expoApi.ModifyPwd(mOldPwd, mPwd, mConfirmPwd).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> this.success(result), this::error);
    }
}
