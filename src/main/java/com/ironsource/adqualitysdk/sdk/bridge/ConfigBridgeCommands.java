package com.ironsource.adqualitysdk.sdk.bridge;

import java.util.List;

import org.json.JSONObject;

/**
 * ConfigBridgeCommands provides static methods for handling configuration JSON objects
 * through the config store and the script context.
 */
public final class ConfigBridgeCommands extends BridgeCommand {

    /**
     * Passes two JSON objects and an optional flag to the config store.
     *
     * @param input a list with:
     *              <ul>
     *                <li>input.get(0) - JSONObject key</li>
     *                <li>input.get(1) - JSONObject value</li>
     *                <li>input.get(2) - (optional) Boolean override flag, {@code true} by default</li>
     *              </ul>
     * @return always returns {@code null}, meaning no return value
     */
    public static Object putConfig(final List<Object> input) {
        JSONObject key = getArg(input, 0, JSONObject.class);
        JSONObject obj = getArg(input, 1, JSONObject.class);
        boolean override = input.size() > 2 ? (boolean) getArg(input,2, Boolean.class) : true;
        ConfigStore.put(key, obj, override);
        return null;
    }

    /**
     * Retrieves a config entry from the config store.
     *
     * @param input a list with:
     *              <ul>
     *                <li>input.get(0) - JSONObject key</li>
     *                <li>input.get(1) - (optional) Boolean override flag, {@code true} by default</li>
     *              </ul>
     * @return the retrieved JSONObject
     */
    public static JSONObject getConfig(final List<Object> input) {
        JSONObject key = getArg(input, 0, JSONObject.class);
        boolean override = input.size() > 1 ? getArg(input, 1, Boolean.class) : true;
        return ConfigStore.get(key, override);
    }

    /**
     * Gets the configuration of the context as a JSONObject.
     *
     * @param context the script context
     * @return the config JSONObject
     */
    public static JSONObject getConfigJson(final ScriptContext context) {
        return context.getConfig();
    }

    /**
     * Sets a new config JSONObject on the context.
     *
     * @param context the script context
     * @param input a list with:
     *              <ul>
     *                <li>input.get(0) - JSONObject value</li>
     *              </ul>
     * @return always returns {@code null}
     */
    public static Object setConfig(final ScriptContext context, final List<Object> input) {
        JSONObject obj = getArg(input, 0, JSONObject.class);
        context.setConfig(obj);
        return null;
    }


}
