package com.cyreno.mwx2.internal.mraid;

/**
 * The MRAID placement types, by the names the mraid.js bridge uses.
 */
public enum MraidPlacementType {
	INLINE("inline"),
	INTERSTITIAL("interstitial");

	/**
	 * Lowercase, unlike the constant names; send getIdentifier, not name().
	 */
	private final String identifier;

	MraidPlacementType(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
