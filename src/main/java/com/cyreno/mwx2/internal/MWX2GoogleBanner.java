/*
 * Loads a Google Mobile Ads banner from a bid payload and reports the result to the owning banner.
 * processPayload sizes the view, attaches a listener and starts the load. The listener adds the
 * view to the banner on load and passes failures and clicks on to it. clearBanner detaches and
 * destroys the view.
 */
package com.cyreno.mwx2.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class MWX2GoogleBanner extends MWX2BannerBidder {
    private AdView bannerView;


    @Override
    public boolean processPayload() {
        try {
            bannerView = new AdView(this.banner.activity);

            // A width of 728 selects LEADERBOARD; every other width uses the standard BANNER size.
            if (width == 728) {
                bannerView.setAdSize(AdSize.LEADERBOARD);
            } else {
                bannerView.setAdSize(AdSize.BANNER);
            }
            // The inherited placement is used directly as the ad unit id.
            bannerView.setAdUnitId(placement);

            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // These callbacks have no try/catch, so an exception thrown by banner code is
                    // not caught here.
                    MWX2GoogleBanner.this.banner.addView(MWX2GoogleBanner.this.bannerView);

                    MWX2GoogleBanner.this.banner.bidderLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    MWX2GoogleBanner.this.banner.bidderError(loadAdError.getMessage());
                }

                @Override
                public void onAdClicked() {
                    MWX2GoogleBanner.this.banner.bidderClicked();
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {

                }
            });


            // The bid payload goes in as the ad string; nothing else is added to the request.
            AdRequest adRequest = new AdRequest.Builder().setAdString(payload).setRequestAgent("gbid_for_inhouse").build();
            bannerView.loadAd(adRequest);
            // True means the request was issued, not that an ad loaded.
            return true;

        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public void clearBanner() {
        try {
            if (bannerView != null) {
                // The listener is removed first so this view sends no further callbacks to the
                // banner once it is cleared.
                bannerView.setAdListener(null);
                bannerView.destroy();
                bannerView = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
}
