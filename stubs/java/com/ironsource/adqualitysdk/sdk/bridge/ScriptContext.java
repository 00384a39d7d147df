// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import org.json.JSONObject;

/** The context a script runs in: its name and its config. */
public class ScriptContext {
    private final String name;
    private JSONObject config;

    public ScriptContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }
}
