/*
 * Loads and shows a Unity Ads full-screen ad from a bid payload, and acts as its own load and show
 * listener. processPayload tags the load with a fresh random object id, and display reuses that
 * id, so display must follow processPayload on the same instance. Each SDK callback is mapped onto
 * the matching base-class event.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.UUID;

public class MWXUnityFullScreen extends MWXFullScreenBidder implements IUnityAdsLoadListener, IUnityAdsShowListener {
    private String unityAdID;

    @Override
    public boolean processPayload(){
        try{
            // Each call replaces any earlier id, so display always refers to the latest load.
            unityAdID = UUID.randomUUID().toString();

            UnityAdsLoadOptions loadOptions = new UnityAdsLoadOptions();
            loadOptions.setAdMarkup(payload);
            loadOptions.setObjectId(unityAdID);
            UnityAds.load(placement, loadOptions, this);
            return true;
        }
        catch(Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean display(){
        try{
            UnityAdsShowOptions showOptions = new UnityAdsShowOptions();
            showOptions.setObjectId(unityAdID);
            UnityAds.show(activity, placement, showOptions, this);
            return true;
        }
        catch(Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        loadSuccess();
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        Log.e("MWX2", "Unity load error = " + message);
        loadError("Unity " + message);
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        displayError(message);
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {}

    @Override
    public void onUnityAdsShowClick(String placementId) {
        click();
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        // A reward is granted only when a rewarded ad played to completion, and it comes before
        // dismiss so listeners see the reward first; skipped or other completion states only
        // dismiss.
        if(rewarded && state == UnityAds.UnityAdsShowCompletionState.COMPLETED) grantReward();
        dismiss();
    }
}
