package com.cyreno.advertising;

/**
 * Told, in test mode, how each request made through requestAdFromSource ended.
 */
public interface AdTestListener2 {
    /**
     * netName names the source the request was made through.
     */
    void requestSuccessfull(String netName);

    void requestFailed(String netName, String error);
}
