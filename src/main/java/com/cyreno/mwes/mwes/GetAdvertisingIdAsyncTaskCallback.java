/*
 * Declares a single-method callback that receives an advertising ID string.
 */
package com.cyreno.mwes.mwes;

@SuppressWarnings("WeakerAccess")
interface GetAdvertisingIdAsyncTaskCallback {
    void onGetAdvertisingIdAsyncTaskCompleted(String advertisingId);
}
