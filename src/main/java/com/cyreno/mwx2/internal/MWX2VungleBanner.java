/*
 * Loads a Vungle banner from a bid payload, with the class acting as its own listener.
 * processPayload creates the ad, registers this object as the listener and loads the payload.
 * onAdLoaded attaches the banner view and reports success, and failures and clicks are also
 * forwarded to the banner. clearBanner ends the ad and detaches it. The other lifecycle callbacks
 * are ignored.
 */
package com.cyreno.mwx2.internal;

import com.vungle.ads.BannerAd;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BannerAdSize;
import com.vungle.ads.BaseAd;
import com.vungle.ads.VungleError;

public class MWX2VungleBanner extends MWX2BannerBidder implements BannerAdListener {
    private BannerAd bannerAd;


    @Override
    public boolean processPayload() {
        try {
            // A width of exactly 728 gets the leaderboard size; any other width gets the standard
            // banner.
            if (this.width == 728) {
                bannerAd = new BannerAd(this.banner.activity, this.placement, BannerAdSize.BANNER_LEADERBOARD);
            } else {
                bannerAd = new BannerAd(this.banner.activity, this.placement, BannerAdSize.BANNER);
            }
            // The listener is set before load so the load result reaches this object.
            bannerAd.setAdListener(this);
            bannerAd.load(this.payload);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public void clearBanner() {
        try {
            if (bannerAd == null) {
                return;
            }
            // finishAd runs before the listener is cleared; the null check above makes repeated
            // clears harmless.
            bannerAd.finishAd();
            bannerAd.setAdListener(null);
            bannerAd = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Override
    public void onAdEnd(BaseAd baseAd) {

    }

    @Override
    public void onAdStart(BaseAd baseAd) {

    }

    @Override
    public void onAdImpression(BaseAd baseAd) {

    }

    @Override
    public void onAdLoaded(BaseAd baseAd) {
        try {
            // A load callback that arrives after clearBanner finds bannerAd null and is dropped
            // without notifying the banner.
            if (bannerAd != null) {
                this.banner.addView(bannerAd.getBannerView());
                this.banner.bidderLoaded();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // An exception while attaching the view becomes a bidder error; its message may be
            // null.
            this.banner.bidderError(t.getMessage());
        }
    }

    @Override
    public void onAdFailedToLoad(BaseAd baseAd, VungleError vungleError) {
        this.banner.bidderError(vungleError.getMessage());

    }

    @Override
    public void onAdFailedToPlay(BaseAd baseAd, VungleError vungleError) {

    }

    @Override
    public void onAdLeftApplication(BaseAd baseAd) {

    }

    @Override
    public void onAdClicked(BaseAd baseAd) {
        this.banner.bidderClicked();
    }
}
