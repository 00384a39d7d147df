// Stand-in for the Leanplum messaging service: it keeps the defined actions, and triggerAction
// stands for the service's push of a message or action to the device (the host example calls it).
package com.leanplum;

import com.leanplum.callbacks.ActionCallback;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Leanplum
{
	private static final Map<String, ActionArgs> args = new LinkedHashMap<>();
	private static final Map<String, ActionCallback> callbacks = new LinkedHashMap<>();

	/**
	 * This stub ignores kind; real Leanplum uses it to register the entry as a message or an
	 * action.
	 */
	public static void defineAction(String name, int kind, ActionArgs actionArgs, ActionCallback callback)
	{
		args.put(name, actionArgs);
		callbacks.put(name, callback);
	}

	/**
	 * Fires a defined action with the given values over its defaults; false when no action has
	 * that name.
	 */
	public static boolean triggerAction(String name, Map<String, Object> values)
	{
		ActionCallback callback = callbacks.get(name);
		if (callback == null)
			return false;
		Map<String, Object> merged = new HashMap<>(args.get(name).defaults);
		if (values != null)
			merged.putAll(values);
		return callback.onResponse(new ActionContext(merged));
	}
}
