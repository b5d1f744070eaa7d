package com.elverio.expo.ui.Account;

import android.content.Intent;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.APIResultBase;
import com.elverio.expo.data.bean.UserApiModel;
import com.elverio.expo.util.PrefUtils;
import com.elverio.expo.util.SharePrefConstant;
import com.elverio.expo.util.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Logs in and registers (both end with the user stored, the login broadcast sent and the screen
 * closed), and resets a forgotten password with the code the server mails.
 */
public class AccountPresenter implements AccountContact.Presenter {
    private final AccountContact.View view;
    private final BaseActivity activity;
    private final ExpoApi expoApi = ApiFactory.getExpoApiSingleton();
    private final CompositeDisposable disposables = new CompositeDisposable();

    public AccountPresenter(AccountContact.View view, BaseActivity activity) {
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {
        disposables.clear();
    }

    @Override
    public void login(String email, String pwd) {
        if (anyEmpty(email, pwd)) {
            return;
        }
        // No push registration id exists in this build, so DeviceToken is left out.
        enter(expoApi.login(email, pwd, null, PrefUtils.getAppId(), SharePrefConstant.RegistPaltForm));
    }

    @Override
    public void register(String email, String pwd, String confirmPwd) {
        if (anyEmpty(email, pwd, confirmPwd)) {
            return;
        }
        if (!pwd.equals(confirmPwd)) {
            view.showErrorMsg(R.string.amp_pwd_mmbyz);
            return;
        }
        enter(expoApi.Register(email, pwd, null, PrefUtils.getAppId(), SharePrefConstant.RegistPaltForm));
    }

    @Override
    public void sendCode(String email) {
        if (anyEmpty(email)) {
            return;
        }
        disposables.add(expoApi.RetrievePassword(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    if (model.Code == APIResultBase.Code_OK) {
                        view.showSuccMsg(R.string.retrieve_code_sent);
                    } else {
                        view.showErrorMsg(model.Msg);
                    }
                }, this::error));
    }

    /**
     * The code is checked first; only a valid one goes on to set the new password.
     */
    @Override
    public void resetPwd(String email, String code, String newPwd, String confirmPwd) {
        if (anyEmpty(email, code, newPwd, confirmPwd)) {
            return;
        }
        if (newPwd.length() < 6 || newPwd.length() > 16) {
            view.showErrorMsg(R.string.amp_new_pwd_mmcd);
            return;
        }
        if (!newPwd.equals(confirmPwd)) {
            view.showErrorMsg(R.string.amp_pwd_mmbyz);
            return;
        }
        disposables.add(expoApi.CheckCode(code, email)
                .flatMap(checked -> checked.Code != APIResultBase.Code_OK
                        ? Observable.just(checked)
                        : expoApi.ResetPwd(code, email, newPwd, confirmPwd))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    if (model.Code != APIResultBase.Code_OK) {
                        view.showErrorMsg(model.Msg);
                        return;
                    }
                    view.showSuccMsg(model.Msg);
                    activity.finish();
                }, this::error));
    }

    private boolean anyEmpty(String... values) {
        for (String value : values) {
            if (StringUtils.isNullOrEmpty(value)) {
                view.showErrorMsg(R.string.account_input_empty);
                return true;
            }
        }
        return false;
    }

    private void enter(Observable<UserApiModel> call) {
        disposables.add(call
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::entered, this::error));
    }

    private void entered(UserApiModel model) {
        if (model.Code != APIResultBase.Code_OK) {
            view.showErrorMsg(model.Msg);
            return;
        }
        PrefUtils.SetUserInfo(model);
        activity.sendBroadcast(new Intent(SharePrefConstant.HomeLogin));
        activity.finish();
    }

    private void error(Throwable e) {
        view.showErrorMsg(R.string.net_error);
    }
}
