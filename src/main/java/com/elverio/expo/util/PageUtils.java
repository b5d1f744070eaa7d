/*
 * Starts activities from a given Activity. Every shortcut routes to the four-argument goToPage,
 * which stores the optional Bundle under the BUNDLE extra key and finishes the caller when asked.
 * Of the login, main and register shortcuts, only goRegister closes the current screen.
 */
package com.elverio.expo.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elverio.expo.ui.Account.LoginActivity;
import com.elverio.expo.ui.Account.RegisterActivity;
import com.elverio.expo.ui.Main.MainActivity;

public class PageUtils {

    /**
     * Receivers read the bundle back under this key; the extra is written even when the bundle is
     * null.
     */
    public static final String BUNDLE = "bundle";

    public static void goLogin(Activity from) {
        goToPage(from, LoginActivity.class, null, false);
    }

    public static void goMain(Activity from) {
        goToPage(from, MainActivity.class, null, false);
    }

    public static void goRegister(Activity from) {
        goToPage(from, RegisterActivity.class, null, true);
    }

    public static void goToPage(Activity from, Class<?> goTo) {
        goToPage(from, goTo, null, false);
    }

    public static void goToPage(Activity from, Class<?> goTo, Bundle bundle, Boolean isFinish) {
        Intent intent = new Intent(from, goTo);
        intent.putExtra(BUNDLE, bundle);
        from.startActivity(intent);
        // isFinish is a boxed Boolean, so a null value throws NullPointerException here. finish
        // runs only after the start request has been made.
        if (isFinish)
            from.finish();
    }

    public static void goToPage(Activity from, Class<?> goTo, Boolean isFinish) {
        goToPage(from, goTo, null, isFinish);
    }

}
