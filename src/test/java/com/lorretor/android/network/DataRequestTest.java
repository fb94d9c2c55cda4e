/*
 * Runs a request class against a real HTTP server on a free loopback port. The server echoes each
 * request's method, raw query, Content-Type and body as JSON, or answers 401 when no API-TOKEN
 * header came. Each test builds a request with request(), passes it to run(), which stores what
 * the callback gets in the shared result array, and then checks that array.
 */
package com.lorretor.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.HttpClientStack;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.volley.VolleyExecutor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRequestTest {

    private HttpServer server;
    private String base;
    /**
     * Slots: 0 response, 1 throwable, 2 error text, 3 the looper the callback ran on. run() stops
     * waiting only once slot 3 is non-null, so a callback on a thread with no looper would make it
     * wait out its whole limit.
     */
    private final Object[] result = new Object[4];

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes what arrived; without a token it refuses with 401 and a JSON message.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            // The raw query keeps any percent-encoding, so the first test can compare it to
            // initial=1 exactly.
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            echo.put("body", body.toString("UTF-8"));
            // Only the presence of the header counts; its value is never checked.
            boolean allowed = exchange.getRequestHeaders().containsKey("API-TOKEN");
            byte[] answer = (allowed ? echo.toJSONString() : "{\"message\":\"Invalid token\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(allowed ? 200 : 401, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private DataRequest request(String url) {
        // Every request goes through Volley on an Apache HttpClient stack, sends a JSON content
        // type and gets a fastjson preprocessor; the first test casts the response data to a
        // fastjson JSONObject.
        DataRequest request = new DataRequest(new VolleyExecutor(new HttpClientStack(new DefaultHttpClient())));
        request.setUrl(url);
        request.setContentType("application/json; charset=utf-8");
        request.addPreprocessor(new FastJSONPreprocessor<Object>());
        return request;
    }

    private void run(DataRequest request) throws InterruptedException {
        request.execute(new RequestCallback() {
            @Override
            public void done(RequestResponse response, Throwable throwable, String error) {
                result[0] = response;
                result[1] = throwable;
                result[2] = error;
                result[3] = Looper.myLooper();
            }
        });
        // Waits up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round
        // so anything posted to it runs. If the callback never fires, the loop just ends and the
        // assertions fail on the empty slots.
        for (int i = 0; i < 1000 && result[3] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void answerReachesCallbackOnMainThread() throws Exception {
        // The method travels as a POST: prefix on the URL, and the echoed method must read POST.
        DataRequest request = request("POST:" + base + "/users/sign_in");
        request.addHeader("API-TOKEN", "t1");
        // These params are expected in the query string as initial=1, while withBody supplies the
        // request body.
        request.addParams(Collections.singletonMap("initial", "1"));
        request.withBody("{\"email\":\"a@b.c\"}");
        run(request);

        assertSame(Looper.getMainLooper(), result[3]);
        assertNull(result[1]);
        JSONObject echo = (JSONObject) ((RequestResponse) result[0]).getData();
        assertEquals("POST", echo.getString("method"));
        assertEquals("initial=1", echo.getString("query"));
        assertEquals("{\"email\":\"a@b.c\"}", echo.getString("body"));
        assertEquals("application/json; charset=utf-8", echo.getString("type"));
    }

    @Test
    public void refusalGivesAuthErrorWithServerBody() throws Exception {
        // No API-TOKEN header is sent, so the server answers 401. The test expects no response, an
        // AuthFailureError, and the server's raw JSON body as the error text.
        run(request(base + "/users/settings"));

        assertNull(result[0]);
        assertTrue(result[1] instanceof AuthFailureError);
        assertEquals("{\"message\":\"Invalid token\"}", result[2]);
    }
}
