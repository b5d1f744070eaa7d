package com.elverio.expo.ui.Main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.APIResultBase;
import com.elverio.expo.data.bean.ApiResultIntModel;
import com.elverio.expo.data.bean.VersionNumberModel;
import com.elverio.expo.ui.DynamicTab.DynamicTabFragment;
import com.elverio.expo.ui.UserCenter.UserCenterFragment;
import com.elverio.expo.ui.dialog.FirstOpenDialog;
import com.elverio.expo.ui.dialog.VersionDialog;
import com.elverio.expo.util.PackageUtils;
import com.elverio.expo.util.PermissionUtils;
import com.elverio.expo.util.PrefUtils;
import com.elverio.expo.util.SharePrefConstant;
import com.elverio.expo.util.StringUtils;
import com.elverio.expo.util.download.DownLoadProgress;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Sets up the tabs, shows the first-open and update dialogs, keeps the unread count and handles
 * the account broadcasts (login, logout, head image, name, unread change) for the user centre.
 */
public class MainPresenter implements MainContact.Presenter {
    private static final String TAG = "MainPresenter";

    private final MainContact.View view;
    private final BaseActivity activity;
    private final ExpoApi expoApi = ApiFactory.getExpoApiSingleton();
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final Fragment[] pages = {
            DynamicTabFragment.newInstance(DynamicTabFragment.TAB_HOME),
            DynamicTabFragment.newInstance(DynamicTabFragment.TAB_ACTIVITY),
            new UserCenterFragment()};
    private final int[] tabIds = {R.id.tab_home, R.id.tab_activity, R.id.tab_user};

    private FirstOpenDialog firstOpenDialog;
    private VersionDialog versionDialog;
    private VersionNumberModel versionModel;
    private BroadcastReceiver receiver;

    public MainPresenter(MainContact.View view, BaseActivity activity) {
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void subscribe() {
        view.getViewPager().setOffscreenPageLimit(pages.length - 1);
        view.getViewPager().setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            // After a recreation the pager shows the fragments the FragmentManager restored.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                pages[position] = (Fragment) super.instantiateItem(container, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        view.getBottomBar().setItems(R.xml.bottombar_tabs);
        view.getBottomBar().setOnTabSelectListener(new TabSelectListener(this));

        if (PrefUtils.isFirstOpenApp()) {
            firstOpenDialog = new FirstOpenDialog(activity);
            firstOpenDialog.setOnDismissListener(new DialogDismissListener(this));
            firstOpenDialog.show();
        }

        registerReceiver();

        if (PrefUtils.isLogin()) {
            disposables.add(expoApi.GetUnReadLetterCount()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new UnReadCountConsumer(this), new UnReadCountErrorConsumer(this)));
        }
        disposables.add(expoApi.GetVersionInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VersionConsumer(this), new VersionErrorConsumer(this)));
    }

    @Override
    public void unsubscribe() {
        disposables.clear();
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public UserCenterFragment getUserCenter() {
        return (UserCenterFragment) pages[2];
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (SharePrefConstant.HomeLogout.equals(action)) {
                    disposables.add(expoApi.logout()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new LogoutResultConsumer(MainPresenter.this), new LogoutErrorConsumer(MainPresenter.this)));
                } else if (SharePrefConstant.HomeLogin.equals(action)) {
                    getUserCenter().requestDataRefresh();
                    disposables.add(expoApi.GetUnReadLetterCount()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new UnReadCountConsumer(MainPresenter.this), new UnReadCountErrorConsumer(MainPresenter.this)));
                } else if (SharePrefConstant.UserHeadImg.equals(action)) {
                    getUserCenter().setHeadImg();
                } else if (SharePrefConstant.UserRealName.equals(action)) {
                    getUserCenter().setRealName();
                } else if (SharePrefConstant.UnReadChange.equals(action)) {
                    getUserCenter().updateUnRead();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(SharePrefConstant.HomeLogout);
        filter.addAction(SharePrefConstant.HomeLogin);
        filter.addAction(SharePrefConstant.UserHeadImg);
        filter.addAction(SharePrefConstant.UserRealName);
        filter.addAction(SharePrefConstant.UnReadChange);
        activity.registerReceiver(receiver, filter);
    }

    void selectTab(int tabId) {
        for (int i = 0; i < tabIds.length; i++) {
            if (tabIds[i] == tabId) {
                view.getViewPager().setCurrentItem(i, false);
            }
        }
    }

    void onDialogDismiss(DialogInterface dialog) {
        if (dialog == firstOpenDialog) {
            PrefUtils.setIsFirstOpenApp(false);
        }
    }

    /**
     * The update dialog's button: downloads and installs the new version once storage may be
     * written.
     */
    void onUpdateClick(View v) {
        versionDialog.dismiss();
        startDownload();
    }

    private void startDownload() {
        if (PermissionUtils.storagePermissions(activity)) {
            new DownLoadProgress(activity).showProgress(versionModel.getDownUrl(), versionModel.getApkName());
        }
    }

    void handleUnReadCount(ApiResultIntModel model) {
        if (model.Code != APIResultBase.Code_OK) {
            return;
        }
        PrefUtils.setUnReadCount(model.Data);
        // Before its first layout the user centre has no view yet; it reads the count when shown.
        if (getUserCenter().getView() != null) {
            getUserCenter().updateUnRead();
        }
    }

    void handleUnReadCountError(Throwable e) {
        Log.e(TAG, "unread count", e);
    }

    /**
     * A newer version offers the update dialog; a forced update starts the download at once.
     */
    void handleVersion(VersionNumberModel model) {
        int versionCode = PackageUtils.getAppVersionCode(activity);
        if (model.getVersionNum() == 0 || model.getVersionNum() <= versionCode) {
            return;
        }
        versionModel = model;
        if (model.isIsForcedUpdate()) {
            startDownload();
            return;
        }
        versionDialog = new VersionDialog(activity);
        versionDialog.setVersionNumberModel(model);
        versionDialog.setUpdateLsn(new UpdateClickListener(this));
        versionDialog.show();
    }

    void handleVersionError(Throwable e) {
        Log.e(TAG, "version", e);
    }

    /**
     * After the server's logout the user and the session token are cleared here too.
     */
    void handleLogout(APIResultBase model) {
        PrefUtils.clearUserInfo();
        PrefUtils.cleanHeaderValue();
        getUserCenter().requestDataRefresh();
        if (!StringUtils.isNullOrEmpty(model.Msg)) {
            view.showSuccMsg(model.Msg);
        }
    }

    void handleLogoutError(Throwable e) {
        view.showErrorMsg(R.string.net_error);
    }
}
