// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import android.util.Log;

import org.json.JSONObject;

/** Reports script errors to the Android log. */
public class ErrorReporter {
    public static void report(String name, String message, String tag, Throwable error, JSONObject extra, boolean langByScript) {
        Log.e(tag, name + ": " + message + (extra != null ? " " + extra : ""), error);
    }
}
