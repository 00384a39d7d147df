// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A bid request for the sizes set on it. */
public class DTBAdRequest
{
	private final Map<String, String> customTargets = new HashMap<>();
	private List<DTBAdSize> sizes;

	public DTBAdRequest()
	{
	}

	public void putCustomTarget(String key, String value)
	{
		customTargets.put(key, value);
	}

	public void setSizes(DTBAdSize... sizes)
	{
		this.sizes = Arrays.asList(sizes);
	}

	/**
	 * Asks for a bid on the first size's slot. The answer comes on the main thread: onFailure
	 * ("No fill") when the slot contains "nofill", otherwise onSuccess with a bid whose price point
	 * is that slot (see DTBAdResponse).
	 */
	public void loadAd(DTBAdCallback callback)
	{
		final List<DTBAdSize> asked = sizes;
		new Handler(Looper.getMainLooper()).post(() -> {
			DTBAdSize size = asked.get(0);
			if (size.slotUUID.contains("nofill"))
				callback.onFailure(new AdError("No fill"));
			else
				callback.onSuccess(new DTBAdResponse(asked));
		});
	}
}
