/*
 * Defines the contract between the user-center screen and its presenter. The view hands its
 * widgets and the refresh flag to the presenter, which binds and fills them directly. The
 * presenter handles profile, logout and unread-count actions.
 */
package com.elverio.expo.ui.UserCenter;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.expo.base.BasePresenter;
import com.elverio.expo.base.BaseView;

public interface UserCenterContact {
    interface View extends BaseView<Presenter> {
        void setDataRefresh(boolean refresh);

        ImageView getIvHeadImg();

        TextView getTvRealName();

        TextView getTvEmail();

        /**
         * Returns the label that opens profile editing; the presenter shows it only for a
         * logged-in user.
         */
        TextView getTvEidt();

        TextView getTvMsg();

        ImageButton getIbPhoto();

        RelativeLayout getRlModifyPwd();

        RelativeLayout getRlLogout();

        RelativeLayout getRlVersion();

        TextView getTvVersion();

        RelativeLayout getRlCollect();

        RelativeLayout getRlMsg();
    }

    interface Presenter extends BasePresenter {
        void logout();

        void setHeadImg(String headImgUrl);

        void setRealName(String realname);

        void updateUnRead();
    }
}
