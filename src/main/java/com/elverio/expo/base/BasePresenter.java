package com.elverio.expo.base;

/**
 * A screen's presenter: subscribe loads its data, unsubscribe releases what it holds.
 */
public interface BasePresenter {
    void subscribe();

    void unsubscribe();
}
