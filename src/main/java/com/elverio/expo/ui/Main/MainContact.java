package com.elverio.expo.ui.Main;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;
import com.elverio.expo.ui.UserCenter.UserCenterFragment;
import com.elverio.expo.ui.control.CustomViewPager;
import com.roughike.bottombar.BottomBar;

/**
 * The main screen: three tabs (home, activities, user centre) under a bottom bar.
 */
public interface MainContact {

    interface View extends BaseView<Presenter> {
        BottomBar getBottomBar();

        CustomViewPager getViewPager();
    }

    interface Presenter extends BasePresenter {
        UserCenterFragment getUserCenter();
    }
}
