package com.elverio.expo;

import android.app.Application;
import android.content.Context;

/**
 * The application: hands out itself and its context to code that has no other context, such as
 * PrefUtils, ToastUtils and ApiRetrofit's interceptor.
 */
public class MainApplication extends Application {
    public static Context mContext;
    private static MainApplication mInstance;

    public static MainApplication instance() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before anything can touch PrefUtils or ToastUtils, which copy instance() once.
        mInstance = this;
        mContext = this;
    }
}
