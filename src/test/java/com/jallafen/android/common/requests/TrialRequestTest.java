package com.jallafen.android.common.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.interfaces.ObjectReceiver;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialRequestTest {

    private HttpServer server;
    private int status;
    private String answer;
    private String received;
    private final String path = URI.create(RequestHelper.API_BASE_URL).getPath() + "/users/start_trial";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("API-TOKEN");
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The app's requests go to R.string.api_base_url; the shared client sends them to this
        // server instead, as to a proxy.
        FuzzyCookieMonster.getClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost("127.0.0.1", server.getAddress().getPort()));
        JSONObject user = JSONObject.parseObject("{\"id\":0,\"email\":\"new@example.com\",\"auth_token\":\"tok1\"}");
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(user));
    }

    @After
    public void stopServer() {
        FuzzyCookieMonster.getClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        UserInfoCache.getSharedInstance().setData(null);
        server.stop(0);
    }

    private Boolean startTrial() throws InterruptedException {
        final Boolean[] result = new Boolean[1];
        TrialRequest.startUserOnTrial(new ObjectReceiver<Boolean>() {
            @Override
            public void onObjectReceived(Boolean started) {
                result[0] = started;
            }
        });
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    /** The receiver hears the server's answer: false when it refuses the trial, true when it grants it. */
    @Test
    public void reportsWhatTheServerAnswered() throws Exception {
        status = 403;
        answer = "{\"success\":false,\"message\":\"Trial already used\"}";
        assertFalse(startTrial());
        assertEquals("POST tok1", received);
        assertFalse(UserInfoCache.isPremium());

        status = 200;
        answer = "{\"success\":true}";
        assertTrue(startTrial());
    }
}
