package com.cyreno.mwx2.internal;

/**
 * Where a device identifier comes from: the platform's advertising id, or a random id made here.
 */
public enum DeviceInfoType {
	/**
	 * AdvertiserInfo carries this to tell which kind its id is.
	 */
	IFA,
	MOPUB
}
