package com.cyreno.mwx2.internal.mraid;

import java.util.Map;

/**
 * What an MRAID view controller reports to the ad that owns it.
 */
public interface MraidListener<C extends MraidViewController> {
	void onLoaded(C controller);

	void onFailed(C controller);

	/**
	 * A bridge command from the ad, with its parameters by name.
	 */
	void onBridge(C controller, String command, Map<String, String> params);
}
