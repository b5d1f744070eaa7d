/*
 * Loads the category list for a tab screen and shows each category as a pager page with a matching
 * tab. subscribe starts the request on an IO thread. On the main thread the result becomes a pager
 * adapter bound to the tab layout, while errors go through ErrorConsumer to onLoadError. Pending
 * requests are held in a CompositeDisposable that unsubscribe clears.
 */
package com.elverio.expo.ui.DynamicTab;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.ArticleClassifyList;
import com.elverio.expo.ui.adapter.ArticleListPagerAdpater;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class DynamicTabPresenter implements DynamicTabContact.Presenter {

    @NonNull
    private final DynamicTabContact.View mView;

    @NonNull
    private final ViewPager viewPager;

    @NonNull
    private final TabLayout tabLayout;

    private int tabType;

    @NonNull
    private CompositeDisposable mSubscriptions;

    private ExpoApi expoApi;

    private Context context;

    private ArticleListPagerAdpater adpater;

    public DynamicTabPresenter(@NonNull DynamicTabContact.View mView, Context context) {
        this.expoApi = ApiFactory.getExpoApiSingleton();
        this.mView = mView;
        this.context = context;

        // These are captured once, so the view must bind its widgets and read its tab type before
        // the presenter is built; later changes on the view are not seen here.
        tabLayout = this.mView.getTabLayout();
        viewPager = this.mView.getViewPager();
        tabType = this.mView.getTabType();

        mSubscriptions = new CompositeDisposable();
    }

    private void displayClassify(ArticleClassifyList result) {
        adpater = new ArticleListPagerAdpater(mView.getSupportFragmentManager(), result);
        viewPager.setAdapter(adpater);
        // Runs after setAdapter so the tabs are built from the new adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void loadClassifyList() {
        // TAB_HOME fetches the home list; every other type, including 0 when unset, fetches the
        // activity list.
        Disposable subscription = (tabType == DynamicTabFragment.TAB_HOME
                        ? expoApi.GetHomeClassifyList()
                        : expoApi.GetActivityClassifyList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> displayClassify(result),
                        new ErrorConsumer(this)
                );
        mSubscriptions.add(subscription);
    }



    private void loaddError(Throwable e) {
        e.printStackTrace();
        Log.e("Retrofit load error", String.valueOf(e.getMessage()));
        // The user sees a generic loading message, and the details only go to the log.
        mView.showErrorMsg(R.string.data_loading_error);
    }

    @Override
    public void subscribe() {
        loadClassifyList();
    }

    @Override
    public void unsubscribe() {
        // clear disposes pending requests so a late result does not reach a released view, yet it
        // keeps the container usable for a later subscribe.
        mSubscriptions.clear();
    }

    void onLoadError(Throwable throwable) {
        loaddError(throwable);
    }
}
