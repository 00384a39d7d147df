package com.cyreno.mwx2.internal;

/**
 * Receives the outcome of an ad request on the UI thread.
 */
public interface AdResponseHandler {
    void processResponse(AdResponse adResponse);

    /**
     * Gets the response too, so details of the failure travel with it.
     */
    void processError(AdResponse adResponse);
}
