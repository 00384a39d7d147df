// Stand-in for Leanplum's action context: the values of one fired action.
package com.leanplum;

import java.util.HashMap;
import java.util.Map;

public class ActionContext
{
	private final Map<String, Object> values;

	ActionContext(Map<String, Object> values)
	{
		this.values = values;
	}

	public String stringNamed(String name)
	{
		Object value = values.get(name);
		return value == null ? null : String.valueOf(value);
	}

	public Number numberNamed(String name)
	{
		Object value = values.get(name);
		if (value instanceof Number)
			return (Number) value;
		try
		{
			return value == null ? 0 : Double.valueOf(value.toString());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public Boolean booleanNamed(String name)
	{
		Object value = values.get(name);
		return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value));
	}

	/**
	 * Fires the action that the argument names, with the values given under "<name>." here.
	 */
	public void runTrackedActionNamed(String name)
	{
		String action = stringNamed(name);
		if (action == null || action.isEmpty())
			return;
		Map<String, Object> nested = new HashMap<>();
		for (Map.Entry<String, Object> entry : values.entrySet())
			if (entry.getKey().startsWith(name + "."))
				nested.put(entry.getKey().substring(name.length() + 1), entry.getValue());
		Leanplum.triggerAction(action, nested);
	}

	/** The stand-in's files are local already: the name is the path; no file gives null. */
	public static String filePath(String stringValue)
	{
		return stringValue == null || stringValue.isEmpty() ? null : stringValue;
	}
}
