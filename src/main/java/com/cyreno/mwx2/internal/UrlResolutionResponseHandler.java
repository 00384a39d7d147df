package com.cyreno.mwx2.internal;

/**
 * Receives the URL a redirect chain ends at, or that it could not be resolved.
 */
public interface UrlResolutionResponseHandler {
	void processUrlResolutionResponse(String url);

	/**
	 * Carries no reason; callers only learn that resolution failed.
	 */
	void processUrlResolutionError();
}
