package com.elverio.expo.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elverio.expo.R;
import com.elverio.expo.ui.control.ToastType;
import com.elverio.expo.ui.control.UcTopBar;
import com.elverio.expo.util.ProgressHUD;
import com.elverio.expo.util.ToastUtils;

/**
 * Base of every screen: sets the content view, binds the toolbar, the centre title and
 * pull-to-refresh, then runs initView, createPresenter and initData in that order.
 */
public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity {
    protected P mPresenter;
    protected BaseActivity mActivity;
    protected Toolbar toolbar;
    protected int CenterTitleResId;

    private SwipeRefreshLayout mRefreshLayout;
    private ProgressHUD mProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        beforeSetContent();
        setContentView(provideContentViewId());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        UcTopBar topBar = (UcTopBar) findViewById(R.id.top_bar);
        if (topBar != null) {
            if (CenterTitleResId != 0) {
                topBar.setCenterTitle(CenterTitleResId);
            }
            topBar.setBackVisibility(View.VISIBLE);
            topBar.setBackOnClick(v -> finish());
        }
        if (isSetRefresh()) {
            mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
            mRefreshLayout.setOnRefreshListener(this::requestDataRefresh);
        }

        initView();
        mPresenter = createPresenter();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        if (mPresenter != null) {
            mPresenter.unsubscribe();
        }
    }

    protected void beforeSetContent() {
    }

    protected abstract int provideContentViewId();

    protected abstract P createPresenter();

    protected abstract void initView();

    protected abstract void initData();

    public boolean isSetRefresh() {
        return false;
    }

    public void requestDataRefresh() {
    }

    public void setRefresh(boolean refresh) {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(refresh);
        }
    }

    protected void showViews() {
    }

    protected void hideViews() {
    }

    public void showErrorMsg(int resId) {
        ToastUtils.show(resId, ToastType.Error);
    }

    public void showErrorMsg(String msg) {
        ToastUtils.show(msg, ToastType.Error);
    }

    public void showSuccMsg(int resId) {
        ToastUtils.show(resId, ToastType.Success);
    }

    public void showSuccMsg(String msg) {
        ToastUtils.show(msg, ToastType.Success);
    }

    public void showProgreessDialog() {
        showProgreessDialog("");
    }

    public void showProgreessDialog(String msg) {
        if (mProgressHUD == null) {
            mProgressHUD = new ProgressHUD(this);
        }
        mProgressHUD.show(this, msg, true, true);
    }

    public void dismissProgressDialog() {
        if (mProgressHUD != null && mProgressHUD.isShowing()) {
            mProgressHUD.dismiss();
        }
    }
}
