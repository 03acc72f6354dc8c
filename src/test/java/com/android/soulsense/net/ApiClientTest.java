/*
 * Points the app's host preference at a MockWebServer and makes one blocking GET through the
 * service built by ApiClient, then inspects the request the server recorded. resetRetrofit runs
 * before each call so that the service is built after the preferences it reads have been set. It
 * runs again after each test so that no later test starts from a client aimed at the shut-down
 * server.
 */
package com.android.soulsense.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.soulsense.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        ApiClient.resetRetrofit();
    }

    private RecordedRequest call(Context context) throws Exception {
        // One canned response is queued per call, and takeRequest returns the request that
        // consumed it.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"message\":\"ok\"}"));
        ApiClient.resetRetrofit();
        HttpResult result = ApiClient.getRetrofit(context).create(ApiService.class).getEmpty("api/ts").toBlocking().first();
        assertEquals("0", result.getcCode());
        return server.takeRequest();
    }

    @Test
    public void hostSettingChoosesTheServerAndOnlyAnUnexpiredTokenIsSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.setHost(server.url("/").toString());
        prefs.setWxAccessToken("token-1");
        // Expiry is stored in epoch seconds: now plus 3600 keeps the token valid for an hour.
        prefs.setWxExpiresIn(System.currentTimeMillis() / 1000L + 3600);

        RecordedRequest request = call(context);
        assertEquals("Bearer token-1", request.getHeader("Authorization"));
        assertTrue(request.getPath(), request.getPath().startsWith("/api/ts?mac="));
        assertTrue(request.getPath(), request.getPath().contains("&platform=android&"));

        // Now minus 1 makes the token already expired. Then the request carries neither the
        // Authorization header nor any query string.
        prefs.setWxExpiresIn(System.currentTimeMillis() / 1000L - 1);
        request = call(context);
        assertNull(request.getHeader("Authorization"));
        assertEquals("/api/ts", request.getPath());
    }
}
