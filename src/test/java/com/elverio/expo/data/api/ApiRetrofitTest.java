/*
 * Checks that a call to an address with nothing listening fails with an IOException rather than
 * some other error.
 */
package com.elverio.expo.data.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiRetrofitTest {

    @Test
    public void aServerThatCannotBeReachedFailsTheCallWithItsNetworkError() throws Exception {
        int port;
        // Port 0 gets a free loopback port; closing the socket right away leaves nothing accepting
        // connections on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String setting = System.getProperty("expo.api.url");
        System.setProperty("expo.api.url", "http://127.0.0.1:" + port + "/");
        ExpoApi api;
        // The old setting is put back before the call is made, so the test relies on the service
        // reading the address when it is built.
        try {
            api = new ApiRetrofit().getExpoService();
        } finally {
            if (setting == null) {
                System.clearProperty("expo.api.url");
            } else {
                System.setProperty("expo.api.url", setting);
            }
        }

        Throwable error = api.GetVersionInfo().test().errors().get(0);
        assertTrue(String.valueOf(error), error instanceof IOException);
    }
}
