/*
 * Connects the host ad controller to Google Ad Manager through the Mobile Ads SDK, loading and
 * showing full-screen interstitial or rewarded ads and also banner views. startNet starts the SDK
 * once per controller, and request waits until the controller's admobInitialized flag is set
 * before realRequest builds a targeted request and loads the ad. Load and paid-event callbacks set
 * adReady and adPrice, which isAdReady, getRealPrice and the refresh logic read. display hands the
 * loaded ad to admobDelegate, whose callbacks report dismissal, reward, click and show errors back
 * to the base adapter. Banners follow their own order: getBanner, then getBannerView, then
 * clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdValue.PrecisionType;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class MWGAMAdapter extends MWAdNetAdapter {
    /**
     * Loaded interstitial, or null when none is loaded; rewarded mode uses rewardedAd instead.
     */
    private AdManagerInterstitialAd ad;
    /**
     * bannerView is the banner being loaded, and displayView is the one handed out for display;
     * getBannerView moves the first into the second.
     */
    private AdManagerAdView bannerView, displayView;
    /**
     * needReward and rewardDismissed together decide when adRewarded fires, because the reward and
     * the dismissal callbacks can arrive in either order.
     */
    private boolean adReady, needReward, rewardDismissed;
    private admobDelegate displayCallback;
    private RewardedAd rewardedAd;
    private MWAdNetAdapter instance;
    /**
     * Value from the latest paid event, in SDK micros, kept only for USD values of known precision
     * and otherwise 0. request and getBanner reset it to 0.
     */
    private long adPrice;
    /**
     * Bid ladder for bidder mode: 200 ascending prices that startNet builds.
     */
    private double[] matchprices;
    /**
     * Ladder price sent with the latest bidder request, or 0 when none matched.
     */
    private double requestedPrice;
    private AdManagerAdRequest adRequest;

    /**
     * Failed banner loads counted across getBanner calls; only adapterInit resets the count.
     */
    private int bannerErrors;


    /**
     * Lets SDK start-up run on its own thread. Any exception is printed so it cannot end that
     * thread with an uncaught error.
     */
    private Runnable InitializeGAMTask = new Runnable() {
        @Override
        public void run() {
            try {
                initializeGAM();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable DelayRequestTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Removes any other pending post of this task, so several delayed requests posted
                // before it runs end up as a single load.
                controller.getHandler().removeCallbacks(DelayRequestTask);
            } catch (Throwable e) {
            }
            try {
                realRequest();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void adapterInit(JSONObject dict) {
        netName = "GAM";
        tdPlacementID = netID;
        instance = this;
        bannerErrors = 0;
        if ( refreshOpt > 1 )
            controller.logConfigError("GAM only supports a refresh value of 1 source=" + sourceName);
    }

    @Override
    public String getSDKVersion() {
        try {
            return MobileAds.getVersion().toString();
        } catch ( Throwable e ) {
            return "error";
        }
    }

    @Override
    public double getRealPrice() {
        // A paid-event value takes priority. For example, 2500 micros gives 2.5. Without one, a
        // bidder falls back to the price it asked for.
        if ( adPrice==0 ) {
            if ( bidder )
                return requestedPrice;
            return 0;
        } else
            return adPrice/1000.0;
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> event) {
        double realPrice= getRealPrice();
        // A zero price is left out of the event instead of being sent as "0.0".
        if ( realPrice==0 )
            return;
        event.put("price", String.valueOf(realPrice));
    }


    private void initializeGAM() {
        log("initializeGAM");
        // sdkInitTime begins as the start timestamp and becomes the elapsed duration when the
        // completion callback subtracts it.
        sdkStartTime = System.currentTimeMillis();
        sdkInitTime = sdkStartTime;
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                log("GAM initialization complete");
                // Setting this shared flag is what lets later request and getBanner calls go ahead
                // past their not-initialized checks.
                controller.admobInitialized = true;
                sdkInitTime = System.currentTimeMillis() - sdkInitTime;
                controller.addSWSDKInitEvent(instance, null, netName, getSDKVersion());
            }
        });

    }

    @Override
    public boolean startNet() {
        displayCallback = new admobDelegate();
        // The controller flag makes the SDK start only once, even if several adapters share the
        // controller.
        if (!controller.admobStarted) {
            controller.admobStarted =true;
            if ( controller.admobBackgroundInit) {
                Thread thread = new Thread(InitializeGAMTask);
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            } else {
                initializeGAM();
            }
        }
        if ( bidder ) {
            // price points in steps of 0.25 used for bid matching
            matchprices = new double[200];
            double low = 0.0;
            // Fills the ladder with 0.25, 0.50, and so on up to 50.00.
            for ( int i=0; i<matchprices.length; i++ ) {
                low += 0.25;
                matchprices[i] = low;
            }
        }
        return true;
    }

    private double getBidFloor() {
        // The floor is the highest of the controller's bid price and the active prices of normal
        // tiers, plus 0.01. For example, with 1.30 the floor is 1.31. If an exception occurs, the
        // value found so far is kept.
        double bidFloor = 0;
        try {
            bidFloor = controller.getBidPrice();
            if (controller.tiers != null) {
                for (MWAdNetTier tier : controller.tiers) {
                    if (tier.isNormalTier()) {
                        double price = tier.getActiveAdPrice();
                        if (price > bidFloor)
                            bidFloor = price;
                    }
                }
            }
        } catch ( Throwable e ) {e.printStackTrace();}
        bidFloor += 0.01;
        return bidFloor;
    }

    private String formatPrice(Double d) {
        // Locale.ENGLISH keeps a dot as the decimal separator in the targeting value whatever the
        // device locale.
        return String.format(Locale.ENGLISH,"%.2f", d);
    }

    private String matchBid() {
        // Reset first, so a miss leaves requestedPrice at 0, which haveHighestPrice and
        // getRealPrice read as no bid.
        requestedPrice = 0.0;
        if ( matchprices==null )
            return null;
        double bidFloor = getBidFloor();
        if ( bidFloor == 0 ) {
            requestedPrice= matchprices[0];
            return formatPrice(matchprices[0]);
        }
        // Picks the first ladder step strictly above the floor. A floor of 1.31 gives "1.50". A
        // floor of 50.01 or more matches nothing and returns null.
        for ( int i=0; i<matchprices.length; i++ ) {
            if (matchprices[i] > bidFloor) {
                requestedPrice = matchprices[i];
                return formatPrice(matchprices[i]);
            }
        }
        return null;
    }

    @Override
    public double getAdPrice() {
        // active ad price for display
        if ( bidder && isAdReady() )
            return requestedPrice;
        return super.getAdPrice();
    }

    private boolean haveHighestPrice() {
        double bidFloor = getBidFloor();
        if (bidFloor == 0)
            return true;
        if ( requestedPrice == 0 )
            return false;
        // Keeps the current ad if its requested price still meets the floor. For example, 1.50
        // against 1.31 keeps it, and 1.25 against 1.31 discards it.
        if (requestedPrice >= bidFloor)
            return true;
        return false;
    }

    @Override
    public void refresh() {
        log("refresh");
        // Skips the call while a refresh or a request is already running, so loads do not overlap.
        if ( refreshing || requestInProgress )
            return;
        if ( attempts<1 ) {
            log("no refresh attempts exceeded");
            return;
        }
        refreshing = true;
        // Only refreshOpt 1 reloads. With any other value the refreshing flag is cleared again
        // right away.
        if (refreshOpt == 1 ) {
            if ( isAdReady() ) {
                // A ready ad that still meets the floor is kept and no request is made.
                if (haveHighestPrice())
                    return;
                // Records the discarded ad's value, then clears adReady, adPrice and ad before
                // adExpired and the new request.
                swRefreshOldPrice = getRealPrice();
                log("refresh discarding ad worth " + swRefreshOldPrice);
                adReady = false;
                adPrice = 0;
                ad = null;
                adExpired();
            }
            request();
        } else {
            refreshing = false;
        }
    }

    private boolean realRequest() {
        adReady = false;
        controller.updateSounds();
        // Mutes the app when sounds are off. Unmuting is left to display, which sets the state
        // again before an interstitial is shown.
        if ( !controller.sounds )
            MobileAds.setAppMuted(true);
        if ( bidder ) {
            String matchedPrice = matchBid();
            // With no ladder step above the floor, the failure is reported through requestError
            // and no load starts.
            if ( matchedPrice==null ) {
                requestError();
                return false;
            }
            // Bidder requests carry the matched ladder price under the "mw-price" custom targeting
            // key. Other requests use priceFloorString under the same key when it is set.
            adRequest = new AdManagerAdRequest.Builder().addCustomTargeting("mw-price", matchedPrice).build();
        } else if(priceFloorString != null) {
            adRequest = new AdManagerAdRequest.Builder().addCustomTargeting("mw-price", priceFloorString).build();
        }else {
            adRequest = new AdManagerAdRequest.Builder().build();
        }
        if ( rewarded ) {
            // Clears the previous rewarded ad so isAdReady reports false until this load succeeds.
            rewardedAd = null;
            RewardedAd.load(activity, netID,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        log("onAdFailedToLoad "+loadAdError.getMessage());
                        rewardedAd = null;
                        requestError();
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        // Paid events fire when the ad earns revenue, so adPrice is filled only
                        // after loading, and getRealPrice falls back until then.
                        rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                log(String.format("impression-level ad revenue %d microcents in currency %s of precision %s",
                                        adValue.getValueMicros(), adValue.getCurrencyCode(), adValue.getPrecisionType()));
                                adPrice = 0;
                                // Non-USD or unknown-precision values leave adPrice at 0, so they
                                // never enter price comparisons.
                                if ( adValue.getPrecisionType()!=PrecisionType.UNKNOWN && adValue.getCurrencyCode()!=null &&
                                                adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
                                    adPrice = adValue.getValueMicros();
                                }
                            }
                        });
                        adReady = true;
                        requestSuccess();
                    }
                });
        } else {
            ad = null;
            AdManagerInterstitialAd.load(activity, netID,
                adRequest, new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        ad = interstitialAd;
                        ad.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                log(String.format("impression-level ad revenue %d microcents in currency %s of precision %s",
                                        adValue.getValueMicros(), adValue.getCurrencyCode(), adValue.getPrecisionType()));
                                adPrice = 0;
                                if ( adValue.getPrecisionType()!=PrecisionType.UNKNOWN && adValue.getCurrencyCode()!=null &&
                                        adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
                                    adPrice = adValue.getValueMicros();
                                }
                            }
                        });
                        adReady = true;
                        // A load that finishes a refresh marks the result as a refresh and holds
                        // requestInProgress, which keeps refresh from starting again.
                        if (refreshing ) {
                            swRefresh = true;
                            requestInProgress = true;
                            refreshing = false;
                            log("refresh obtained new ad worth " + getRealPrice());
                        }
                        requestSuccess();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        log("onAdFailedToLoad "+loadAdError.getMessage());
                        ad = null;
                        // A failed refresh sets the same flags as a successful one before
                        // reporting the error.
                        if (refreshing ) {
                            swRefresh = true;
                            requestInProgress = true;
                            refreshing = false;
                        }
                        requestError();
                    }
                });
        }
        return true;
    }

    @Override
    public boolean request() {
        // Clears readiness and price at once, so the old ad is not reported as ready while the new
        // load is pending.
        adReady = false;
        adPrice = 0;
        // Handler posts and SDK loads must run on the main thread. Calls from other threads are
        // handed over through runOnUiThread, and in that case the return value is always true.
        if ( Looper.getMainLooper().getThread()==Thread.currentThread()) {
            if ( !controller.admobInitialized ) {
                log("Request delayed, not yet initialized");
                // Retries through DelayRequestTask every second until the SDK reports it is
                // initialized.
                controller.getHandler().postDelayed(DelayRequestTask, 1000);
                return true;
            }
            if ( bidder ) {
                // Bidder requests always wait 3 seconds before matching a bid, so they see tier
                // prices that may change in the meantime.
                controller.getHandler().postDelayed(DelayRequestTask, 3000);
                return true;
            }
            // Returns false here only when no bid matched.
            return realRequest();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!controller.admobInitialized) {
                            log("Request delayed, not yet initialized");
                            controller.getHandler().postDelayed(DelayRequestTask, 1000);
                            return;
                        }
                        if (bidder) {
                            controller.getHandler().postDelayed(DelayRequestTask, 3000);
                            return;
                        }
                        realRequest();
                    } catch (Throwable e) {
                        controller.logCriticalError("* exception in request for " + netName, e);
                        requestError();
                        disableAdapter();
                    }
                }
            });
            return true;
        }
    }

    @Override
    public boolean isAdReady() {
        // Ready means the flag is set and the object for the current mode is loaded.
        if (rewarded) {
            if(rewardedAd==null)
                return false;
        } else {
            if(ad==null)
                return false;
        }
        return adReady;
    }

    private void displayOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rewarded) {
                        rewardedAd.setFullScreenContentCallback(displayCallback);
                        // If the user earns the reward after dismissal has already happened,
                        // adRewarded is called at once. Otherwise needReward waits for the
                        // dismissal callback.
                        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                if (rewardDismissed)
                                    adRewarded();
                                else
                                    needReward = true;
                            }
                        });
                    } else {
                        if (controller.sounds)
                            MobileAds.setAppMuted(false);
                        else
                            MobileAds.setAppMuted(true);
                        ad.setFullScreenContentCallback(displayCallback);
                        ad.show(activity);
                    }
                } catch (Throwable e) {
                    controller.logCriticalError("Exception showing AdMob", e);
                }
            }
        });
    }

    @Override
    public boolean display() {
        // Clears adReady before showing, so a second display call for the same ad returns false.
        if ( !isAdReady() )
            return false;
        adReady = false;
        // Resets the reward handshake for this showing.
        rewardDismissed = false;
        needReward = false;
        controller.setNoStartStop();
        if ( Looper.getMainLooper().getThread()==Thread.currentThread()) {
            if (rewarded) {
                rewardedAd.setFullScreenContentCallback(displayCallback);
                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        if ( rewardDismissed )
                            adRewarded();
                        else
                            needReward = true;
                    }
                });
            } else {
                // Only this main-thread interstitial path calls silenceForDSP.
                controller.silenceForDSP(netName, null);
                if (controller.sounds)
                    MobileAds.setAppMuted(false);
                else
                    MobileAds.setAppMuted(true);
                ad.setFullScreenContentCallback(displayCallback);
                ad.show(activity);
            }
        } else {
            displayOnUIThread();
        }
        return true;
    }

    /**
     * Full-screen callback shared by all shows, created in startNet. Because of that, display must
     * not run before startNet.
     */
    private class admobDelegate extends FullScreenContentCallback
    {

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            log("onAdFailedToShowFullScreenContent");
            displayError();
        }

        public void onAdDismissedFullScreenContent() {
            // For rewarded ads, a reward earned before dismissal is delivered here. Otherwise
            // rewardDismissed lets the earn callback deliver it.
            adDismissed();
            // a reward earned before dismissal is delivered now, otherwise on earning
            if ( rewarded ) {
                if ( needReward )
                    adRewarded();
                else
                    rewardDismissed = true;
            }
        }

        public void onAdClicked() {
            reportClick();
        }

        @Override
        public void onAdShowedFullScreenContent() {

        }

    }

    /**
     * Sends the show failure as a display error event labelled by ad type.
     */
    private void displayError() {
        // called from onAdFailedToShowFullScreenContent
        if ( rewarded )
            controller.addSWDisplayErrorEvent("rewarded", this, "ERROR");
        else
            controller.addSWDisplayErrorEvent("interstitial",this, "ERROR" );
    }

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    // BANNER support
    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public View getBannerView() {
        // Hands the loaded banner over for display and clears bannerView, so the next getBanner
        // builds a fresh view.
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    @Override
    public boolean getBanner(Activity activity) {
        try {
            log("getBanner");
            adPrice = 0;
            // only reports an error when not called on the main thread
            try {
                if (Looper.getMainLooper().getThread() != Thread.currentThread())
                    controller.logCriticalError("getBanner should be called on main thread", null);
            } catch (Throwable e) {}
            if ( !controller.admobInitialized ) {
                log("getBanner not yet initialized");
                return false;
            }
            requestStartTime = System.currentTimeMillis();
            bannerView = new AdManagerAdView(activity);
            // Tablets get a leaderboard-sized banner and other devices the standard banner size.
            if ( MWAdNetController.tablet )
                bannerView.setAdSize(AdSize.LEADERBOARD);
            else
                bannerView.setAdSize(AdSize.BANNER);
            bannerView.setAdUnitId(netID);
            bannerView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    try {
                    responseTime = System.currentTimeMillis() - requestStartTime;
                    if (activeTier != null)
                        activeTier.bannerLoaded(instance);
                    } catch (Throwable e) {e.printStackTrace();}
                }

                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    try {
                        log("onAdFailedToLoad "+loadAdError.getMessage());
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        bannerErrors++;
                        // Disables the adapter once failures exceed attempts. For example, with
                        // attempts at 3, the fourth failure disables it.
                        if ( bannerErrors>attempts )
                            disableAdapter();
                        if (activeTier != null)
                            activeTier.bannerLoadFailed(instance);
                    } catch (Throwable e) {e.printStackTrace();}
                }

                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                    // on first click we should report the click
                    if ( !clicked )
                        controller.addSWClickEvent("banner", instance);
                    clicked = true;
                }

                @Override
                public void onAdClosed() {
                }
            });
            bannerView.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    adPrice = 0;
                    if ( adValue.getPrecisionType()!=PrecisionType.UNKNOWN && adValue.getCurrencyCode()!=null &&
                            adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
                        adPrice = adValue.getValueMicros();
                    }
                    // Each banner paid event is also reported as a banner impression, whatever the
                    // currency.
                    controller.addSWImpressionEvent("banner", instance);
                }
            });
            // Banner requests use only priceFloorString targeting and never the bid ladder.
            if(priceFloorString != null) {
                adRequest = new AdManagerAdRequest.Builder().addCustomTargeting("mw-price", priceFloorString).build();
            }else {
                adRequest = new AdManagerAdRequest.Builder().build();
            }
            bannerView.loadAd(adRequest);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void clearBanner() {
        try {
            log("clearBanner");
            if (displayView != null) {
                // Detaches the view from its parent and removes its listener before destroy.
                // dismissTime is stamped before adDisplayEvent so the event can use it.
                ViewGroup vg = (ViewGroup) (displayView.getParent());
                if (vg != null)
                    vg.removeView(displayView);
                displayView.setAdListener(null);
                displayView.destroy();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked = false;
            }
        } catch ( Throwable e ) {
            e.printStackTrace();
            // If cleanup fails, any banner still loading is also dropped.
            bannerView = null;
        }
    }

    // BIDDING support
    @Override
    public boolean supportsBidder() {
        return true;
    }
}
