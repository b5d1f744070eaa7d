/*
 * Empty View and Presenter contracts for the welcome screen, adding nothing to their bases.
 */
package com.elverio.expo.ui.Welcome;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

public interface WelcomeContact {

    interface View extends BaseView<Presenter> {

    }

    interface Presenter extends BasePresenter{

    }

}
