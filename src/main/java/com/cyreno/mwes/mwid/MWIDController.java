/*
 * Obtains a device identifier (the Play advertising ID, an app set ID, or the secure
 * "advertising_id" setting) and exchanges it with a server for an MWID, falling back to a locally
 * generated random UUID when no server ID can be had. requestMWID() picks a source, and the
 * lookups run on worker threads or task listeners before converging on requestMWID(gaid, asid,
 * aaid). That method compares the identifiers with those cached in default preferences and either
 * reuses the cached MWID or posts them through postMWID(). The MWID lives in a static field backed
 * by the "MWIDs" preferences file and is shared by every instance, as is the static context. An
 * isOffline flag in default preferences marks an ID that was made locally. When an ID is reused,
 * fetched or generated, makeMWIDReceivedCallback() reports the cached MWID to the optional client
 * callback on the main thread.
 */
package com.cyreno.mwes.mwid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWIDController implements MWCallback
{
    private static final String TAG = MWIDController.class.getSimpleName();
    /**
     * Used as the key under which the MWID is stored in the "MWIDs" preferences file, not as a
     * network host.
     */
    private static final String hostname = "api.prod.mwx.ext.cyreno.com";

    private static Context context;
    private static SharedPreferences preferences;
    /**
     * In-memory copy of the MWID: getCachedMWID() loads it lazily, and cacheMWID() updates it
     * together with the preferences file.
     */
    private static String mwid = null;
    /**
     * Static, so once any instance has started a request, requestMWID() with no arguments does
     * nothing for the rest of the process on every instance.
     */
    private static boolean hasMWIDBeenRequested = false;

    private final MWCallback callback;  // Notified when an MWID is available.  May be null.

    /**
     * The application context is written into the static field, so each new instance replaces the
     * context used by all instances and by the static getCachedMWID().
     */
    public MWIDController(Context context, MWCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public void requestMWID() {
        if (hasMWIDBeenRequested) {
            return;
        }
        if (isGoogleServicesAvail()) {
            handleGoogleAdvertisingID();
        } else {
            handleAmazonAdvertisingID();
        }
        // The lookups started above run asynchronously, so the flag is set before any of them
        // finishes; a lookup that fails does not clear it.
        hasMWIDBeenRequested = true;
    }

    /**
     * Returns true only when Play Services reports SUCCESS; any throwable from the check is
     * treated as unavailable.
     */
    public boolean isGoogleServicesAvail() {
        try {
            return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
        } catch (Throwable t) {
            MWESController.log("Google Play Services Unavailable.");
            return false;
        }
    }

    public void handleGoogleAdvertisingID() {
        // The advertising ID lookup blocks, so it runs on a new thread. The ID goes to
        // MWESController and is passed as the gaid. If the lookup throws, requestMWID is not
        // called and no offline ID is made.
        Thread thread = new Thread(() -> {
            try {
                MWESController.deviceAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                MWESController.log("*deviceAdvertisingID=" + MWESController.deviceAdvertisingId);
                requestMWID(MWESController.deviceAdvertisingId, null, null);

            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
        thread.start();
    }

    public void handleAmazonAdvertisingID() {
        try {
            // On other manufacturers nothing happens here: no identifier is requested and no
            // callback fires. Otherwise the secure setting is passed as the aaid.
            if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                MWESController.deviceAdvertisingId = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
                MWESController.log("*deviceAdvertisingID=" + MWESController.deviceAdvertisingId);
                requestMWID(null, null, MWESController.deviceAdvertisingId);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void postMWID(URL url, JSONObject jsonParams) {
        try {
            // Nothing here closes the stream or disconnects; the server ID is taken from the
            // "cyrenoId" field of the JSON body, and a non-200 code or any exception ends in
            // the offline fallback.
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            // The body is the JSON text encoded as UTF-8 and written in a single call before the
            // response code is read.
            byte[] input = jsonParams.toString().getBytes("utf-8");
            os.write(input, 0, input.length);

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                MWESController.logError("postMWID error " + responseCode);
                generateOfflineMWID();
                return;
            }

            StringBuilder builder = new StringBuilder();
            byte [] buffer = new byte[8092];
            int bytesRead;
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            while ( (bytesRead = bis.read(buffer)) != -1) {
                if (bytesRead > 0) {
                    builder.append(new String(buffer, 0, bytesRead, "utf-8"));
                }
            }

            // getString throws if the ID field is missing, which lands in the catch below and
            // takes the offline fallback.
            JSONObject responseObj = new JSONObject(builder.toString().trim());
            String response = responseObj.getString("cyrenoId");
            // The two fixed UUID strings are treated like a failed request.
            if (response.equals("00000000-0000-0000-0000-000000000000") || response.equals("11111111-1111-1111-1111-111111111111")) {
                generateOfflineMWID();

            } else if (response.length() > 0) {
                cacheMWID(response);

                // Queued events are uploaded with this object as the callback, so their results
                // reach the client through onSuccess/onError.
                if (MWEventService.sharedInstance != null) {
                    MWEventService.sharedInstance().uploadEventsWithCallback(this);
                }

                SharedPreferences.Editor editor = getPreferences().edit();
                // Clearing the flag stops the next requestMWID from sending the cached ID as an
                // offline one.
                editor.remove("isOffline");
                editor.apply();

                // An MWID is now available.  If we have a callback then notify the client.
                makeMWIDReceivedCallback();
            }

        } catch (Throwable t) {
            t.printStackTrace();
            generateOfflineMWID();
        }
    }

    public SharedPreferences getPreferences() {
        // Default preferences are fetched once and then kept in a static field.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    public void cacheIDValues(String gaid, String asid, String aaid) {
        // A null argument stores null, which SharedPreferences treats as removing that key, so a
        // missing identifier also clears its cached value.
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("cachedGAID", gaid);
        editor.putString("cachedASID", asid);
        editor.putString("cachedAAID", aaid);
        editor.apply();
    }

    public void requestMWID(String gaid, String asid, String aaid) {
        String cachedMWID;
        SharedPreferences preferences = getPreferences();

        try {
            cachedMWID = getCachedMWID();

            // With no identifier at all, an existing cached MWID is left untouched and not
            // reported; only a missing one triggers offline generation.
            if (gaid == null && asid == null && aaid == null) {
                MWESController.log("GAID, ASID, AAID are null");
                if (cachedMWID == null) {
                    generateOfflineMWID();
                }
                return;
            }

            boolean isOffline = preferences.getBoolean("isOffline", false);
            String cachedGAID = preferences.getString("cachedGAID", null);
            String cachedASID = preferences.getString("cachedASID", null);
            String cachedAAID = preferences.getString("cachedAAID", null);

            // Without network, a cached ID other than the zero-filled string is reported as-is.
            // Otherwise generateOfflineMWID() makes one, or reports the cached one if it exists.
            if (!isNetAvail() && (cachedMWID == null || cachedMWID.equals("00000000-0000-0000-0000-000000000000"))) {
                generateOfflineMWID();
                return;

            } else if (!isNetAvail() && cachedMWID != null) {
                // No network and we have a MWID which is all we need at this point.  If we have a callback then notify the client.
                makeMWIDReceivedCallback();
                return;
            }

            boolean identifiersChanged = false;
            // Any difference counts as a change, including an identifier that disappears. For
            // example, cached GAID "a" with gaid null gives !"a".equals(null), which is true.
            if ((gaid != null && cachedGAID == null) || (cachedGAID != null && !cachedGAID.equals(gaid))) {
                identifiersChanged = true;
            }

            // Try to look up ASID
            if (asid == null && gaid != null && (gaid.equals("00000000-0000-0000-0000-000000000000") || gaid.equals("0000-0000"))) {
                handleDeviceASID();
                return;
            }

            if ((asid != null && cachedASID == null) || (cachedASID != null && !cachedASID.equals(asid))) {
                identifiersChanged = true;
            }
            if ((aaid != null && cachedAAID == null) || (cachedAAID != null && !cachedAAID.equals(aaid))) {
                identifiersChanged = true;
            }

            // The new identifiers are stored before the reuse check, so the next call compares
            // against them.
            if (isNetAvail()) {
                cacheIDValues(gaid, asid, aaid);
            }

            // The cached ID is reused only when it was not made offline, is longer than one
            // character, is neither fixed UUID string, and no identifier changed.
            if (!isOffline && cachedMWID != null && cachedMWID.length() > 1 && !identifiersChanged
                    && !cachedMWID.equals("00000000-0000-0000-0000-000000000000")
                    && !cachedMWID.equals("11111111-1111-1111-1111-111111111111")) {
                // We have a valid cached MWID and the GAID/ASID/AAID hasn't changed and we didn't go offline.  If we have a callback then notify the client.
                makeMWIDReceivedCallback();
                return;
            }

            JSONObject paramsObject = new JSONObject();
            JSONArray identifiers = new JSONArray();
            JSONObject idObj = new JSONObject();
            if (gaid != null && !gaid.equals("00000000-0000-0000-0000-000000000000")) {
                idObj.put("identifierValue", gaid);
                idObj.put("identifierType", "GAID");
                identifiers.put(idObj);
            }
            if (asid != null) {
                idObj.put("identifierValue", asid);
                idObj.put("identifierType", "APPSETID");
                identifiers.put(idObj);
            }
            if (aaid != null) {
                idObj.put("identifierValue", aaid);
                idObj.put("identifierType", "AAID");
                identifiers.put(idObj);
            }

            paramsObject.put("identifiers", identifiers);

            // Only send the cached MWID if we were offline or the identifiers have changed
            if ((isOffline || identifiersChanged)
                    && cachedMWID != null && !cachedMWID.equals("00000000-0000-0000-0000-000000000000") && cachedMWID.length() > 1) {
                paramsObject.put("cyrenoId", cachedMWID);
            }

            if (isOffline) {
                // Let the server know we are offline
                paramsObject.put("isoffline", true);
            }

            URL url = new URL("https://id-service.example/api/mw-id");
            postMWID(url, paramsObject);

        } catch (Throwable t) {
            // Any exception is only logged here: there is no offline fallback and no callback.
            MWESController.logCriticalError("requestMWID exception", t);
        }
    }

    public void makeMWIDReceivedCallback() {
        if (callback != null) {
            // The ID is read now, not when the delayed task runs.
            String cachedMWID = getCachedMWID();

            // Notify on the main thread after a short delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                callback.onMWIDReceived(cachedMWID);
            }, 300);
        }
    }

    public void generateOfflineMWID() {
        // Makes no new ID when any ID is already cached or an offline ID was already made, so at
        // most one random ID is generated; a cached ID is passed to the callback instead.
        if (getCachedMWID() == null && !getPreferences().getBoolean("isOffline", false)) {
            SharedPreferences.Editor editor = getPreferences().edit();
            // With the cached identifiers cleared, the next online request that has any identifier
            // sees identifiersChanged. Combined with isOffline, it then sends the locally made ID
            // along with the offline flag.
            editor.remove("cachedGAID");
            editor.remove("cachedASID");
            editor.remove("cachedAAID");
            editor.putBoolean("isOffline", true);
            editor.apply();

            // Cache an MWID and then do the callback
            cacheMWID(UUID.randomUUID().toString());
            makeMWIDReceivedCallback();
        } else if (getCachedMWID() != null) {
            makeMWIDReceivedCallback();
        }
    }

    public void cacheMWID(String newMWID) {
        String cachedMWID = getCachedMWID();

        // Only cache a MWID if it isn't already cached and cachedMWID doesn't have a NULL value so there is at least a valid MWID to be used
        if (cachedMWID == null || !cachedMWID.equals(newMWID)) {
            try {
                if (cachedMWID != null) {
                    // A cached 36-character ID that is neither fixed string blocks any
                    // replacement. Because a random UUID string is also 36 characters, an ID made
                    // offline stays in place when a server ID arrives.
                    if (cachedMWID.length() == 36
                            && !cachedMWID.equals("00000000-0000-0000-0000-000000000000")
                            && !cachedMWID.equals("11111111-1111-1111-1111-111111111111")) {
                        Log.i(TAG, "already have a valid MWID, ignore new one");
                        return;
                    }
                }
                // Stored in the separate "MWIDs" file, not in default preferences. apply() writes
                // asynchronously, and the static field keeps reads consistent in the meantime.
                final SharedPreferences.Editor editor = context.getSharedPreferences("MWIDs", Context.MODE_PRIVATE).edit();
                editor.putString(MWIDController.hostname, newMWID);
                editor.apply();
                MWIDController.mwid = newMWID;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static String getCachedMWID() {
        // Once a non-null value is loaded or cached, it is returned without rereading preferences.
        // Before any instance exists, the null context makes this return null.
        if (mwid == null) {
            try {
                if (context == null) {
                    return null;
                }
                SharedPreferences preferences = context.getSharedPreferences("MWIDs", Context.MODE_PRIVATE);
                mwid = preferences.getString(MWIDController.hostname, null);

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return mwid;
    }

    // check for an active connected network; assumes available if the check fails
    public boolean isNetAvail() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
        } catch (Throwable t) {
            return true;
        }

        return false;
    }

    public void handleDeviceASID() {
        try {
            AppSetIdClient client = AppSet.getClient(context);
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            // Only a success listener is attached, so a failed task triggers neither a request nor
            // an offline ID.
            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo appSetIdInfo) {

                    try {
                        String asid = appSetIdInfo.getId();
                        MWESController.log("*deviceASID=" + asid);

                        // Run requestMWID() on its own thread rather than the listener's
                        Thread thread = new Thread(() -> {
                            // Because the zero-filled gaid comes with a non-null asid, requestMWID
                            // skips its app set ID branch, and its payload code skips this GAID.
                            String gaid = "00000000-0000-0000-0000-000000000000";

                            try {
                                requestMWID(gaid, asid, null);

                            } catch (Throwable t) {
                                MWESController.logError("Call to requestMWID() failed");
                                generateOfflineMWID();
                            }
                        });
                        thread.start();

                    } catch (Throwable t) {
                        t.printStackTrace();
                        generateOfflineMWID();
                    }
                }
            });

        } catch (Throwable t) {
            t.printStackTrace();
            generateOfflineMWID();
        }
    }

    // MWCallback
    public void onMWIDReceived(String mwid) {
        // Forwards to the client callback, if one was given, and otherwise drops the notification.
        if (callback != null) {
            callback.onMWIDReceived(mwid);
        }
    }

    // MWCallback
    public void onSuccess() {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    // MWCallback
    public void onError() {
        if (callback != null) {
            callback.onError();
        }
    }
}
