/*
 * Declares listener hooks for success, error and receipt of an mwid string.
 */
package com.cyreno.mwes.mwes;

public interface MWCallback {
    void onSuccess();
    void onError();
    void onMWIDReceived(String mwid);
}
