/*
 * Loads and shows a Vungle full-screen ad from a bid payload. It creates either a rewarded or an
 * interstitial ad object, chosen by the rewarded flag, and registers itself as that ad's listener.
 * display plays whichever object processPayload created, and the SDK callbacks are forwarded as
 * load, display, click, dismiss and reward events.
 */
package com.cyreno.mwx2.internal;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleError;

public class MWXVungleFullScreen extends MWXFullScreenBidder implements InterstitialAdListener, RewardedAdListener {
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;

    @Override
    public boolean processPayload(){
        try{
            AdConfig adConfig = new AdConfig();
            if(rewarded){
                // For rewarded ads the back button is not enabled right away, so playback can't be
                // left at once; interstitials allow it immediately.
                adConfig.setBackButtonImmediatelyEnabled(false);
                rewardedAd = new RewardedAd(activity, placement, adConfig);
                rewardedAd.setAdListener(this);
                rewardedAd.load(payload);
            }
            else{
                adConfig.setBackButtonImmediatelyEnabled(true);
                interstitialAd = new InterstitialAd(activity, placement, adConfig);
                interstitialAd.setAdListener(this);
                interstitialAd.load(payload);
            }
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
            if(rewarded){
                // When the ad cannot play yet, display returns false without calling displayError,
                // so the caller must handle the false itself.
                if(rewardedAd.canPlayAd()){
                    rewardedAd.play(activity);
                    return true;
                }
                else{
                    return false;
                }
            }
            else{
                if(interstitialAd.canPlayAd()){
                    interstitialAd.play(activity);
                }
                else{
                    return false;
                }
            }
            return true;
        }
        catch(Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    @Override
    public void onAdLoaded(BaseAd baseAd) {
        loadSuccess();
    }

    @Override
    public void onAdFailedToLoad(BaseAd baseAd, VungleError error) {
        // The SDK error message is passed on without a network prefix.
        loadError(error.getMessage());
    }

    @Override
    public void onAdStart(BaseAd baseAd) {}

    @Override
    public void onAdImpression(BaseAd baseAd) {}

    /**
     * The end of playback is reported as a dismiss for both ad types.
     */
    @Override
    public void onAdEnd(BaseAd baseAd) {
        dismiss();
    }

    @Override
    public void onAdClicked(BaseAd baseAd) {
        click();
    }

    @Override
    public void onAdLeftApplication(BaseAd baseAd) {}

    @Override
    public void onAdFailedToPlay(BaseAd baseAd, VungleError error) {
        displayError(error.getMessage());
    }

    /**
     * grantReward still checks the rewarded flag, so this forwards only for rewarded instances.
     */
    @Override
    public void onAdRewarded(BaseAd baseAd) {
        grantReward();
    }
}
