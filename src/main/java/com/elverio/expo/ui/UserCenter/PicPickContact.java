/*
 * Pairs the picture picker with its presenter, which checks storage before a capture and uploads
 * the cropped file.
 */
package com.elverio.expo.ui.UserCenter;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

public interface PicPickContact {
    interface Presenter extends BasePresenter {
        boolean checkSDCard();

        void upload(String path);
    }

    interface View extends BaseView<Presenter> {

    }
}
