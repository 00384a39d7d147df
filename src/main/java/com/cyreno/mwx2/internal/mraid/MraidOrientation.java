package com.cyreno.mwx2.internal.mraid;

/**
 * The MRAID forceOrientation values.
 */
public enum MraidOrientation {
	NONE("none"),
	PORTRAIT("portrait"),
	LANDSCAPE("landscape");

	private final String value;

	MraidOrientation(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The orientation with that MRAID name, or null when there is none.
	 */
	public static MraidOrientation forValue(String value) {
		// Case-sensitive; unknown or null names give null, so callers need their own default.
		for (MraidOrientation orientation : values()) {
			if (orientation.value.equals(value)) {
				return orientation;
			}
		}
		return null;
	}
}
