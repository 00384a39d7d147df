/*
 * Records app events and sends them to a server in batches. initMWES builds the one shared
 * service, which wraps an MWIOClient over a file store in the app's files folder with a Gson JSON
 * handler, and opens a session for the default table. addEvent copies each event, adds the session
 * id, time and cached MWID, and queues it through the client. Uploads run one at a time on a
 * single background thread and report to a callback. The endpoint, the threshold and the logging
 * switch are static, so one setting applies to every instance, and nothing is sent until
 * setEndpoint has succeeded.
 */
package com.cyreno.mwes.mwes;

import android.content.Context;
import android.util.Log;

import com.cyreno.mwes.mwes.ioclient.MWIOClient;
import com.cyreno.mwes.mwes.ioclient.MWIOJsonHandler;
import com.cyreno.mwes.mwid.MWIDController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The event service: events are queued per table in an MWEventStore under the app's files folder,
 * stamped with the table's session id, the time and the MWID, and posted to the endpoint on
 * uploadEvents (or automatically once the upload threshold is reached). Only the events the server
 * accepted leave the store.
 */
public class MWEventService {
    private static final String TAG = MWEventService.class.getSimpleName();

    /**
     * Null until initMWES builds a service; a failed build leaves whatever value it held before.
     */
    public static MWEventService sharedInstance;

    private static String endpoint;
    /**
     * Zero or less turns automatic upload off; addEvent only checks the count when this is above
     * 0.
     */
    private static int uploadThreshold = 0;
    private static boolean logging = false;

    private final String defaultTable;
    private final MWCallback callback;
    private final MWIOClient client;
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * A single thread, so uploads queued by repeated calls run one after another and never
     * overlap.
     */
    private final ExecutorService uploader = Executors.newSingleThreadExecutor();

    private MWEventService(Context context, String databaseName, String tableName, String maxCacheSize, MWCallback callback) throws Exception {
        this.defaultTable = tableName;
        this.callback = callback;
        MWEventStore store = new MWEventStore(new File(context.getFilesDir(), databaseName));
        try {
            // A value such as "500" is passed on as the store's per-table cap; a non-number is
            // only logged, and construction goes on.
            store.setMaxEventsPerCollection(Integer.parseInt(maxCacheSize));
        } catch (NumberFormatException e) {
            log("maxCacheSize " + maxCacheSize + " is not a number; every event is kept");
        }
        // withEventStore takes a FileEventStore, so the MWEventStore built above must be one; the
        // Gson handler given here means the builder's default handler is never asked for.
        client = new MWClientBuilder().withJsonHandler(new GsonJsonHandler()).withEventStore(store).build();
    }

    public static MWEventService sharedInstance() {
        return sharedInstance;
    }

    public static MWEventService initMWES(Context context, String databaseName, String tableName, String maxCacheSize, MWCallback callback) {
        try {
            // The application context is used so the service does not hold on to an activity. Any
            // exception in building the service or starting the session is logged and reported
            // through onError, and the earlier sharedInstance is returned.
            sharedInstance = new MWEventService(context.getApplicationContext(), databaseName, tableName, maxCacheSize, callback);
            sharedInstance.startSession(tableName);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception e) {
            Log.e(TAG, "initMWES failed", e);
            if (callback != null) {
                callback.onError();
            }
        }
        return sharedInstance;
    }

    public static void setEndpoint(String url) throws Exception {
        // Building the URL only checks its form; a malformed url throws MalformedURLException
        // before the assignment, so the old endpoint stays. No connection is made.
        new java.net.URL(url);
        endpoint = url;
    }

    public static void enableAutoUploadEvents(int newUploadThreshold) {
        uploadThreshold = newUploadThreshold;
    }

    public static void setLogging(boolean turnLoggingOn) {
        logging = turnLoggingOn;
    }

    private static void log(String s) {
        if (logging) {
            Log.d(TAG, s);
        }
    }

    public String getDefaultTable() {
        return defaultTable;
    }

    public synchronized void startSession(String tableName) {
        Session session = sessions.get(tableName);
        // A table's session is reused while it is active and replaced only when it is missing or
        // inactive; start() runs on it in both cases.
        if (session == null || !session.isActiveSession()) {
            session = new Session();
            sessions.put(tableName, session);
        }
        session.start();
    }

    public synchronized void endSession(String tableName) {
        // Because the session is removed, later events for that table carry no session_id until
        // startSession is called again.
        Session session = sessions.remove(tableName);
        if (session != null) {
            session.terminateSession();
        }
    }

    public void addEvent(String tableName, HashMap<String, Object> event) {
        // A copy, so the caller's map is never changed by the stamping below.
        HashMap<String, Object> stamped = new HashMap<>(event);
        // The lock is the same one startSession and endSession hold, so the sessions map is not
        // read while either of them changes it.
        synchronized (this) {
            Session session = sessions.get(tableName);
            if (session != null && session.getId() != null) {
                stamped.put("session_id", session.getId());
            }
        }
        // Keys set here overwrite any keys of the same name from the caller's event.
        stamped.put("timestamp", System.currentTimeMillis());
        String mwid = MWIDController.getCachedMWID();
        if (mwid != null) {
            stamped.put("mwid", mwid);
        }
        try {
            client.addEvent(tableName, stamped);
            log("event added to " + tableName);
        } catch (Exception e) {
            // A failed store ends the call here, so a failed add never starts an automatic upload.
            Log.e(TAG, "addEvent failed", e);
            return;
        }
        // getQueuedCount counts across all tables. With a threshold of 20, the add that brings the
        // total to 20 starts an upload. While uploads fail, events stay queued, so every later add
        // starts another upload.
        if (uploadThreshold > 0 && client.getQueuedCount() >= uploadThreshold) {
            uploadEvents();
        }
    }

    /**
     * Tags the event with its service name and queues it in the table given at init.
     */
    public void addMWESEvent(HashMap<String, Object> event, String serviceName) {
        HashMap<String, Object> named = new HashMap<>(event);
        named.put("mwes_service_name", serviceName);
        addEvent(defaultTable, named);
    }

    /**
     * Reports to the callback given to initMWES, if there was one.
     */
    public void uploadEvents() {
        uploadEventsWithCallback(callback);
    }

    /**
     * Returns at once, and the callback runs on the uploader thread, not on the caller's.
     * onSuccess means the post went through, even when the server accepted no events or nothing
     * was queued.
     */
    public void uploadEventsWithCallback(final MWCallback uploadCallback) {
        uploader.execute(() -> {
            boolean uploaded = false;
            // Without an endpoint nothing is sent, and the callback is told onError.
            if (endpoint == null) {
                log("no endpoint set; events stay queued");
            } else {
                try {
                    int accepted = client.sendQueuedEvents(endpoint);
                    log(accepted + " events uploaded");
                    uploaded = true;
                } catch (Exception e) {
                    Log.e(TAG, "uploadEvents failed: " + e);
                }
            }
            if (uploadCallback != null) {
                if (uploaded) {
                    uploadCallback.onSuccess();
                } else {
                    uploadCallback.onError();
                }
            }
        });
    }

    /**
     * The app went to the background: send what is queued while it can.
     */
    public void appToBackgroundCallback() {
        uploadEvents();
    }

    /**
     * Bridges MWIOClient's JSON reads and writes to Gson; Gson reads untyped JSON numbers into a
     * Map<String, Object> as Double.
     */
    private static class GsonJsonHandler implements MWIOJsonHandler {
        private final Gson gson = new Gson();

        @Override
        public Map<String, Object> readJson(Reader reader) {
            // The anonymous TypeToken carries the generic Map<String, Object> type to Gson at
            // runtime.
            return gson.fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
        }

        @Override
        public void writeJson(Writer writer, Map<String, ?> value) {
            gson.toJson(value, writer);
        }
    }
}
