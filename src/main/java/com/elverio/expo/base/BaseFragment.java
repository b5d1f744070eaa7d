package com.elverio.expo.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elverio.expo.R;

/**
 * Base of the fragments: inflates createViewLayoutId, then runs initView, createPresenter,
 * pull-to-refresh set-up and initData in that order; messages go through the host BaseActivity.
 */
public abstract class BaseFragment<P extends BasePresenter> extends Fragment {
    protected P mPresenter;
    protected BaseActivity mActivity;

    private SwipeRefreshLayout mRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mActivity = (BaseActivity) getActivity();
        View rootView = inflater.inflate(createViewLayoutId(), container, false);
        initView(rootView);
        mPresenter = createPresenter();
        if (isSetRefresh()) {
            mRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
            mRefreshLayout.setOnRefreshListener(this::requestDataRefresh);
        }
        initData();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            mPresenter.unsubscribe();
        }
    }

    protected abstract int createViewLayoutId();

    protected abstract P createPresenter();

    protected void initView(View rootView) {
    }

    public abstract void initData();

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
        mActivity.showErrorMsg(resId);
    }

    public void showErrorMsg(String msg) {
        mActivity.showErrorMsg(msg);
    }

    public void showSuccMsg(int resId) {
        mActivity.showSuccMsg(resId);
    }

    public void showSuccMsg(String msg) {
        mActivity.showSuccMsg(msg);
    }
}
