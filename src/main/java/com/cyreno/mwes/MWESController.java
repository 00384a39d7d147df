package com.cyreno.mwes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.cyreno.mwes.geo.GeoController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwes.mwid.MWIDController;

import java.util.HashMap;

/**
 * Static facade over MWEventService, MWIDController and GeoController.
 */
public class MWESController {
    private static boolean logging = false;
    public static String TAG = MWESController.class.getSimpleName();
    public static String deviceAdvertisingId;

    private static String MWES_VERSION;

    public static final int    DEFAULT_MAX_CACHE_SIZE  = 5;
    public static final String DEFAULT_DATABASE        = "android_mwestester";
    public static final String DEFAULT_TABLE           = "ad_data";
    private static final String adparams_build         = "0";

    /**
     * Grows without bound; each critical error is appended on its own line.
     */
    public static StringBuffer criticalError = null; //collects the messages passed to logCriticalError


    public static void setEndpoint(String url) throws Exception {
        MWEventService.setEndpoint(url);
    }

    /**
     * MWES_VERSION is the host app's versionName; it stays null if the package lookup fails, and
     * the service still initialises.
     */
    public static MWEventService initMWES(final Context context, final String databaseName, final String tableName, final String maxCacheSize, MWCallback callback) {

        try {
            // update the MWES version.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            MWES_VERSION      = pInfo.versionName;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // request an MWID for this device
         new MWIDController(context, callback).requestMWID();

        // request the geo location for this user
        GeoController.requestGeoLocation(context);

        //init the service
        return MWEventService.initMWES(context, databaseName, tableName, maxCacheSize, callback);
    }

    public static String getMWID() {
        return MWIDController.getCachedMWID();
    }

    public static String getCountryISOCode(Context context) {
        return GeoController.getCountryISOCode(context);
    }

    public static String getDeviceAdvertisingId() {
        return deviceAdvertisingId;
    }

    /**
     * Call this method if you want the events to be uploaded automatically in background when currentCacheSize is reached.
     */
    public static void enableAutoUploadEvents(int newUploadThreshold){
        MWEventService.enableAutoUploadEvents(newUploadThreshold);
    }

    /**
     * Start a new event sessions. add events to a session then end it near the end of level or game when you want
     * to operate on and upload events that have the same session id
     */
    public static void startSession() {
        startSession(DEFAULT_TABLE);
    }
    public static void startSession(String tableName) {
        MWEventService.sharedInstance().startSession(tableName);
    }
    public static void endSession() {
        endSession(DEFAULT_TABLE);
    }
    public static void endSession(String tableName) {
        // Uses the sharedInstance field directly, unlike the other calls that use
        // sharedInstance().
        MWEventService.sharedInstance.endSession(tableName);
    }

    /**
     * Add and event to the cache
     * @param mEvent the attributes that are logged with the event
     * @param tableName the tableName you want the data to be saved to
     */
    public static void addEvent(HashMap<String, Object> mEvent, String tableName) {
        MWEventService.sharedInstance().addEvent(tableName,mEvent);
    }
    public static void addEvent(HashMap<String, Object> mEvent) {
        MWEventService.sharedInstance().addEvent(DEFAULT_TABLE, mEvent);
    }
    public static void addEventWithServiceName(HashMap<String, Object> mEvent, String serviceName) {
        MWEventService.sharedInstance().addMWESEvent(mEvent, serviceName);
    }

    /**
     * Posts the cached events to the server.
     */
    public static void uploadEvents() {
        MWEventService.sharedInstance().uploadEvents();
    }


    /**
     * set logging true if you want to see debug output in your log
     */
    public static void setLogging(boolean turnLoggingOn){
        logging = turnLoggingOn;
        MWEventService.setLogging(turnLoggingOn);
    }

    public static void log(String s){
        if(logging){
            Log.d(TAG,s);
        }
    }

    /**
     * Every error is also queued as an event in the MWESDebugEvents table.
     */
    public static void logError(String s){
        Log.e(TAG,s);

        // add MWESDebugEvent to MWES log.
        addMWESEvent(s);
    }

    /**
     * Logged three times so it stands out in logcat; a null Throwable still records the message.
     */
    public static void logCriticalError(String errorMsg, Throwable e) {

        // log
        for(int i=0; i<3; i++){
            Log.e(TAG, "*CRITICAL ERROR:" + errorMsg);
        }

        // set the error
        if (criticalError == null) {
            criticalError = new StringBuffer(errorMsg);

        } else {
            criticalError.append("\n");
            criticalError.append(errorMsg);
        }

        // add MWESDebugEvent to MWES log.
        if(e != null) {
            e.printStackTrace();
            addMWESEvent("*CRITICAL ERROR:" +errorMsg + " - " + e.getMessage());
        } else {
            addMWESEvent("*CRITICAL ERROR:" + errorMsg);
        }
    }


    /**
     * Failures are swallowed so error reporting never throws back into its caller.
     */
    public static void addMWESEvent(String errorMsg) {
        try {
            HashMap<String, Object> mEvent = new HashMap<String, Object>();
            mEvent.put("mwes_session_event",  "MWESEvent");
            mEvent.put("adparams_build",      adparams_build);
            mEvent.put("mwesinfo",            errorMsg);
            mEvent.put("mwesver",             MWES_VERSION);

            // add the event to the events cache
            addEvent(mEvent, "MWESDebugEvents");

        } catch (Throwable t) {
            t.printStackTrace();

        }
    }
}
