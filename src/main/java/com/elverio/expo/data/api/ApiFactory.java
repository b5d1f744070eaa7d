/*
 * Hands out one shared ExpoApi, built on the first call. The lock on monitor stops concurrent
 * first calls from each building their own client.
 */
package com.elverio.expo.data.api;

public class ApiFactory {


    protected static final Object monitor = new Object();

    static ExpoApi expoApiSingleton = null;

    public static ExpoApi getExpoApiSingleton()
    {
        synchronized (monitor)
        {
            if (expoApiSingleton == null)
            {
                expoApiSingleton = new ApiRetrofit().getExpoService();
            }
            return expoApiSingleton;
        }
    }

}
