/*
 * Shows a web page from the "Url" argument in a WebView and steers its navigation. On setup, a
 * page under the web base URL may get the cached user's auth token appended, but only while a
 * shared-preference flag is unset. Link clicks take one of several paths. A RunKeeper callback
 * starts a two-step exchange on background threads: code to access token, then token to user ID,
 * both handed to the settings fragment when it exists. Links under the site's base URL are passed
 * to ParseUrlUtils, and diet-plan PDF links are downloaded and offered to a share chooser. Pause
 * and resume move cookies between the WebView and FuzzyCookieMonster, and the back key walks
 * WebView history until the RunKeeper flow sets gotAuthToken.
 */
package com.jallafen.android.common.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.pdf.PDFHttpDownloader;
import com.jallafen.android.common.providers.PDFProvider;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.utils.ParseUrlUtils;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebFragment extends AppFragment {

	/**
	 * Injected by the power inflater; onDestroy sets it to null, so later lifecycle calls must
	 * check it.
	 */
	@PIView private WebView webView;
    @PIArg(argName = "Url") private String url;
    @PIArg(argName = "RunKeeper") private boolean isRunKeeper = false;
    @PIArg private boolean isFitness = false;
    /**
     * Set only by authorizeUser's background thread once the user ID request succeeds; after that,
     * onBackPressed stops using WebView history.
     */
    private boolean gotAuthToken = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class runs; the
        // @PIArg fields are read later in setupWebView.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_web;
    }

    /**
     * Receives the inflated WebView and depends on url, isRunKeeper and isFitness already holding
     * their argument values, because it may append to url before loading it.
     */
    @PIMethod
    private void setupWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);

        // createInstance has to run before sync is called, and cookies are accepted so session
        // cookies survive between page loads.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieSyncManager.sync();

        /*
         * If accessing the web (if it isn't RunKeeper)
         * Add auth token to request so user is authenticated without having to login via WebView
         */
        if (!isRunKeeper && url.startsWith(RequestHelper.WEB_BASE_URL)
            && !StaticPrefs.getBool(getString(R.string.pref_first_webview), false)) {
            // With a logged-in user and isFitness false, a url "X" becomes "X?auth_token=T". If
            // the user is logged out or isFitness is true, url stays unchanged but the flag below
            // is still set, so the token is never added on any later load.
            String authArgs = null;
            if (UserInfoCache.isLoggedIn() && !isFitness) {
                authArgs = "?auth_token=" + UserInfoCache.getSharedInstance().getData().getAuth_token();
            }

            if (authArgs != null) {
                url += authArgs;
            }

            // Only add auth on the first load of WebFragment
            StaticPrefs.putBoolean(getString(R.string.pref_first_webview), true);
        }

        // The client is installed before loadUrl so the first navigation and its redirects already
        // pass through shouldOverrideUrlLoading; the loading indicator turned on here is turned
        // off in onPageFinished.
        webView.setWebViewClient(new AppWebViewClient());
        setShowLoad(true);
        webView.loadUrl(url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused first, then its cookies are copied out through FuzzyCookieMonster;
        // onResume copies them back in the reverse direction.
        webView.onPause();
        FuzzyCookieMonster.webviewToAsync();
    }

    @Override
    public void onResume() {
        webView.onResume();
        getMainActivity().hideBottomBar();
        FuzzyCookieMonster.asyncToWebview();

        super.onResume();

        // Each resume pushes a "screenView" event with screenName "WebFragment" to the Tag Manager
        // data layer.
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "WebFragment"));
    }

    @Override
    public void onDestroy() {
        // The null check and reset keep a second onDestroy from calling destroy on a WebView that
        // is already gone.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        boolean backed = false;

        // Returns true only when it stepped back in WebView history. Once gotAuthToken is set, it
        // returns false so the caller handles the back press.
        if (!gotAuthToken && webView.canGoBack()) {
            webView.goBack();
            backed = true;
        }

        return backed;
    }

    /**
     * Non-static, so it reads isRunKeeper and calls the fragment's getString, setShowLoad and
     * getMainActivity directly.
     */
    private class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override = false;

            // Only in RunKeeper mode: the "code" query parameter of the callback URL is exchanged
            // for a token, and returning true keeps the WebView from loading the callback page.
            if (isRunKeeper && url.startsWith(getString(R.string.RUNKEEPER_CALLBACK_URL))) {
                // Successfully authorized RunKeeper
                String authCode = Uri.parse(url).getQueryParameter("code");
                getAccessToken(authCode);
                override = true;
            } else {
                // The URL is handed to ParseUrlUtils, but override then takes the base
                // WebViewClient result, which is false, so the WebView still loads the page as
                // well.
                if (url.startsWith(getString(R.string.web_base_url))) {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    ParseUrlUtils.goToFragmentFromUrl(url, mainActivity.getDrawerLayoutModule(), null);
                } else if (url.startsWith(getString(R.string.url_diet_plans_pdf))) {
                    override = true;
                    String fileName = url.replace(Application.getResourceString(R.string.url_diet_plans_pdf), "");
                    // For a URL "<pdf prefix>123.pdf?v=2", removing the prefix leaves
                    // "123.pdf?v=2", and keeping the part before "?" gives "diet-plan-123.pdf".
                    fileName = "diet-plan-" + fileName.split("\\?")[0];

                    new PDFHttpDownloader().DownloadPdf(getMainActivity(), url, fileName, new PDFHttpDownloader.PDFListener() {
                        @Override
                        public void onStartDownloading() {
                            setShowLoad(true);
                        }

                        @Override
                        public void onPDFReceived(String fileName) {
                            setShowLoad(false);
                            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getMainActivity());
                            builder.setType("application/pdf");
                            builder.setText(getString(R.string.pick_pdf_application));
                            builder.setStream(PDFProvider.getURI(fileName));
                            builder.startChooser();
                        }

                        @Override
                        public void onErrorReceived(Throwable exception) {
                            setShowLoad(false);
                            if (exception != null) {
                                Toast.makeText(getMainActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Returns true right away so the WebView does not navigate to the PDF URL; the
                    // listener below handles the loading indicator and the share chooser.
                    return override;
                }

                override = super.shouldOverrideUrlLoading(view, url);
            }

            return override;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page load, so it also clears the indicator set in
            // setupWebView.
            setShowLoad(false);
            view.invalidate();
        }
    }

    private void getAccessToken(String authCode) {
        String accessTokenUrl = "https://runkeeper.com/apps/token?" +
                "grant_type=authorization_code" +
                "&code=%s" +
                "&client_id=%s" +
                "&client_secret=%s" +
                "&redirect_uri=%s";

        // The %s slots are filled in order: code, client ID, client secret, redirect URI. If the
        // callback had no "code" parameter, String.format writes the text "null".
        final String finalUrl = String.format(accessTokenUrl,
                authCode,
                getString(R.string.RUNKEEPER_CLIENT_ID),
                getString(R.string.RUNKEEPER_CLIENT_SECRET),
                getString(R.string.RUNKEEPER_CALLBACK_URL));

        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setShowLoad(true);

                    HttpClient httpClient = new DefaultHttpClient();
                    // A POST request carrying all parameters in the query string; the response
                    // body is read as text and parsed as JSON with fastjson.
                    HttpPost httpGet = new HttpPost(finalUrl);
                    HttpResponse response = httpClient.execute(httpGet);
                    String stringResult = EntityUtils.toString(response.getEntity());
                    JSONObject resultObject = JSON.parseObject(stringResult);
                    final String accessToken = resultObject.getString("access_token");
                    if (accessToken == null) {
                        throw new IllegalStateException("No access_token in response");
                    }

                    // The settings fragment is looked up by tag; if it is not in the fragment
                    // manager, the token is not stored, but authorizeUser still runs.
                    SettingsFragment settingsFrag = (SettingsFragment)getFragmentManager().findFragmentByTag(getString(R.string.tag_settings));
                    if (settingsFrag != null) {
                        settingsFrag.setRKAccessToken(accessToken);
                    }

                    authorizeUser(accessToken);

                } catch (Exception e) {
                    // Any failure here, including a missing "access_token" or an unparsable body,
                    // is logged and an error dialog is shown. authorizeUser is not called.
                    FZLog.e("WebFragment", e.getMessage());

                    showRunKeeperError();
                }
            }
        });
        networkThread.start();
    }

    /**
     * Posts the RunKeeper error dialog, unless the fragment has been detached.
     */
    private void showRunKeeperError() {
        // Failures from both background threads end up here, and the dialog work is posted through
        // handler instead of being run on the network thread.
        if (getMainActivity() != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setShowLoad(false);
                    getMainActivity().getDialogModule().makeDialog(
                            getString(R.string.alert_runkeeper_error),
                            getString(R.string.alert_generic_error_title),
                            null
                    );
                }
            });
        }
    }

    /**
     * Runs on its own thread, started from getAccessToken's thread once a token is found.
     */
    private void authorizeUser(final String accessToken) {
        Thread authorize = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(Application.getResourceString(R.string.url_runkeeper_user));
                    // Sends RunKeeper's user media type as Accept and the token as a Bearer
                    // Authorization header, then reads "userID" from the JSON reply.
                    httpGet.addHeader("Accept", "application/vnd.com.runkeeper.user+json");
                    httpGet.addHeader("Authorization", "Bearer " + accessToken);
                    HttpResponse response = httpClient.execute(httpGet);
                    final String stringResult = EntityUtils.toString(response.getEntity());
                    JSONObject resultObject = JSON.parseObject(stringResult);
                    Integer userId = resultObject.getInteger("userID");

                    SettingsFragment settingsFrag = (SettingsFragment)getFragmentManager().findFragmentByTag(getString(R.string.tag_settings));
                    if (settingsFrag != null) {
                        settingsFrag.setRKId(userId);
                    }

                    // Set before the back press is posted so that, when this fragment's
                    // onBackPressed runs, it skips WebView history.
                    gotAuthToken = true;

                    if (getMainActivity() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setShowLoad(false);
                                // Goes back through the activity to leave this screen after a
                                // successful authorization; the post is skipped if the fragment
                                // has no activity.
                                getMainActivity().onBackPressed();
                            }
                        });
                    }
                } catch (Exception e) {
                    FZLog.e("WebFragment", e.getMessage());

                    showRunKeeperError();
                }
            }
        });
        authorize.start();
    }
}
