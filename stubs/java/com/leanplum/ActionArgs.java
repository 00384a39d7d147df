// Stand-in for Leanplum's action arguments: the names and defaults an action is defined with.
package com.leanplum;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionArgs
{
	final Map<String, Object> defaults = new LinkedHashMap<>();

	public <T> ActionArgs with(String name, T defaultValue)
	{
		defaults.put(name, defaultValue);
		return this;
	}

	public ActionArgs withFile(String name, String defaultFilename)
	{
		defaults.put(name, defaultFilename);
		return this;
	}

	/** An argument whose value names another defined action. */
	public ActionArgs withAction(String name, String defaultActionName)
	{
		defaults.put(name, defaultActionName);
		return this;
	}
}
