/*
 * Hosts the paged list of collected articles with pull-to-refresh, handing all loading to
 * MyCollectPresenter. The activity builds the list with a vertical LinearLayoutManager and exposes
 * it, the empty-state image and text, and the refresh indicator. The presenter drives these
 * widgets. A refresh gesture shows the indicator and calls subscribe, which reloads from page 1.
 */
package com.elverio.expo.ui.MyCollect;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;

public class MyCollectActivity extends BaseActivity<MyCollectPresenter> implements MyCollectContact.View {
    private RecyclerView recyclerView;
    private TextView tvNone;
    private ImageView ivNone;
    private LinearLayoutManager layoutManager;

    @Override
    protected void beforeSetContent(){
        super.beforeSetContent();
        CenterTitleResId = R.string.my_collect_title;
    }

    @Override
    protected MyCollectPresenter createPresenter() {
        // The presenter caches the list, layout manager and empty-state widgets in its
        // constructor, so initView must have run before this.
        return new MyCollectPresenter(this,this);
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
        ivNone = (ImageView)findViewById(R.id.iv_none);
        tvNone = (TextView)findViewById(R.id.tv_none);

        recyclerView = (RecyclerView)findViewById(R.id.content_list);
        layoutManager = new LinearLayoutManager(this);
        // The presenter reads this same manager to find the last visible row when deciding to load
        // the next page.
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_my_collect;
    }

    @Override
    public boolean isSetRefresh(){
        return true;
    }

    @Override
    public void requestDataRefresh(){
        super.requestDataRefresh();
        // The indicator is switched on here; the presenter switches it off when the list arrives
        // or the load fails.
        setDataRefresh(true);
        mPresenter.subscribe();
    }

    @Override
    public void setDataRefresh(boolean refresh){
        setRefresh(refresh);
    }
}
