package com.elverio.expo.base;

/**
 * What every screen shows for its presenter: error and success messages.
 */
public interface BaseView<T> {
    void showErrorMsg(int resId);

    void showErrorMsg(String msg);

    void showSuccMsg(int resId);

    void showSuccMsg(String msg);
}
