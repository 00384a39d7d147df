/*
 * Base for full-screen ads loaded from a bid payload: init stores the activity, payload,
 * placement, listener and rewarded flag, a subclass's processPayload starts the load, and display
 * shows the ad. Subclasses report SDK events through the protected helpers, which forward to the
 * listener only while it is set, so every event is dropped after cleanup.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;

public abstract class MWXFullScreenBidder {
    protected Activity activity;
    protected String appID;
    protected String placement;
    protected String payload;
    protected MWFullScreenBidderListener listener;
    protected boolean rewarded;

    public abstract boolean processPayload();
    public abstract boolean display();

    public void init(MWFullScreenBidderListener listener, Activity activity, String payload, String placement, boolean rewarded){
        this.payload = payload;
        this.placement = placement;
        this.listener = listener;
        this.rewarded = rewarded;
        this.activity = activity;
    }

    public void cleanup(){
        listener = null;
    }

    protected void dismiss(){
        if(listener != null) listener.fullScreenDismiss();
    }

    protected void click(){
        if(listener != null) listener.fullScreenClick();
    }

    protected void loadError(String error){
        if(listener != null) listener.fullScreenLoadError(error);
    }

    protected void loadSuccess(){
        if(listener != null) listener.fullScreenLoadSuccess();
    }

    protected void displayError(String error){
        if(listener != null) listener.fullScreenDisplayError(error);
    }

    /**
     * A reward is forwarded only for rewarded ads, so a non-rewarded instance never reports one
     * even if a subclass calls this.
     */
    protected void grantReward(){
        if(listener != null && rewarded) listener.fullScreenReward();
    }
}
