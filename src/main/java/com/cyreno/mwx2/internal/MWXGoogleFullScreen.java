/*
 * Shows a Google Mobile Ads interstitial or rewarded ad built from a bid payload. processPayload
 * sends the payload as the ad string and loads one ad type, chosen by the rewarded flag. The load
 * callback stores the ad and reports success or error. display must come after a successful load:
 * it attaches a GoogleDelegate to relay dismiss, click and show-failure events, and for rewarded
 * ads it routes the earned reward to grantReward.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class MWXGoogleFullScreen extends MWXFullScreenBidder {
    private InterstitialAd googleAd;
    private RewardedAd googleRewardedAd;

    @Override
    public boolean processPayload(){
        try{
            // The payload goes in as the ad string, so the load is for the ad that the bid
            // response describes.
            AdRequest request = new AdRequest.Builder().setAdString(payload).setRequestAgent("gbid_for_inhouse").build();
            // Both ads are cleared before loading so display cannot show an ad left from an
            // earlier payload; until the new load callback fires, display finds null and returns
            // false.
            googleAd = null;
            googleRewardedAd = null;
            if(rewarded){
                RewardedAd.load(activity, placement, request, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        googleRewardedAd = rewardedAd;
                        MWXGoogleFullScreen.this.loadSuccess();
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("MWX2", "Google onAdFailedToLoad " + loadAdError.getMessage());
                        MWXGoogleFullScreen.this.loadError("Google:" + loadAdError.getMessage());
                    }
                });
            }
            else{
                InterstitialAd.load(activity, placement, request, new InterstitialAdLoadCallback() {
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        googleAd = interstitialAd;
                        MWXGoogleFullScreen.this.loadSuccess();
                    }
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("MWX2", "Google onAdFailedToLoad " + loadAdError.getMessage());
                        MWXGoogleFullScreen.this.loadError("Google " + loadAdError.getMessage());
                    }
                });
            }
            // True only means the load was started; success or failure arrives later through
            // loadSuccess or loadError.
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
            // If no ad of the requested type has loaded, the field is null, the call throws, and
            // the catch below turns that into a false return without any listener event.
            if(rewarded){
                // The content callback is set before show so that dismiss, click and show-failure
                // events from this showing reach the listener.
                googleRewardedAd.setFullScreenContentCallback(new GoogleDelegate());
                googleRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        MWXGoogleFullScreen.this.grantReward();
                    }
                });
            }
            else{
                googleAd.setFullScreenContentCallback(new GoogleDelegate());
                googleAd.show(activity);
            }
            return true;
        }
        catch(Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    private class GoogleDelegate extends FullScreenContentCallback {
        @Override
        public void onAdDismissedFullScreenContent() {
            try{
                MWXGoogleFullScreen.this.dismiss();
            }
            catch(Throwable t){
                t.printStackTrace();
            }
        }
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            Log.e("MWX2", "onAdFailedToShowFullScreenContent");
            try{
                // The SDK error detail is not passed on; listeners receive an empty message.
                MWXGoogleFullScreen.this.displayError("");
            }
            catch(Throwable t){
                t.printStackTrace();
            }
        }
        @Override
        public void onAdShowedFullScreenContent() {}

        @Override
        public void onAdClicked() {
            try{
                MWXGoogleFullScreen.this.click();
            }
            catch(Throwable t){
                t.printStackTrace();
            }
        }
    }
}
