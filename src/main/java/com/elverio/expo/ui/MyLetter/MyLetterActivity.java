/*
 * Shows a paged list of the user's letters. The activity finds the empty-state image, the
 * empty-state text and the RecyclerView, and hands them to MyLetterPresenter, which fetches the
 * pages and fills the list. initData starts the first load through subscribe. A refresh request
 * turns the refresh indicator on and reloads from page 1.
 */
package com.elverio.expo.ui.MyLetter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;

public class MyLetterActivity extends BaseActivity<MyLetterPresenter> implements MyLetterContact.View {
    private ImageView ivNone;
    private TextView tvNone;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    @Override
    protected void beforeSetContent() {
        super.beforeSetContent();
        CenterTitleResId = R.string.msg_title;
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_my_msg;
    }

    @Override
    protected MyLetterPresenter createPresenter() {
        // The presenter's constructor reads the widgets back through the getters below, so
        // initView must already have assigned them; otherwise the presenter keeps nulls.
        return new MyLetterPresenter(this, this);
    }

    @Override
    public RecyclerView getContentView() {
        return recyclerView;
    }

    @Override
    public ImageView getIvNone() {
        return ivNone;
    }

    @Override
    public boolean isSetRefresh() {
        return true;
    }

    @Override
    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    public TextView getTvNone() {
        return tvNone;
    }

    @Override
    protected void initData() {
        mPresenter.subscribe();
    }

    @Override
    protected void initView() {
        ivNone = (ImageView) findViewById(R.id.iv_none);
        tvNone = (TextView) findViewById(R.id.tv_none);
        recyclerView = (RecyclerView) findViewById(R.id.content_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void setDataRefresh(boolean isDataRefresh) {
        setRefresh(isDataRefresh);
    }

    @Override
    public void requestDataRefresh() {
        super.requestDataRefresh();
        setDataRefresh(true);
        // Reloading goes through subscribe, which clears the load-more flag, so the list restarts
        // from the first page instead of appending.
        mPresenter.subscribe();
    }
}
