package com.cyreno.mwx2.internal.mraid;

/**
 * The MRAID ad states, by the names the mraid.js bridge uses.
 */
public enum MraidState {
	LOADING("loading"),
	DEFAULT("default"),
	EXPANDED("expanded"),
	RESIZED("resized"),
	HIDDEN("hidden");

	/**
	 * Lowercase, unlike the constant names; send getIdentifier, not name().
	 */
	private final String identifier;

	MraidState(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
