package com.cyreno.mwx2.internal.mraid;

/**
 * The MRAID customClosePosition values.
 */
public enum MraidButtonPosition {
	TOP_LEFT("top-left"),
	TOP_RIGHT("top-right"),
	BOTTOM_LEFT("bottom-left"),
	BOTTOM_RIGHT("bottom-right"),
	TOP_CENTER("top-center"),
	BOTTOM_CENTER("bottom-center");

	/**
	 * The name the ad's creative uses for this position.
	 */
	private final String value;

	MraidButtonPosition(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The position with that MRAID name, or null when there is none.
	 */
	public static MraidButtonPosition forValue(String value) {
		for (MraidButtonPosition position : values()) {
			// Exact, case-sensitive match; a null value matches nothing and yields null.
			if (position.value.equals(value)) {
				return position;
			}
		}
		return null;
	}
}
