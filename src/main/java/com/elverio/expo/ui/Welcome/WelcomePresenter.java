/*
 * Welcome presenter whose subscribe and unsubscribe hooks do nothing.
 */
package com.elverio.expo.ui.Welcome;

public class WelcomePresenter implements WelcomeContact.Presenter {

    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {

    }
}
