package com.cyreno.mwx2.internal;

/**
 * The kind of the active network connection.
 */
public enum NetworkType {
	/**
	 * Also returned with no active network or no permission to check.
	 */
	UNKNOWN,
	WIFI,
	MOBILE
}
