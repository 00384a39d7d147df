/*
 * Sends a one-off HTTP request for a tracking URL on AsyncTask's shared thread pool and reads the
 * whole response body as UTF-8 text. The body reaches the handler through onPostExecute on the
 * main thread. An exception is reported directly from the background thread and produces no
 * success callback. A null handler is allowed: the request still runs and its outcome is dropped.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class TrackerRequestHandler {

    /**
     * Private so the class is used only through its static track method.
     */
    private TrackerRequestHandler() {
        super();
    }

    /**
     * The URL travels as the task argument while userAgent and the handler are captured. Each call
     * starts an independent task with no retry.
     */
    public static void track(String url, String userAgent, TrackerResponseHandler trackerResponseHandler) {
        (new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                HttpURLConnection connection = null;
                InputStream in = null;
                try {
                    connection = HttpUtil.getHttpUrlConnection(url, userAgent);
                    in = new BufferedInputStream(connection.getInputStream());
                    // Reads in 8192-byte chunks until read returns -1. An empty body yields "",
                    // which is non-null, so processTrackerResponse still fires.
                    ByteArrayOutputStream contentData = new ByteArrayOutputStream(8192);
                    byte[] buf = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(buf)) != -1) {
                        contentData.write(buf, 0, bytesRead);
                    }
                    return contentData.toString("UTF-8");
                } catch (Exception e) {
                    if (trackerResponseHandler != null) {
                        trackerResponseHandler.processTrackerError(e);
                    }
                } finally {
                    // A failure on close is ignored, and the connection is disconnected whether or
                    // not the request succeeded.
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null && trackerResponseHandler != null) {
                    trackerResponseHandler.processTrackerResponse(result);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
