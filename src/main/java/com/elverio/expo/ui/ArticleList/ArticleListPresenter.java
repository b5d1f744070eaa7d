/*
 * Loads a category's articles page by page and binds them to the list. subscribe starts at page 1,
 * and the scroll listener added in the constructor requests the next page when the list comes to
 * rest with its last item visible. Each request runs on the io scheduler and returns on the main
 * thread, through ArticleListConsumer to displayArticleList or through ErrorConsumer to
 * loaddError. The articleList field holds the merged pages backing the adapter, and isLoadMore
 * decides whether a response replaces or extends it.
 */
package com.elverio.expo.ui.ArticleList;

import android.content.Context;
import android.support.annotation.NonNull;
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
import com.elverio.expo.ui.adapter.ArticleListAdpater;
import com.elverio.expo.ui.adapter.FooterViewHolder;
import com.google.common.base.Preconditions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ArticleListPresenter implements ArticleListContact.Presenter {
    @NonNull
    private final ArticleListContact.View mView;
    /**
     * Pages loaded so far, also the adapter's backing data; null until the first non-empty
     * response.
     */
    private ArticleList articleList;
    private ExpoApi expoApi = ApiFactory.getExpoApiSingleton();
    private RecyclerView recyclerView;
    private ArticleListAdpater adpater;
    private LinearLayoutManager layoutManager;
    private int lastVisibleItem;
    /**
     * True while a following page is wanted; subscribe resets it so the next response replaces the
     * list.
     */
    private boolean isLoadMore = false;
    private Context mContext;
    private long articleClassifyId;
    private ImageView ivNone;
    private TextView tvNone;
    /**
     * The list request last made; disposed once it has delivered.
     */
    private Disposable subscription;

    /**
     * Reads the view's widgets immediately, so the fragment must have created them first; the
     * category id is fixed for this presenter's life.
     */
    public ArticleListPresenter(@NonNull ArticleListContact.View view, Context context) {
        mView = Preconditions.checkNotNull(view);
        recyclerView = mView.getContentView();
        scrollRecycleView();
        layoutManager = mView.getLayoutManager();
        ivNone = mView.getIvNone();
        tvNone = mView.getTvNone();
        mContext = context;
        articleClassifyId = mView.getClassifyId();
    }

    private void loadArticleList(){
        int pageIndex;
        // Example: on page 2 of 5 the request is for page 3; on page 5 of 5 the footer shows the
        // end state and nothing is sent.
        if(isLoadMore&&articleList!=null){
            if(articleList.getCurrentPageIndex() == articleList.getTotalPageCount()){
                //无更多数据加载,跳出
                adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_END);
                return;
            }else {
                pageIndex = articleList.getCurrentPageIndex()+1;
            }
        }else {
            pageIndex = 1;
        }
        mView.setDataRefresh(true);
        // A new load cancels a request still running, so that page never lands on the new list.
        if(subscription != null){
            subscription.dispose();
        }
        // Runs the request on the io scheduler and delivers it on the main thread, where the
        // consumers update views.
        subscription = expoApi.getArticleList(articleClassifyId,pageIndex,240,180)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ArticleListConsumer(this),new ErrorConsumer(this));
    }

    private void displayArticleList(ArticleList articleList) {
        mView.setDataRefresh(false);
        // A result with no items shows the empty-state views and clears any list already shown,
        // even when it answers a load-more request.
        if(articleList.getTotalItemCount() == 0){
            ivNone.setVisibility(View.VISIBLE);
            tvNone.setVisibility(View.VISIBLE);
            // nothing was shown yet when the first load comes back empty
            if(this.articleList != null){
                this.articleList.getList().clear();
                adpater.notifyDataSetChanged();
            }
            return;
        }else {
            ivNone.setVisibility(View.GONE);
            tvNone.setVisibility(View.GONE);
        }
        // Appends a following page and copies its paging counters, so the next loadArticleList
        // asks for the page after it.
        if(isLoadMore){//加载更多
            this.articleList.getList().addAll(articleList.getList());
            this.articleList.setCurrentPageIndex(articleList.getCurrentPageIndex());
            this.articleList.setTotalPageCount(articleList.getTotalPageCount());
        }else {
            // A first page replaces the data and gets a new adapter.
            this.articleList = articleList;
            adpater = new ArticleListAdpater(mContext,articleList);
            recyclerView.setAdapter(adpater);
        }
        adpater.notifyDataSetChanged();
    }

    /**
     * Stops the indicator and shows a generic message; paging state is left as it was, so a later
     * scroll or refresh can retry.
     */
    private void loaddError(Throwable throwable) {
        throwable.printStackTrace();
        Log.e("Retrofit load error", String.valueOf(throwable.getMessage()));
        mView.setDataRefresh(false);
        mView.showErrorMsg(R.string.data_loading_error);
    }

    private void scrollRecycleView() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Until a list has been shown, any scroll state change starts a fresh first-page
                // load.
                if(adpater == null){
                    subscribe();
                    return;
                }
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // A single item counts as STATUS_LOAD_NONE and no next page is requested.
                    if(layoutManager.getItemCount()==1){
                        adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_NONE);
                        return;
                    }
                    // When the last item is visible at rest the next page is fetched, unless a
                    // request is still running; STATUS_LOAD_PULL_TO and STATUS_LOAD_MORE are set in
                    // that order just before.
                    if(lastVisibleItem+1 == layoutManager.getItemCount()
                            && (subscription == null || subscription.isDisposed())){
                        adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_PULL_TO);
                        isLoadMore = true;
                        adpater.updateLoadStatus(FooterViewHolder.STATUS_LOAD_MORE);
                        loadArticleList();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    @Override
    public void subscribe() {
        isLoadMore = false;
        loadArticleList();
    }

    @Override
    public void unsubscribe() {
        // Disposing drops a response that has not yet arrived, so no callback reaches the view
        // afterwards.
        if(subscription != null){
            subscription.dispose();
        }
    }

    /**
     * Entry points for the two consumers, which are separate classes and so cannot reach the
     * private handlers.
     */
    void onArticleListLoaded(ArticleList articleList) throws Exception {
        displayArticleList(articleList);
    }

    void onLoadError(Throwable throwable){
        loaddError(throwable);
    }
}
