// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): no real network; committed values
// are only kept.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Values (such as "gdpr.consent") handed to the SDK; they take effect on commit(). */
public class MetaData
{
	private static final Map<String, Object> committed = new HashMap<>();

	private final Map<String, Object> values = new HashMap<>();

	public MetaData(Context context)
	{
	}

	/** Sets a value to commit; true when the key is usable. */
	public boolean set(String key, Object value)
	{
		if (key == null || key.isEmpty())
			return false;
		values.put(key, value);
		return true;
	}

	public void commit()
	{
		synchronized (committed)
		{
			committed.putAll(values);
		}
	}
}
