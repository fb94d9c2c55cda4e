/*
 * Stores JSON API responses on disk, keyed by HTTP method and URL. Callers pass either a
 * "METHOD:url" key, a request helper that AppRequest turns into such a key, or a bare URL treated
 * as GET; every path ends in urlHash, which rebuilds the URL with a regenerated query string and
 * uses the hex SHA-1 of method and URL as the file name. One SimpleDiskCache, opened by the
 * Context-taking getInstance, backs everything, and every read or write failure is logged and
 * becomes null or a no-op.
 */
package com.jallafen.android.common.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;

import cz.fhucho.android.util.SimpleDiskCache;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Map;

public class UrlDiskCache {

    private static final Integer CACHE_VERSION = 20401;
    private static final String TAG = "UrlDiskCache";
    private static UrlDiskCache instance;
    /**
     * Null if opening failed; each method's catch block then logs the resulting
     * NullPointerException instead of throwing it.
     */
    private SimpleDiskCache cache;

    /**
     * Only this form creates the instance; the Context passed on later calls is ignored.
     */
    public static synchronized UrlDiskCache getInstance(Context ctx) {
        if (instance == null) {
            instance = new UrlDiskCache(ctx);
            Log.i(TAG, "UrlDiskCache");
        }
        return instance;
    }

    /**
     * Returns null until the Context form has run once, so Resource and other callers of this form
     * depend on that earlier call.
     */
    public static synchronized UrlDiskCache getInstance() {

        return instance;
    }

    private UrlDiskCache(Context ctx) {

        File cacheLocation = ctx.getFilesDir();
        File apiLocation = new File(cacheLocation, "api");
        try {
            // Kept in an "api" folder under the app's files directory, capped at 1<<29 =
            // 536,870,912 bytes.
            this.cache = SimpleDiskCache.open(apiLocation, CACHE_VERSION, 1<<29);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "");
            Log.e(TAG, Log.getStackTraceString(ex) + "");
        }
    }

    public boolean contains(String key) {

        boolean present = false;

        if (key != null) {
            String[] lines = key.split(":", 2);
            String method = lines[0];
            String url = lines[1];
            String fileName = urlHash(method, url);
            if (fileName != null) {
                try {
                    present = cache.contains(fileName);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() + "");
                    Log.e(TAG, Log.getStackTraceString(ex) + "");
                }
            }
        }

        return present;
    }

    /**
     * Returns null when the helper yields no key, nothing is cached, or the stored text does not
     * parse as a JSON array.
     */
    public JSONArray getArray(RequestHelper helper, String endpoint, Object... params) {

        JSONArray list = null;

        // compute the helper url
        String key = AppRequest.getFullHelperUrl(helper, endpoint, params);
        if (key != null) {
            String[] lines = key.split(":", 2);
            String method = lines[0];
            String location = lines[1];
            String fileName = urlHash(method, location);
            if (fileName != null) {
                try {

                    SimpleDiskCache.StringEntry dataString = cache.getString(fileName);
                    if (dataString != null) {
                        list = JSON.parseArray(dataString.getString());
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() + "");
                    Log.e(TAG, Log.getStackTraceString(ex) + "");
                }
            }
        }

        return list;
    }

    public JSONObject getObject(RequestHelper helper, String endpoint, Object... params) {

        JSONObject obj = null;

        // compute the helper url
        String key = AppRequest.getFullHelperUrl(helper, endpoint, params);
        if (key != null) {
            String[] lines = key.split(":", 2);
            String method = lines[0];
            String location = lines[1];
            String fileName = urlHash(method, location);
            if (fileName != null) {
                try {

                    SimpleDiskCache.StringEntry dataString = cache.getString(fileName);
                    if (dataString != null) {
                        obj = JSON.parseObject(dataString.getString());
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() + "");
                    Log.e(TAG, Log.getStackTraceString(ex) + "");
                }
            }
        }

        return obj;
    }

    /**
     * Parses whatever was stored and casts it to JSON; a stored array comes back as a JSONArray
     * and an object as a JSONObject.
     */
    public JSON getJson(String key) {

        JSON json = null;

        if (key != null) {
            String[] lines = key.split(":", 2);
            String method = lines[0];
            String location = lines[1];
            String fileName = urlHash(method, location);
            if (fileName != null) {
                try {

                    SimpleDiskCache.StringEntry dataString = cache.getString(fileName);
                    if (dataString != null) {
                        json = (JSON) JSON.parse(dataString.getString());
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() + "");
                    Log.e(TAG, Log.getStackTraceString(ex) + "");
                }
            }
        }

        return json;
    }

    /**
     * Overwrites any earlier entry for the same method and URL.
     */
    public void putArray(JSONArray data, RequestHelper helper, String endpoint, Object... params) {

        // compute the helper url
        String key = AppRequest.getFullHelperUrl(helper, endpoint, params);
        if (key != null) {
            String[] lines = key.split(":", 2);
            String method = lines[0];
            String location = lines[1];
            String fileName = urlHash(method, location);
            if (fileName != null) {
                try {

                    cache.put(fileName, data.toString());

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() + "");
                    Log.e(TAG, Log.getStackTraceString(ex) + "");
                }
            }
        }
    }

    public void putObject(JSONObject data, RequestHelper helper, String endpoint, Object... params) {

        // compute the helper url
        String key = AppRequest.getFullHelperUrl(helper, endpoint, params);
        if (key != null) {
            String[] lines = key.split(":", 2);
            String method = lines[0];
            String location = lines[1];
            String fileName = urlHash(method, location);
            if (fileName != null) {
                try {

                    cache.put(fileName, data.toString());

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() + "");
                    Log.e(TAG, Log.getStackTraceString(ex) + "");
                }
            }
        }
    }

    public void putJson(String key, JSON data) {

        if (key != null) {
            String[] lines = key.split(":", 2);
            String method = lines[0];
            String location = lines[1];
            String fileName = urlHash(method, location);
            if (fileName != null) {
                try {

                    cache.put(fileName, data.toString());

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() + "");
                    Log.e(TAG, Log.getStackTraceString(ex) + "");
                }
            }
        }
    }

    /**
     * Always filed under GET, matching contains("GET:" + url) and getJson("GET:" + url).
     */
    public void putString(String url, String data) {

        String method = "GET";
        String fileName = urlHash(method, url);
        if (fileName != null) {
            try {

                cache.put(fileName, data);

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() + "");
                Log.e(TAG, Log.getStackTraceString(ex) + "");
            }
        }
    }


    /**
     * Removes every entry; Resource.reset does not call this, so progress markers and cached data
     * are cleared separately.
     */
    public void reset() {

        try {
            cache.clear();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "");
            Log.e(TAG, Log.getStackTraceString(ex) + "");
        }
    }

    /**
     * The query is rebuilt from the parsed parameter map, so two URLs share a file whenever their
     * parameters render to the same query string; the fragment is dropped. Returns null on any
     * failure, and callers then treat it as a miss or skip the write.
     */
    private String urlHash(String method, String location) {

        String hash = null;
        try {

            // reconstruct location with a normalized query string
            Uri locationUri = Uri.parse(location);
            Map<String, Object> params = QueryString.params(location);
            String queryString = QueryString.createQueryString(params);
            URI uri = new URI(locationUri.getScheme(), locationUri.getAuthority(), locationUri.getPath(), queryString, null);

            // compute the sha1 hash
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            byte[] buffer = (method + ":" + uri.toString()).getBytes("UTF-8");
            md.update(buffer);
            byte[] digest = md.digest();
            hash = bin2hex(digest);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "");
            Log.e(TAG, Log.getStackTraceString(ex) + "");
        }

        return hash;
    }

    private String bin2hex(byte[] data) {
        // BigInteger with signum 1 reads the digest as unsigned, and a zero-padded width of twice
        // the byte count keeps leading zero bytes, so a 20-byte SHA-1 digest always gives 40 hex
        // characters.
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

}
