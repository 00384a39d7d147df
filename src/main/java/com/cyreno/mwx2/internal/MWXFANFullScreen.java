/*
 * Loads either a rewarded video or an interstitial from a bid payload, with this object listening
 * to both. processPayload must run before display, because display shows the ad it built. SDK
 * callbacks map onto the base class actions: load success or error, click, dismiss and, for
 * rewarded ads, granting the reward.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class MWXFANFullScreen extends MWXFullScreenBidder implements RewardedVideoAdListener, InterstitialAdListener {
    private RewardedVideoAd rewardedAd;
    private InterstitialAd interstitialAd;


    @Override
    public boolean processPayload() {
        try {
            // display reads this flag again, so it must not change between load and show.
            // Otherwise the other ad field is null, and the resulting exception makes display
            // return false.
            if (this.rewarded) {
                rewardedAd = new RewardedVideoAd(this.activity, placement);

                rewardedAd.loadAd(rewardedAd.buildLoadAdConfig().withAdListener(this).withBid(this.payload).build());
            } else {
                interstitialAd = new InterstitialAd(this.activity, placement);
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(this).withBid(this.payload).build());
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public boolean display() {
        try {
            boolean show;
            if (this.rewarded)
                show = rewardedAd.show();
            else
                show = interstitialAd.show();

            // If show returns false, it is logged and reported as a failed display, with no
            // exception.
            if (show) {
                return true;
            } else {
                Log.e("MWX2", "FAN show returned false");
                return false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        // The reward is granted when the video completes, not when it is closed.
        grantReward();
    }

    @Override
    public void onRewardedVideoClosed() {
        // Closing a rewarded ad and dismissing an interstitial both end up in dismiss.
        dismiss();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // The SDK error message is prefixed with "FAN:" so the source of the load error is
        // visible.
        loadError("FAN:" + error.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        loadSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {
        click();
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        dismiss();
    }
}
