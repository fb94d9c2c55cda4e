package com.jallafen.android.common.utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Bridges cookies between the request client and the WebView's CookieManager for one domain, so
 * a session started on either side is seen by the other. The WebView side keeps them across
 * launches, and the client store is filled from it when the domain is set.
 */
public class FuzzyCookieMonster {

    private static final BasicCookieStore sCookieStore = new BasicCookieStore();
    private static DefaultHttpClient sClient;
    private static String sDomain;

    public static void initialize(Context context) {
        CookieSyncManager.createInstance(context);
    }

    public static void setDomain(String domain) {
        sDomain = domain;
        webviewToAsync();
    }

    /**
     * One shared client that stores its cookies in the bridged store. Its pooled connections
     * serve several request threads at once.
     */
    public static synchronized HttpClient getClient() {
        if (sClient == null) {
            PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
            connectionManager.setDefaultMaxPerRoute(8);
            sClient = new DefaultHttpClient(connectionManager);
            sClient.setCookieStore(sCookieStore);
        }
        return sClient;
    }

    /**
     * Copies the WebView's cookies for the domain into the client store. Requests call the two
     * copies from their own threads, so they take turns.
     */
    public static synchronized void webviewToAsync() {
        if (sDomain == null) return;
        String cookies = CookieManager.getInstance().getCookie(getUrl());
        if (cookies == null) return;
        for (String pair : cookies.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                cookie.setDomain(sDomain);
                cookie.setPath("/");
                sCookieStore.addCookie(cookie);
            }
        }
    }

    /**
     * Copies the client's live cookies into the WebView's CookieManager and writes them out.
     */
    public static synchronized void asyncToWebview() {
        if (sDomain == null) return;
        CookieManager manager = CookieManager.getInstance();
        sCookieStore.clearExpired(new Date());
        for (Cookie cookie : sCookieStore.getCookies()) {
            manager.setCookie(getUrl(), cookie.getName() + "=" + cookie.getValue() + "; path=" + (cookie.getPath() == null ? "/" : cookie.getPath()));
        }
        manager.flush();
    }

    /**
     * Clears both sides, as on logout.
     */
    public static void clearCookies() {
        sCookieStore.clear();
        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookie();
        manager.flush();
    }

    private static String getUrl() {
        return "http://" + sDomain;
    }
}
