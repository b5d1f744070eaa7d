/*
 * Fragment that hosts a tab strip over a pager, whose pages come from a category list loaded by
 * DynamicTabPresenter. newInstance stores the tab type in the arguments, and initView binds the
 * layout's views and reads that type back. initData then starts the presenter, which reads the
 * views and the type through the getters and fills the pager.
 */
package com.elverio.expo.ui.DynamicTab;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseFragment;

public class DynamicTabFragment extends BaseFragment<DynamicTabPresenter> implements DynamicTabContact.View {

    public static final String TAB_TYPE = "TABTYPE";
    /**
     * TAB_HOME selects the home category list; the presenter treats any other value, including
     * TAB_ACTIVITY, as the activity list.
     */
    public static final int TAB_HOME = 1;
    public static final int TAB_ACTIVITY = 2;

    private int tabType;

    TabLayout tabLayout;

    ViewPager viewPager;

    @Override
    protected int createViewLayoutId() {
        return R.layout.frag_dynamic_tab;
    }

    @Override
    protected DynamicTabPresenter createPresenter() {
        return new DynamicTabPresenter(this, getContext());
    }

    public static DynamicTabFragment newInstance(int type) {
        DynamicTabFragment fragment = new DynamicTabFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAB_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // Reads the arguments that newInstance sets, so instances must be built through
        // newInstance. A missing key yields 0, which loads the activity list.
        tabType = getArguments().getInt(TAB_TYPE);
    }

    @Override
    public void initData() {
        mPresenter.subscribe();
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        // The child manager is used because the page fragments live inside this fragment rather
        // than directly in the activity.
        return getChildFragmentManager();
    }

    @Override
    public TabLayout getTabLayout() {
        return tabLayout;
    }

    @Override
    public int getTabType() {
        return tabType;
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
