package com.cyreno.mwx2.internal;

/**
 * Receives the outcome of a tracker request.
 */
public interface TrackerResponseHandler {
	void processTrackerResponse(String response);

	/**
	 * Gets the Throwable itself, so callers can tell failure kinds apart.
	 */
	void processTrackerError(Throwable t);
}
