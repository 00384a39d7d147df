// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Keeps config JSONObjects under JSONObject keys. */
public class ConfigStore {
    private static final Map<JSONObject, JSONObject> store = new HashMap<>();

    /** Stores value under key; an existing value is replaced only when override is set. */
    public static synchronized void put(JSONObject key, JSONObject value, boolean override) {
        if (override || !store.containsKey(key)) {
            store.put(key, value);
        }
    }

    /** The value stored under key, or null; override is not used here. */
    public static synchronized JSONObject get(JSONObject key, boolean override) {
        return store.get(key);
    }
}
