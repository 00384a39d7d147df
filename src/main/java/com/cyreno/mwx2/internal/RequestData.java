/*
 * Collects device, network and app facts for request builders. getInstance makes one instance per
 * process from the application context. Its constructor starts a thread that looks up the
 * advertiser info and then releases a latch, even when the lookup throws. Readers on background
 * threads wait on that latch for up to five seconds; on the main thread, or after the wait runs
 * out, they get empty defaults. setUserAgent is static and works without an instance, and until it
 * has run, getUserAgent falls back to the http.agent system property.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Device and app facts for ad requests. The advertiser id is looked up once, off the calling
 * thread, since the lookup blocks; the request builders read it from background threads, where
 * they wait for it a short while.
 */
public class RequestData {

    private static RequestData instance;
    private static String userAgent;

    private final Context context;
    /**
     * Released once when the lookup ends, whether it worked or not, so no reader waits longer than
     * the lookup takes.
     */
    private final CountDownLatch advertiserReady = new CountDownLatch(1);
    /**
     * volatile, so a value written on the lookup thread is seen by readers on other threads.
     */
    private volatile AdvertiserInfo advertiserInfo;

    private RequestData(Context context) {
        this.context = context.getApplicationContext();
        new Thread(() -> {
            try {
                advertiserInfo = AdvertisingInfoUtil.getAdvertiserInfo(this.context);
            } finally {
                // Placed in finally so that waiters are released even if getAdvertiserInfo throws;
                // advertiserInfo then stays null.
                advertiserReady.countDown();
            }
        }).start();
    }

    /**
     * synchronized, so two first calls cannot make two instances and start two lookups; the
     * context passed to any later call is ignored.
     */
    public static synchronized RequestData getInstance(Context context) {
        if (instance == null) {
            instance = new RequestData(context);
        }
        return instance;
    }

    /**
     * Keeps the web view user agent, which trackers and requests send.
     */
    public static void setUserAgent(Context context) {
        // If getDefaultUserAgent throws anything, errors included, the http.agent property is kept
        // instead.
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable t) {
            userAgent = System.getProperty("http.agent");
        }
    }

    public String getUserAgent() {
        return userAgent != null ? userAgent : System.getProperty("http.agent");
    }

    public Context getContext() {
        return context;
    }

    private AdvertiserInfo getAdvertiserInfo() {
        // Waits only off the main thread, so the UI thread is never blocked; there a lookup that
        // has not finished reads as null. The await returns as soon as the latch is released, and
        // a timeout just leaves the value null.
        if (advertiserInfo == null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                advertiserReady.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the caller's thread still sees it; the result
                // may then be null.
                Thread.currentThread().interrupt();
            }
        }
        return advertiserInfo;
    }

    public String getUserIdentifier() {
        AdvertiserInfo info = getAdvertiserInfo();
        // Returns "" rather than null when no info arrived in time.
        return info != null ? info.getId() : "";
    }

    public boolean isDoNotTrack() {
        AdvertiserInfo info = getAdvertiserInfo();
        // Without info, ad tracking is reported as not limited.
        return info != null && info.isLimitAdTracking();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed package lookup gives "" rather than an exception.
            return "";
        }
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceProduct() {
        return Build.PRODUCT;
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * MCC followed by MNC, or null without a network operator.
     */
    public String getNetworkOperator() {
        try {
            String operator = getTelephonyManager().getNetworkOperator();
            // An empty operator becomes null. If the telephony service is missing, the call
            // throws, which is caught and also gives null.
            return operator == null || operator.isEmpty() ? null : operator;
        } catch (Throwable t) {
            return null;
        }
    }

    public String getNetworkOperatorName() {
        try {
            return getTelephonyManager().getNetworkOperatorName();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The country the app was told of, else the mobile network's.
     */
    public String getIsoCountryCode() {
        // A non-empty countryISOCode in MWXSettings takes precedence; an empty or null one falls
        // through to the network's country.
        if (MWXSettings.countryISOCode != null && !MWXSettings.countryISOCode.isEmpty()) {
            return MWXSettings.countryISOCode;
        }
        try {
            return getTelephonyManager().getNetworkCountryIso();
        } catch (Throwable t) {
            return null;
        }
    }

    public NetworkType getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            // Only the active network's type counts: other types, no active network, or a failed
            // lookup all give UNKNOWN.
            if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }
            if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            }
        } catch (Throwable t) {
            // no network state permission
        }
        return NetworkType.UNKNOWN;
    }

    private DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public float getDensity() {
        return getDisplayMetrics().density;
    }

    /**
     * "p" portrait, "l" landscape, "u" unknown.
     */
    public String getOrientation() {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT ? "p"
                : orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "u";
    }

    /**
     * The offset from UTC, as "+0100".
     */
    public String getTimeZone() {
        // Formats the current moment, so the offset follows any daylight saving in effect;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }
}
