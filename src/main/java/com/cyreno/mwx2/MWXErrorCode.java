package com.cyreno.mwx2;

/**
 * Why an ad request gave no ad.
 */
public enum MWXErrorCode {
	NO_FILL("No ad available"),
	SERVER_ERROR("Ad server error"),
	INTERNAL_ERROR("Internal error");

	/**
	 * Fixed English text per code, the same on every device.
	 */
	private final String description;

	MWXErrorCode(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
