package com.elverio.expo.ui.Main;

import android.content.Intent;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.ui.control.CustomViewPager;
import com.roughike.bottombar.BottomBar;

/**
 * The root screen after the splash: home, activities and the user centre under a bottom bar.
 */
public class MainActivity extends BaseActivity<MainPresenter> implements MainContact.View {
    private CustomViewPager viewPager;
    private BottomBar bottomBar;

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected MainPresenter createPresenter() {
        return new MainPresenter(this, this);
    }

    @Override
    protected void initView() {
        viewPager = (CustomViewPager) findViewById(R.id.main_pager);
        bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
    }

    @Override
    protected void initData() {
        mPresenter.subscribe();
    }

    @Override
    public BottomBar getBottomBar() {
        return bottomBar;
    }

    @Override
    public CustomViewPager getViewPager() {
        return viewPager;
    }

    /**
     * The user centre starts its pages on this activity, so their results are handed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.getUserCenter().onActivityResult(requestCode, resultCode, data);
    }
}
