/*
 * Hosts the article list for one category. newInstance stores the category id in the arguments,
 * and initView reads it back and sets up the RecyclerView and empty-state widgets. The presenter
 * from createPresenter reads those widgets when it is built. initData and requestDataRefresh both
 * start a fresh first-page load through the presenter's subscribe, and the presenter then calls
 * back through the View getters and setDataRefresh.
 */
package com.elverio.expo.ui.ArticleList;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseFragment;

public class ArticleListFragment extends BaseFragment<ArticleListContact.Presenter>
                                        implements ArticleListContact.View {
    public static final String CLASSIFY_KEY = "ClassifyId";

    private long classifyId;

    RecyclerView content_list;

    private LinearLayoutManager mLayoutManager;
    private ImageView ivNone;
    private TextView tvNone;

    public ArticleListFragment() {

    }

    /**
     * Use this instead of the bare constructor, so that the category id travels in the argument
     * bundle that initView reads.
     */
    public static ArticleListFragment newInstance(long classifyId){
        ArticleListFragment fragment = new ArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(CLASSIFY_KEY,classifyId);

        fragment.setArguments(bundle);
        return fragment;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected ArticleListContact.Presenter createPresenter() {
        // The presenter constructor reads the list, layout manager and empty-state views at once,
        // so initView must have run before this is called.
        return new ArticleListPresenter(this,getContext());
    }

    @Override
    protected int createViewLayoutId() {
        return R.layout.frag_article_list;
    }

    @Override
    protected void hideViews() {
        super.hideViews();
        content_list.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initData() {
        mPresenter.subscribe();
    }

    @Override
    protected void initView(View view) {
        content_list = view.findViewById(R.id.content_list);
        // Falls back to category 0 when the argument key is absent.
        classifyId = getArguments().getLong(CLASSIFY_KEY,0);
        mLayoutManager = new LinearLayoutManager(getContext());
        content_list.setLayoutManager(mLayoutManager);
        ivNone = view.findViewById(R.id.iv_none);
        tvNone = view.findViewById(R.id.tv_none);
    }

    @Override
    public boolean isSetRefresh() {
        return true;
    }

    @Override
    public void requestDataRefresh() {
        super.requestDataRefresh();
        // Shows the indicator before subscribe, which also resets paging so the reload starts
        // again at page 1.
        setDataRefresh(true);
        mPresenter.subscribe();
    }

    @Override
    public long getClassifyId() {
        return classifyId;
    }

    @Override
    public RecyclerView getContentView() {
        return content_list;
    }

    @Override
    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    @Override
    public ImageView getIvNone() {
        return ivNone;
    }

    @Override
    public TextView getTvNone() {
        return tvNone;
    }

    @Override
    public void setDataRefresh(boolean refresh) {
        // The presenter passes true when a request starts and false when a result or error
        // arrives.
        setRefresh(refresh);
    }

    @Override
    protected void showViews() {
        super.showViews();
        content_list.setVisibility(View.VISIBLE);
    }
}
