/*
 * Loads the user's letters page by page and renders them into the view's RecyclerView. subscribe
 * resets to page 1 and registers a receiver, so an unread-change broadcast reloads the list. The
 * scroll listener sets isLoadMore and calls loadData once the last item is visible. displayData
 * then either installs a new adapter or appends to the held list. internalLetterList, adpater and
 * subscription are shared by these paths, and unsubscribe only removes the receiver.
 */
package com.elverio.expo.ui.MyLetter;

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
import com.elverio.expo.data.bean.InternalLetterList;
import com.elverio.expo.ui.adapter.FooterViewHolder;
import com.elverio.expo.ui.adapter.InternalLetterListAdpater;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MyLetterPresenter implements MyLetterContact.Presenter {
    private Activity activity;
    private MyLetterContact.View view;
    private ImageView ivNone;
    private TextView tvNone;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private InternalLetterListAdpater adpater;
    private BroadcastReceiver broadcastReceiver;
    private ExpoApi expoApi = ApiFactory.getExpoApiSingleton();
    private int lastVisibleItem;
    /**
     * True while the pending request is for a next page; subscribe sets it false and the scroll
     * listener sets it true.
     */
    private boolean isLoadMore = false;
    /**
     * On a full load the adapter is built from this same object; later pages are appended into its
     * list, and its current page index decides which page loadData asks for next.
     */
    private InternalLetterList internalLetterList;
    /**
     * The letters request last made; disposed once it has delivered.
     */
    private Disposable subscription;

    /**
     * The view's widgets are read once here, so the view must have found them before it constructs
     * the presenter.
     */
    public MyLetterPresenter(MyLetterContact.View view, Activity activity) {
        this.view = view;
        this.activity = activity;
        initView();
    }

    /**
     * Runs on the main thread with each page received. Both empty-state widgets are hidden, then
     * shown again only when the server reports zero items in total. A full load swaps in a new
     * adapter. A next page appends its items and copies the page counters: after page 2 of 5
     * arrives, the current index becomes 2, so the next request asks for page 3.
     */
    private void displayData(InternalLetterList letterList) {
        view.setDataRefresh(false);
        tvNone.setVisibility(View.GONE);
        ivNone.setVisibility(View.GONE);
        if (letterList.getTotalItemCount() == 0) {
            ivNone.setVisibility(View.VISIBLE);
            tvNone.setVisibility(View.VISIBLE);
        }

        if (isLoadMore) {
            internalLetterList.getList().addAll(letterList.getList());
            internalLetterList.setCurrentPageIndex(letterList.getCurrentPageIndex());
            internalLetterList.setTotalPageCount(letterList.getTotalPageCount());
        } else {
            internalLetterList = letterList;
            adpater = new InternalLetterListAdpater(activity, letterList);
            recyclerView.setAdapter(adpater);
        }

        adpater.notifyDataSetChanged();
    }

    private void initBroadcast() {
        // The null check keeps repeated subscribe calls from registering a second receiver.
        if (broadcastReceiver != null)
            return;
        //广播过滤器
        IntentFilter filter = new IntentFilter();
        //设置广播接收的动作
        filter.addAction("com.elverio.expo.action.UnReadChange");
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.elverio.expo.action.UnReadChange")) {
                    // A change elsewhere reloads the list from page 1.
                    subscribe();
                }
            }
        };
        // Registered on the activity, so unsubscribe has to unregister it; unsubscribe also clears
        // the field, so a later subscribe can register again.
        activity.registerReceiver(broadcastReceiver, filter);
    }

    private void initView() {
        ivNone = view.getIvNone();
        tvNone = view.getTvNone();
        recyclerView = view.getContentView();
        layoutManager = view.getLayoutManager();
        scrollRecycleView();
    }

    /**
     * Asks for page 1 unless a next page is wanted and a list is already held. In that case it
     * asks for the held page index plus one, for example page 2 after page 1.
     */
    private void loadData() {
        int pageIndex = 1;

        if (isLoadMore && internalLetterList != null) {
            // Already on the last page, e.g. page 3 of 3: show STATUS_LOAD_END on the adapter and
            // send no request.
            if (internalLetterList.getCurrentPageIndex() == internalLetterList.getTotalPageCount()) {
                adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_END);
                return;
            }

            pageIndex = internalLetterList.getCurrentPageIndex() + 1;
        }
        // The refresh indicator stays on until displayData or loaddError turns it off.
        view.setDataRefresh(true);
        // A new load cancels a request still running, so that page never lands on the new list.
        if (subscription != null) {
            subscription.dispose();
        }
        // The request runs on an io thread and delivers on the main thread, because displayData
        // and loaddError both touch views.
        subscription = expoApi.GetMyLetters(pageIndex).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(list -> this.displayData(list), this::loaddError);
    }

    /**
     * Logs the failure, stops the refresh indicator and shows a generic message. The held list and
     * adapter are left as they were, so the items already loaded stay on screen.
     */
    private void loaddError(Throwable throwable) {
        throwable.printStackTrace();
        Log.e("Retrofit load error", String.valueOf(throwable.getMessage()));
        view.setDataRefresh(false);
        view.showErrorMsg(R.string.data_loading_error);
    }

    private void scrollRecycleView() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With no adapter yet, no page has been shown, so any scroll state change triggers
                // a full load instead of paging.
                if (adpater == null) {
                    subscribe();
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { //当停止滚动
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();  //获取最后一个可见的itemPosition
                    // With only one item in the adapter there is nothing to page, so STATUS_LOAD_NONE
                    // is shown.
                    if (layoutManager.getItemCount() == 1) {
                        adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_NONE);
                        return;
                    }
                    // The next page is not asked for while a request is still running.
                    if ((lastVisibleItem + 1) == layoutManager.getItemCount()
                            && (subscription == null || subscription.isDisposed())) {// 判断是否滚动到底部
                        adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_PULL_TO);
                        // The flag is set before loadData, so the request asks for the next page
                        // and displayData appends the result instead of replacing the list.
                        isLoadMore = true;
                        //加载更多功能的代码
                        adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_MORE);
                        loadData();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //dx用来判断横向滑动方向，dy用来判断纵向滑动方向
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    @Override
    public void subscribe() {
        // Always a full load from page 1, and it also makes sure the unread-change receiver is
        // registered.
        isLoadMore = false;
        loadData();
        initBroadcast();
    }

    @Override
    public void unsubscribe() {
        if (broadcastReceiver != null) {
            activity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
}
