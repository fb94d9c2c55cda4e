/*
 * Application subclass that performs one-time process setup. onCreate stores the instance in a
 * static field, then sets dialog theming, the Joda time zone provider, WebView cookies and library
 * debug flags, and creates the database managers, the Facebook SDK and the network singletons. The
 * static helpers reach resources through that stored context, so they work only after onCreate has
 * assigned it. attachBaseContext runs earlier still and installs MultiDex before any of this code
 * runs.
 */
package com.jallafen.android.common.app;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.activeandroid.app.AAApplication;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.util.AALog;
import com.jallafen.android.common.R;
import com.jallafen.android.common.database.ContentManager;
import com.jallafen.android.common.database.ExerciseManager;
import com.jallafen.android.common.database.PlanManager;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.services.UrlDiskCache;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.facebook.FacebookSdk;
import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.dialogs.AlertThemeOptions;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powercookiemonster.FuzzyConfig;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.util.FZConfig;

public class Application extends AAApplication {
    /**
     * Handler() binds to the looper of the thread that constructs the Application, and getHandler
     * exposes it so other code can post work back to that thread.
     */
    private Handler mainThreadHandler = new Handler();
    public static Handler getHandler() {
        return ((Application)getInstance()).mainThreadHandler;
    }

    public static boolean useModifiedSince = true;
    public static boolean sendData = true;

    /**
     * Assigned in onCreate; getInstance, getHandler, getDimension, getColorForResource and
     * getResourceString all read it.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before any setup call below, so code reached from those calls can already use
        // getInstance().
        mContext = this;

        // Dialog Module Global Theme Settings
        DialogModule.setGlobalThemeOptions(new AlertThemeOptions());

        // Set before any DateTimeZone is loaded, because Joda reads this property when it first
        // picks its zone provider.
        System.setProperty("org.joda.time.DateTimeZone.Provider", "com.jallafen.android.common.utils.FastDateTimeZoneProvider");

        // createInstance comes before CookieManager.getInstance() and sync(), since the sync
        // manager must exist before it can sync.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        cookieSyncManager.sync();

        // cookies
        FuzzyCookieMonster.initialize(this);
        // Cookies are scoped to the API host taken from the string resource.
        FuzzyCookieMonster.setDomain(getResources().getString(R.string.api_host_name));

        // Debug output of the bundled libraries and of AALog is switched off for every run.
        FuzzyConfig.DEBUG_ON = false;
        FZConfig.setDebugMode(false);
        Bundler.setsUseConstraints(true);
        AALog.setEnabled(false);

        // setup the GlobalContext
        GlobalContext.initialize(this);

        // Calling getSharedInstance here creates each database manager at startup, in this order,
        // so later callers receive an instance that already exists.
        SingleDBManager.getSharedInstance();
        ContentManager.getSharedInstance();
        ExerciseManager.getSharedInstance();
        PlanManager.getSharedInstance();
        PlanWorkoutManager.getSharedInstance();

        FacebookSdk.sdkInitialize(this);

        // UrlDiskCache receives the context before Api and Resource are created.
        UrlDiskCache.getInstance(this);
        Api.getInstance();
        Resource.getInstance();
    }

    public static Context getInstance() {
        return mContext;
    }


    public static float getDimension(int id) {
        return mContext.getResources().getDimension(id);
    }

    public static int getColorForResource(int resourceValue){
        return mContext.getResources().getColor(resourceValue);
    }

    /**
     * Any Exception or Throwable from the lookup is swallowed, so a bad id yields "" rather than a
     * crash.
     */
    public static String getResourceString(int resourceID) {
        String resString = "";
        try {
            resString = mContext.getString(resourceID);
        } catch (Exception e) {

        } catch (Throwable e) {

        }

        return resString;
    }

    /**
     * Installs MultiDex so classes from secondary dex files can be loaded.
     * @param base
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so MultiDex is installed before any setup code needs classes from
        // secondary dex files.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public Context getContext() {
        return this;
    }

}
