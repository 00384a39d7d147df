/*
 * Callbacks a full-screen bidder uses to report load, display, click, reward and dismissal
 * outcomes to its owner.
 */
package com.cyreno.mwx2.internal;

public interface MWFullScreenBidderListener {
    void fullScreenDismiss();
    void fullScreenClick();
    void fullScreenReward();
    void fullScreenLoadError(String errorMessage);
    void fullScreenLoadSuccess();
    void fullScreenDisplayError( String errorMessage );
}
