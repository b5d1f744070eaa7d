/*
 * Loads the user's collected articles page by page into a RecyclerView and keeps them current.
 * subscribe resets to page 1, starts the load and registers a receiver that reloads on a
 * collect-change broadcast. Scrolling to the last row and stopping sets isLoadMore and requests
 * the next page. Each reply either replaces the list and adapter or, when loading more, appends to
 * the held ArticleList and updates its page counters. A new load disposes the last request, and
 * unsubscribe removes the receiver.
 */
package com.elverio.expo.ui.MyCollect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.ArticleList;
import com.elverio.expo.ui.adapter.FooterViewHolder;
import com.elverio.expo.ui.adapter.ArticleListAdpater;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MyCollectPresenter implements MyCollectContact.Presenter {
    private MyCollectContact.View view;
    private Activity activity;
    private ExpoApi expoApi = ApiFactory.getExpoApiSingleton();

    //视图中控件缓存
    private RecyclerView recyclerView;
    private TextView tvNone;
    private ImageView ivNone;
    private LinearLayoutManager layoutManager;
    private ArticleListAdpater adpater;

    //列表加载状态
    private int lastVisibleItem;
    /**
     * Tells displayArticleList whether to append or replace; subscribe resets it to false, the
     * scroll listener sets it to true.
     */
    private boolean isLoadMore=false;

    /**
     * Holds every page loaded so far; its current page index and total page count decide whether
     * another page exists.
     */
    private ArticleList articleList;
    /**
     * The list request last made; disposed once it has delivered.
     */
    private Disposable subscription;

    private BroadcastReceiver broadcastReceiver;

    public MyCollectPresenter(MyCollectContact.View view, Activity activity){
        this.view = view;
        this.activity = activity;

        initView();
    }

    private void displayArticleList(ArticleList result){
        view.setDataRefresh(false);

        /** 无数据隐藏 */
        tvNone.setVisibility(View.GONE);
        ivNone.setVisibility(View.GONE);
        // Both widgets are hidden first and shown again only when the reply's total item count is
        // 0.
        if(result.getTotalItemCount() == 0){
            ivNone.setVisibility(View.VISIBLE);
            tvNone.setVisibility(View.VISIBLE);
        }

        // 向数据源中加数据
        if(isLoadMore){
            // Appending relies on the earlier ArticleList from a first replace; the adapter was
            // built on that same object, so notifyDataSetChanged shows the new rows.
            articleList.getList().addAll(result.getList());
            articleList.setCurrentPageIndex(result.getCurrentPageIndex());
            articleList.setTotalPageCount(result.getTotalPageCount());
        }else{
            this.articleList = result;
            adpater = new ArticleListAdpater(activity,result);
            recyclerView.setAdapter(adpater);
        }
        adpater.notifyDataSetChanged();
    }

    private void initBroadcast(){
        // Keeps repeated subscribe calls from registering a second receiver; unsubscribe nulls the
        // field so a later subscribe registers again.
        if(broadcastReceiver != null){
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elverio.expo.action.collectchange");

        broadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.elverio.expo.action.collectchange")) {
                    // A change elsewhere reloads the list from page 1.
                    subscribe();
                }
            }
        };
        activity.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void initView() {
        ivNone = view.getIvNone();
        tvNone = view.getTvNone();
        recyclerView = view.getContentView();
        layoutManager = view.getLayoutManager();
        scrollRecycleView();
    }

    private void loadCollectLst(){
        int pageIndex = 1;
        if(isLoadMore && articleList != null){
            //如果已加载完所有的
            if(articleList.getCurrentPageIndex() == articleList.getTotalPageCount()){
                adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_END);
                return;
            }
            // Example: loading more at page 2 of 3 requests page 3; at page 3 of 3 the footer
            // shows the end state and no request is sent.
            pageIndex = articleList.getCurrentPageIndex() + 1;
        }

        view.setDataRefresh(true);
        // A new load cancels a request still running, so that page never lands on the new list.
        if(subscription != null){
            subscription.dispose();
        }
        subscription = expoApi.GetCollectList(pageIndex, 240,180)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::displayArticleList, this::loaddError);
    }

    /**
     * The list keeps what it had and isLoadMore is left as it was, so only the indicator and
     * message change.
     */
    private void loaddError(Throwable e){
        e.printStackTrace();
        Log.e("Retrofit load error", String.valueOf(e.getMessage()));
        view.setDataRefresh(false);
        view.showErrorMsg(R.string.data_loading_error);
    }

    /***
     * 滚动事件响应处理
     */
    private void scrollRecycleView(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Until a first reply has built the adapter, any scroll state change starts a full
                // reload instead of paging.
                if(adpater == null){
                    subscribe();
                    return;
                }

                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 获取最后一个可见的item position
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // With a single item the footer is set to STATUS_LOAD_NONE and no page is
                    // requested.
                    if(layoutManager.getItemCount() == 1){
                        adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_NONE);
                    }else{
                        // Reaching the last position, e.g. index 9 of 10 items, starts loading the
                        // next page, unless a request is still running.
                        if (lastVisibleItem + 1 == layoutManager.getItemCount()
                                && (subscription == null || subscription.isDisposed())) {
                            adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_PULL_TO);
                            isLoadMore = true;
                            adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_MORE);

                            loadCollectLst();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Kept current while scrolling, though the idle handler reads the position afresh
                // before deciding.
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    @Override
    public void subscribe() {
        isLoadMore = false;
        loadCollectLst();
        initBroadcast();
    }

    @Override
    public void unsubscribe() {
        // The guard stops a second unsubscribe from unregistering a receiver that is already gone,
        // which Android rejects with an exception.
        if(broadcastReceiver != null){
            activity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
}
