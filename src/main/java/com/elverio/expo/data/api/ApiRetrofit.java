/*
 * Builds the OkHttp client and the Retrofit service behind ExpoApi, and holds a lazily built
 * RxCache. Every request goes through one interceptor. It sets Cache-Control by network state,
 * adds the ck_m and ua headers from PrefUtils, and saves any non-empty ck_m the server returns
 * through PrefUtils.setHeaderToken. It then rewrites the response's Cache-Control, again by
 * network state. Retrofit turns bodies into Gson-parsed objects delivered as RxJava 2 Observables.
 */
package com.elverio.expo.data.api;

import android.content.Context;
import android.util.Log;

import com.elverio.expo.MainApplication;
import com.elverio.expo.util.PrefUtils;
import com.elverio.expo.util.StateUtils;
import com.elverio.expo.util.StringUtils;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.zchu.rxcache.RxCache;
import com.zchu.rxcache.diskconverter.GsonDiskConverter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiRetrofit {
    public ExpoApi ExpoService;
    /**
     * Package-private, so code outside this package gets the service only through ApiFactory's
     * shared instance.
     */
    ApiRetrofit()
    {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                try {
                    CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                    // Offline request policy: max-age of 0 with a max-stale of 365 days
                    // (31,536,000 seconds).
                    cacheBuilder.maxAge(0, TimeUnit.SECONDS);
                    cacheBuilder.maxStale(365, TimeUnit.DAYS);
                    CacheControl cacheControl = cacheBuilder.build();
                    Request request = chain.request();
                    // header() replaces any Cache-Control the call declared; 60 * 60 gives
                    // max-age=3600.
                    Request.Builder newRequestBuilder =  request.newBuilder()
                            .header("Cache-Control", "public, max-age=" + 60 * 60);
                    // The offline cache policy replaces that header only when no network is
                    // available; online requests keep the one-hour max-age.
                    if(!StateUtils.isNetworkAvailable(MainApplication.mContext))
                    {
                        newRequestBuilder.cacheControl(cacheControl);
                    }
                    // header() overwrites any earlier value of the same name. Re-setting the
                    // method and body keeps them unchanged in the rebuilt request.
                    request= newRequestBuilder
                            .header("ck_m", com.elverio.expo.util.PrefUtils.getHeaderToken())
                            .header("ua", PrefUtils.getUserAgent())
                            .method(request.method(), request.body())
                            .build();

                    // Registered with addInterceptor, so this runs once per call around the whole
                    // network exchange.
                    Response response = chain.proceed(request);
                    // The server may hand out a refreshed session token
                    String responseToken = response.header("ck_m");
                    if(!StringUtils.isNullOrEmpty(responseToken))
                    {
                        PrefUtils.setHeaderToken(responseToken);
                    }

                    String cacheControlString;
                    // Network state is read again here, so it can differ from the check made
                    // before the request was sent.
                    if (StateUtils.isNetworkAvailable(MainApplication.mContext)) {
                        int maxAge = 0;
                        cacheControlString = "public ," + "max-age=" + maxAge;
                    } else {
                        // 60 * 60 * 24 * 28 = 2,419,200 seconds, which is 28 days.
                        int maxStale = 60 * 60 * 24 * 28;
                        cacheControlString = "public, only-if-cached, max-stale=" + maxStale;
                    }
                    return response.newBuilder().removeHeader("Pragma").header("Cache-Control", cacheControlString).build();
                }
                catch ( Exception ex)
                {
                    // Logged, then handed on, so the caller gets the real failure.
                    Log.e("Network Error",ex.toString());
                    throw ex;
                }
            }
        });
        OkHttpClient mClient = builder.build();

        Retrofit expoRetrofit = new Retrofit.Builder()
                // The expo.api.url setting points the app at another server, such as the stand-in.
                .baseUrl(System.getProperty("expo.api.url", "https://api.fairhall.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(mClient)
                .build();
        // create() returns a proxy that turns each ExpoApi method call into a request sent through
        // mClient.
        ExpoService = expoRetrofit.create(ExpoApi.class);
    }

    /**
     * Built once per process by getRxCache and then reused.
     */
    private static RxCache mRxCache;
    public static RxCache getRxCache(Context context){
        // context is used only on the first call. Later calls return the existing cache and ignore
        // their argument.
        if(mRxCache == null){
            // The cache lives under the app cache dir in data-cache. The limits are 2 * 1024 *
            // 1024 = 2,097,152 bytes in memory and 20 * 1024 * 1024 = 20,971,520 bytes on disk.
            mRxCache = new RxCache.Builder()
                    .appVersion(1)
                    .diskDir(new File(context.getCacheDir().getPath() + File.separator + "data-cache"))
                    .diskConverter(new GsonDiskConverter())
                    .memoryMax(2 * 1024 * 1024)
                    .diskMax(20 * 1024 * 1024)
                    .build();
        }
        return mRxCache;
    }

    /**
     * Returns the proxy built in the constructor, with the interceptor above already in place.
     */
    public ExpoApi getExpoService()
    {
        return ExpoService;
    }
}
