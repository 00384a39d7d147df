/*
 * Loads a Facebook Audience Network banner from a bid payload and reports the result to the owning
 * banner. processPayload builds the view, attaches a listener and starts the load. The listener
 * later adds the view to the banner and passes load, error and click events on to it. clearBanner
 * destroys the view so a later processPayload starts fresh.
 */
package com.cyreno.mwx2.internal;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class MWX2FANBanner extends MWX2BannerBidder {
    private AdView bannerView;


    @Override
    public boolean processPayload() {
        try {
            // Only a width of exactly 728 gets the 90-high size; any other width falls back to the
            // 50-high one.
            if (width == 728) {
                bannerView = new AdView(this.banner.activity, this.placement, AdSize.BANNER_HEIGHT_90);
            } else {
                bannerView = new AdView(this.banner.activity, this.placement, AdSize.BANNER_HEIGHT_50);
            }

            AdListener listener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    // Callbacks are wrapped so an exception in banner code stays out of the SDK's
                    // callback.
                    try {
                        MWX2FANBanner.this.banner.bidderError(error.getErrorMessage());

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        // The view is attached before bidderLoaded, so the banner already holds
                        // the ad when it is notified.
                        MWX2FANBanner.this.banner.addView(MWX2FANBanner.this.bannerView);

                        MWX2FANBanner.this.banner.bidderLoaded();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    MWX2FANBanner.this.banner.bidderClicked();
                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };

            bannerView.loadAd(bannerView.buildLoadAdConfig().withAdListener(listener).withBid(payload).build());
            // True only means the load was requested; the outcome arrives through the listener.
            return true;

        } catch (Throwable t) {
            t.printStackTrace();
            // If loadAd throws after the AdView was built, bannerView stays set, so clearBanner
            // still destroys it.
            return false;
        }
    }


    @Override
    public void clearBanner() {
        try {
            // Because of the null check, calling this before processPayload or twice in a row does
            // nothing.
            if (bannerView != null) {
                bannerView.destroy();
                bannerView = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
}
