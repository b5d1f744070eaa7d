/*
 * Contract for a tabbed screen whose presenter loads categories: the view supplies the fragment
 * manager for the page fragments, the tab strip, the pager and which category list to load.
 */
package com.elverio.expo.ui.DynamicTab;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

public interface DynamicTabContact {
    interface Presenter extends BasePresenter {


    }

    interface View extends BaseView<Presenter>  {

        FragmentManager getSupportFragmentManager();

        TabLayout getTabLayout();

        int getTabType();

        ViewPager getViewPager();
    }
}
