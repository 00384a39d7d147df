package com.cyreno.mwes.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cyreno.mwes.MWESController;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Country code resolves from server, then cached prefs, then SIM, then locale.
 */
public class GeoController {

    private static boolean        requestFailed             = false;
    private static long           cachedCountryISOCodeDate  = 0;

    public static  int     CACHE_LIFETIME          = 7;
    public static String   GEO_URL                 = "https://api.prod.adserver.example/ads/adserver/geo";

    private static String countryISOCode;

    public static void requestGeoLocation(final Context context) {

        try {
            // get cached data
            getCachedCountryData(context);

            // check if we need to request from server or use cached data
            int daysSinceUpdate = (int)((System.currentTimeMillis() - cachedCountryISOCodeDate) / (24 * 60 * 60 * 1000));

            // request if 1st failed request or we have reached the cache lifespan
            if (requestFailed || daysSinceUpdate >= CACHE_LIFETIME) {
                // Network work runs off the calling thread; results are written to static fields
                // without synchronisation.
                Thread geoThread = new Thread(() -> {
                    getGeoLocationFromServer(context);
                });
                geoThread.start();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    private static void getGeoLocationFromServer(final Context context) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(GEO_URL);
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");

            // Handle a failed request
            if(conn.getResponseCode() != 200){


                // log it and continue to use backup
                MWESController.logError("Failed to get country iso code from server. Using sim/locale data");
                // The failed flag forces a retry on next start even while the cache is still
                // fresh.
                requestFailed = true;
                useBackupCountryISOCode(context);
                return;
            }

            // get the response
            StringBuilder response = new StringBuilder();
            byte[] buffer = new byte[8092];
            int bytesRead;
            InputStream is = new BufferedInputStream(conn.getInputStream());

            while ((bytesRead = is.read(buffer)) != -1) {
                if (bytesRead > 0) {
                    // Decoding each chunk separately can split a multi-byte UTF-8 character across
                    // reads.
                    response.append(new String(buffer, 0, bytesRead, "utf-8"));
                }
            }

            // parse the country iso code from the response
            JSONObject geoJson = new JSONObject(response.toString().trim());
            countryISOCode    = geoJson.getJSONObject("country").getString("isoCode");

            // success!
            requestFailed     = false;

            // cache the new iso code.
            cacheCountryISOCode(countryISOCode, context);

            // log success
            MWESController.log("Country code from endpoint: " +countryISOCode);

        } catch (Throwable t) {
            // Handle a failed request

            // log it and continue to use backup
            MWESController.logError("Failed to get country iso code from server. Using sim/locale data");
            requestFailed = true;
            useBackupCountryISOCode(context);
        } finally {
            // Closes the response stream and releases the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Falls back lazily when the server value has not arrived yet; can return null.
     */
    public static String getCountryISOCode(Context context) {
        if (countryISOCode == null || countryISOCode.isEmpty()) {
            useBackupCountryISOCode(context);
        }
        return countryISOCode;
    }

    private static void cacheCountryISOCode(String newCountryISOCode, Context context) {

        // Empty codes are not cached, so the cache date stays old and the next start requests
        // again.
        if(newCountryISOCode != null && !newCountryISOCode.isEmpty()) {

            //set new date, cache the data
            cachedCountryISOCodeDate = System.currentTimeMillis();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cachedCountryISOCode",          newCountryISOCode);
            editor.putLong("cachedCountryISOCodeDate",        cachedCountryISOCodeDate);
            editor.putBoolean("cachedCountryISOCodeCallFailed", requestFailed);
            editor.apply();
        }
    }

    private static void getCachedCountryData(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        countryISOCode         = prefs.getString("cachedCountryISOCode", null);
        cachedCountryISOCodeDate     = prefs.getLong("cachedCountryISOCodeDate",               0);
        // Defaults to the in-memory flag when no value has been stored.
        requestFailed                = prefs.getBoolean("cachedCountryISOCodeCallFailed",      requestFailed);
    }

    private static void useBackupCountryISOCode(Context context) {
        try {
            // check for cached data
            if (countryISOCode == null || countryISOCode.isEmpty()) {
                // get it from current SIM (if it exists)
                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                countryISOCode = telMgr.getSimCountryIso();

                // if we found no SIM card, use the country from the current locale
                if (countryISOCode == null || countryISOCode.isEmpty()) {
                    countryISOCode = Locale.getDefault().getCountry();
                }
            }

            // country ISO Codes are capitals
            countryISOCode = countryISOCode.toUpperCase();

        } catch (Throwable t) {
            // ensure always pass along null as default
            countryISOCode = null;
        }
    }
}
