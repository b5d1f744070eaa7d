/*
 * Loads the stored email and name into the screen's fields and saves an edited name through
 * ExpoApi. save checks the trimmed name, sends the request on an IO thread and handles the reply
 * on the main thread. On success it stores the name, sets the success result, sends a name-change
 * broadcast and closes the activity. Requests are held in a composite that unsubscribe clears.
 */
package com.elverio.expo.ui.ModifyInfo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;

import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.APIResultBase;
import com.elverio.expo.util.PrefUtils;
import com.elverio.expo.util.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ModifyInfoPresenter implements ModifyInfoContact.Presenter {
    private Activity activity;
    private ModifyInfoContact.View view;
    private ExpoApi expoApi = ApiFactory.getExpoApiSingleton();

    //视图中控件缓存
    private EditText etEmail;
    private EditText etUname;

    //用户输入，进行网络交互的数据缓存
    private String realName;
    /**
     * The save request, disposed when the screen goes.
     */
    private CompositeDisposable mSubscriptions = new CompositeDisposable();

    public ModifyInfoPresenter(ModifyInfoContact.View view,Activity activity){
        this.view = view;
        this.activity = activity;
        etEmail = this.view.getEtEmail();
        etUname = this.view.getEtUname();
    }

    private void error (Throwable e){
        // The failure is shown and the screen stays open for another try.
        Log.e("loadVersion error",String.valueOf(e.getMessage()));
        view.showErrorMsg(R.string.operate_fail);
    }

    private void saveCallback(APIResultBase result) {
        // Any other code shows the server's message and leaves the screen open for another try.
        if(result.Code == APIResultBase.Code_OK){
            // Stores the name that was sent, not the field, which may have been edited while the
            // request ran.
            PrefUtils.setRealName(realName);
            activity.setResult(ModifyInfoActivity.ResultCode_Succ);
            view.showSuccMsg(R.string.common_save_succ);

            //修改用户名后，发送广播通知
            Intent intent = new Intent("com.elverio.expo.action.userrealname");
            activity.sendBroadcast(intent);

            activity.finish();
        }else{
            view.showErrorMsg(result.Msg);
        }
    }

    @Override
    public void save() {
        // Trimming means a name of only spaces counts as empty and is rejected below.
        realName = etUname.getText().toString().trim();

        if(StringUtils.isNullOrEmpty(realName)){
            view.showErrorMsg(R.string.modify_info_uname_hint);
            return;
        }

        // Each tap adds another request; none is cancelled here, so a quick double tap can send
        // two.
        mSubscriptions.add(expoApi.UserInfoEdit(realName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::saveCallback,this::error));
    }

    @Override
    public void subscribe() {
        etEmail.setText(PrefUtils.getUserEmail());
        etUname.setText(PrefUtils.getRealName());
    }

    @Override
    public void unsubscribe() {
        // clear disposes pending requests so neither callback runs after the screen goes, yet the
        // composite stays usable for later saves.
        mSubscriptions.clear();
    }
}
