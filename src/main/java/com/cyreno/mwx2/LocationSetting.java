package com.cyreno.mwx2;

/**
 * Whether the device location may be used: not at all, rounded to the location precision, or as is.
 */
public enum LocationSetting {
	/**
	 * The values run from the least to the most location detail used.
	 */
	DISABLED,
	TRUNCATED,
	NORMAL
}
