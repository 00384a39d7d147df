/*
 * Connects the BidMachine SDK to the MWAdNetAdapter framework for interstitial, rewarded and
 * banner ads. startNet sets up the SDK once per process, passing consent and targeting. request
 * either posts RequestTask to run later or calls finishRequest directly; finishRequest builds a
 * price-floor request and loads the ad. SDK callbacks store the auction result in info, which
 * feeds the price and event methods. The interstitial callbacks arrive at this class itself, while
 * rewarded and banner callbacks go to anonymous listeners. display shows the ready ad, and refresh
 * with refreshOpt 1 discards a ready interstitial and requests a replacement, coordinated through
 * the refreshing and displaying flags.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.bidmachine.BidMachine;
import io.bidmachine.PriceFloorParams;
import io.bidmachine.TargetingParams;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.banner.BannerView;
import io.bidmachine.banner.SimpleBannerListener;
import io.bidmachine.interstitial.InterstitialAd;
import io.bidmachine.interstitial.InterstitialListener;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.rewarded.RewardedAd;
import io.bidmachine.rewarded.RewardedRequest;
import io.bidmachine.rewarded.SimpleRewardedListener;
import io.bidmachine.utils.BMError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The class is its own interstitial listener, so the onAd* methods at the end receive interstitial
 * callbacks, while rewarded and banner callbacks come through anonymous listeners that write into
 * the same fields.
 */
public class MWBidMachineAdapter extends MWAdNetAdapter implements InterstitialListener {
    /**
     * Static, so the SDK setup in startNet runs once for all adapter instances; it is set only
     * after initialize and targeting have been issued.
     */
    protected static boolean bmInitialized;

    /**
     * Lets the banner listener reach the outer bannerView field and pass this adapter to the tier,
     * since inside the callback the parameter name shadows the field.
     */
    private MWBidMachineAdapter instance;
    private BannerRequest bannerRequest;
    private InterstitialRequest interstitialRequest;
    private RewardedRequest rewardedRequest;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private BannerView bannerView;
    /**
     * The banner handed out by getBannerView; bannerView then holds only a banner that is loading
     * or not yet taken, and clearBanner removes and destroys this one.
     */
    private BannerView displayView;
    /**
     * True from display until the ad closes or fails to show; onAdShowFailed logs a display error
     * only while it is set.
     */
    private boolean displaying;
    /**
     * Counts banner load failures over the adapter's life; it is reset only in adapterInit.
     */
    private int bannerErrors;
    /**
     * Auction result of the last loaded ad, cleared at each new request and when refresh discards
     * an ad; while null the price methods fall back or return zero.
     */
    private AuctionResult info;
    /**
     * Holds a reward that arrived before the rewarded ad was dismissed, so onAdClosed can report
     * it after adDismissed.
     */
    private boolean bmReward;

    @Override
    public void adapterInit(JSONObject config) {
        instance = this;
        netName = "BidMachine";
        tdPlacementID = netID;
        // Without an app URL the adapter is marked unusable, because startNet passes this URL to
        // targeting as the store URL.
        if (controller.appURL == null || controller.appURL.length() == 0) {
            unusable = true;
            controller.logConfigError("appurl must be configured in the Options section source=" + sourceName);
        }
        // Values above 1 are only logged: refresh acts when the value is exactly 1 and otherwise
        // requests nothing.
        if (refreshOpt > 1) {
            controller.logConfigError("BidMachine only supports a refresh value of 1 source=" + sourceName);
        }
        bannerErrors = 0;
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> eventInfo) {
        if (info == null) {
            return;
        }
        // Only the first advertiser domain is reported.
        if (info.getAdDomains() != null && info.getAdDomains().length > 0) {
            eventInfo.put("advertiser", info.getAdDomains()[0]);
        }
        if (info.getDemandSource() != null) {
            eventInfo.put("bidder", info.getDemandSource());
        }
        eventInfo.put("price", String.valueOf(info.getPrice()));
    }

    @Override
    public double getAdPrice() {
        // With no auction result the base class price applies; with one, the price counts only
        // while the ad can still be shown, so an expired or spent ad reports 0.
        if (info == null) {
            return super.getAdPrice();
        }
        if (!isAdReady()) {
            return 0.0;
        }
        return info.getPrice();
    }

    @Override
    public double getRealPrice() {
        // Unlike getAdPrice, this returns the auction price even when the ad is no longer ready;
        // refresh relies on this to record the value of the ad it discards.
        if (info == null) {
            return 0.0;
        }
        return info.getPrice();
    }

    @Override
    public String getAdResponseInfo() {
        if (info == null) {
            return null;
        }
        return info.toString();
    }

    @Override
    public boolean shouldCheckNetID() {
        return false;
    }

    @Override
    public boolean supportsBidder() {
        return true;
    }

    @Override
    public int supportsRVBidder() {
        // start at 2 cents with BidMachine
        if (priceFloor >= .02) {
            return 0;
        }
        return 1;
    }

    @Override
    public boolean startNet() {
        // The SDK setup is process-wide, so later adapters skip consent and targeting and reuse
        // the first setup.
        if (bmInitialized) {
            return true;
        }

        // Consent flags are set before initialize is called, and the consent string is passed only
        // when consent was obtained.
        if (controller.subjectToGDPR) {
            BidMachine.setSubjectToGDPR(true);
            if (controller.consentObtained) {
                BidMachine.setConsentConfig(true, controller.tcfString);
            }
        }
        BidMachine.initialize(activity, netID);
        // Targeting marks the app as free and in the games store category, uses the configured app
        // URL as the store URL, and blocks five IAB advertiser categories.
        TargetingParams targetingParams = new TargetingParams();
        targetingParams.setPaid(false);
        targetingParams.setStoreUrl(controller.appURL);
        targetingParams.setStoreCategory("games");
        targetingParams.addBlockedAdvertiserIABCategory("IAB7-39");
        targetingParams.addBlockedAdvertiserIABCategory("IAB11");
        targetingParams.addBlockedAdvertiserIABCategory("IAB23");
        targetingParams.addBlockedAdvertiserIABCategory("IAB25");
        targetingParams.addBlockedAdvertiserIABCategory("IAB26");
        BidMachine.setTargetingParams(targetingParams);
        bmInitialized = true;

        return true;
    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public String getSDKVersion() {
        return "2.3.3";
    }

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    /**
     * Wraps a single price in a floor object; the price is logged only for bidder adapters.
     */
    private PriceFloorParams setupPricefloor(double price) {
        if (bidder) {
            log("setupPricefloor "+price);
        }
        PriceFloorParams priceFloorParams = new PriceFloorParams();
        priceFloorParams.addPriceFloor(price);
        return priceFloorParams;
    }

    /**
     * Starts from the controller's bid price, raises it to the highest active price among normal
     * tiers, then adds a margin. Example: bid price 0.50 with normal tiers at 0.40 and 0.80 gives
     * 0.80; with bmMargin 10 and refreshOpt 1 the result is 0.80 + 0.08 = 0.88, and otherwise
     * 0.81.
     */
    private double getBidFloor() {
        double floor = 0;
        // A failure while reading prices keeps whatever floor had been reached so far.
        try {
            floor = controller.getBidPrice();
            if (controller.tiers != null) {
                for (MWAdNetTier t : controller.tiers) {
                    if (t.isNormalTier()) {
                        double price = t.getActiveAdPrice();
                        if (price > floor) {
                            floor = price;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // add 1 cent unless a margin percentage is configured
        double add = 0.01;
        // With a margin of 0, or with refreshOpt other than 1, the flat one cent stays.
        if (controller.bmMargin > 0 && refreshOpt == 1) {
            add = floor * ((double) controller.bmMargin / 100);
            log("floor "+floor+" margin "+add);
        }

        return floor + add;
    }

    @Override
    public void refresh() {
        log("refresh");

        // A refresh already under way is not started again.
        if (refreshing) {
            return;
        }
        // With no attempts configured, no refresh is made.
        if (attempts < 1) {
            log("no refresh attempts exceeded");
            return;
        }
        refreshing = true;

        if (refreshOpt == 1) {
            // A ready ad is thrown away so the new request can replace it; its price is kept in
            // swRefreshOldPrice and info is cleared so it no longer prices the slot.
            if (isAdReady()) {
                swRefreshOldPrice = getRealPrice();
                log("refresh discarding ad worth "+swRefreshOldPrice);
                if (interstitialAd != null) {
                    interstitialAd.setListener(null);
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
                info = null;
                adExpired();
            }
            request();
        } else {
            // Any refreshOpt other than 1 clears the flag set above and requests nothing.
            refreshing = false;
        }
    }

    /**
     * Does the actual load: it resets reward and auction state, then builds a floor-priced request
     * for the rewarded or interstitial format and loads it, and the results arrive through the
     * listener callbacks.
     */
    private void finishRequest() {
        bmReward = false;
        info = null;
        // Fails the request at once if the SDK has not finished initializing.
        if (!BidMachine.isInitialized()) {
            requestMsg = "ERROR";
            requestMsgError = "SDK not init";
            requestError();
        } else {
            if (rewarded) {
                // Any earlier rewarded ad is detached and destroyed first, so its callbacks cannot
                // touch the new state.
                if (rewardedAd != null) {
                    rewardedAd.setListener(null);
                    rewardedAd.destroy();
                    rewardedAd = null;
                }
                // The placement is set only when a zone ID is configured.
                if (zoneID != null) {
                    rewardedRequest = new RewardedRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .setPlacementId(zoneID)
                            .build();
                } else {
                    rewardedRequest = new RewardedRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .build();
                }
                rewardedAd = new RewardedAd(activity);
                rewardedAd.setListener(new SimpleRewardedListener() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        // The auction result is read from the request before success is reported,
                        // so price queries made during requestSuccess already see it.
                        info = rewardedRequest.getAuctionResult();
                        requestSuccess();
                    }

                    @Override
                    public void onAdLoadFailed(RewardedAd rewardedAd, BMError bmError) {
                        requestError();
                    }

                    @Override
                    public void onAdClosed(RewardedAd rewardedAd, boolean finished) {
                        displaying = false;
                        // Dismissal is reported before any deferred reward.
                        adDismissed();
                        if (bmReward) {
                            adRewarded();
                            bmReward = false;
                        }
                    }

                    @Override
                    public void onAdRewarded(RewardedAd rewardedAd) {
                        // A reward that comes after dismissal is reported right away; one that
                        // comes during display waits for onAdClosed.
                        if (dismissed) {
                            adRewarded();
                        } else {
                            bmReward = true;
                        }
                    }

                    @Override
                    public void onAdShowFailed(RewardedAd rewardedAd, BMError bmError) {
                        // Handled as the interstitial's show failure is.
                        MWBidMachineAdapter.this.onAdShowFailed(null, bmError);
                    }

                    @Override
                    public void onAdExpired(RewardedAd ad) {
                        // The expired ad is detached and dropped, so isAdReady returns false until
                        // a new load succeeds.
                        adExpired();
                        if (rewardedAd != null) {
                            rewardedAd.setListener(null);
                            rewardedAd.destroy();
                            rewardedAd = null;
                        }
                    }

                    @Override
                    public void onAdClicked(RewardedAd ad) {
                        reportClick();
                    }
                });
                rewardedAd.load(rewardedRequest);
            } else {
                if (interstitialAd != null) {
                    interstitialAd.setListener(null);
                    interstitialAd.destroy();
                    interstitialAd = null;
                }

                double floor;
                // Bidders use the larger of the configured floor and getBidFloor and record it in
                // swAdRequestFloor; for example, a floor of 0.30 and a bid floor of 0.81 give
                // 0.81.
                if (bidder) {
                    floor = priceFloor;
                    double modFloor = getBidFloor();
                    if (modFloor > floor) {
                        floor = modFloor;
                    }
                    swAdRequestFloor = floor;
                } else {
                    floor = priceFloor;
                }
                if (zoneID != null) {
                    interstitialRequest = new InterstitialRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(floor))
                            .setPlacementId(zoneID)
                            .build();
                } else {
                    interstitialRequest = new InterstitialRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(floor))
                            .build();
                }
                interstitialRequest.request(activity);
                interstitialAd = new InterstitialAd(activity);
                // The interstitial callbacks for this load arrive at the onAd* methods of this
                // class.
                interstitialAd.setListener(this);
                interstitialAd.load(interstitialRequest);
            }
        }
    }

    // deferred request, run after a delay
    private Runnable RequestTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Removes any other pending post of this task, so several delayed posts collapse
                // into this one run.
                controller.getHandler().removeCallbacks(RequestTask);
            } catch (Throwable t) {}
            try {
                // Errors are caught so that a failure does not propagate out of run.
                finishRequest();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean request() {
        // Refreshing bidders always go through the delayed task, which calls finishRequest
        // directly and so skips both the initialization check and the displaying reset below.
        if (bidder && refreshOpt == 1) {
            // delay the request by the configured bidder delay
            controller.getHandler().postDelayed(RequestTask, controller.bmBidderDelay);
            return true;
        }

        if (!BidMachine.isInitialized()) {
            // SDK not initialized yet, try again later
            controller.getHandler().postDelayed(RequestTask, 2000);
            return true;
        }

        displaying = false;
        finishRequest();
        return true;
    }

    @Override
    public boolean isAdReady() {
        // Checks the rewarded or the interstitial ad depending on the rewarded flag. An expired ad
        // is reported, detached and destroyed here, so calling this method can change state. Any
        // exception yields false.
        try {
            if (!BidMachine.isInitialized()) {
                return false;
            }
            if (rewarded) {
                if (rewardedAd == null) {
                    return false;
                }
                if (rewardedAd.isExpired()) {
                    adExpired();
                    rewardedAd.setListener(null);
                    rewardedAd.destroy();
                    rewardedAd = null;
                    return false;
                }
                return rewardedAd.canShow();
            }
            if (interstitialAd == null) {
                return false;
            }
            if (interstitialAd.isExpired()) {
                adExpired();
                interstitialAd.setListener(null);
                interstitialAd.destroy();
                interstitialAd = null;
                return false;
            }
            return interstitialAd.canShow();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean display() {
        log("display()");
        // Shows nothing unless isAdReady passes, and that check also discards an expired ad.
        if (!isAdReady()) {
            return false;
        }
        controller.setNoStartStop();
        controller.silenceForDSP(netName, null);
        // Set before show, so that a show failure is logged as a display error.
        displaying = true;
        if (rewarded) {
            rewardedAd.show();
        } else {
            interstitialAd.show();
        }
        return true;
    }

    @Override
    public View getBannerView() {
        // Hands over the loaded banner: it moves into displayView and bannerView is cleared, so a
        // second call without a new load returns null.
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    @Override
    public boolean getBanner(Activity activity) {
        try {
            if (!BidMachine.isInitialized()) {
                return false;
            }
            // Tablets request 728x90 and other devices 320x50, each with the configured floor and,
            // when set, the placement.
            if (controller.isTablet()) {
                if (zoneID != null) {
                    bannerRequest = new BannerRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .setSize(BannerSize.Size_728x90)
                            .setPlacementId(zoneID)
                            .build();
                } else {
                    bannerRequest = new BannerRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .setSize(BannerSize.Size_728x90)
                            .build();
                }
            } else {
                if (zoneID != null) {
                    bannerRequest = new BannerRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .setSize(BannerSize.Size_320x50)
                            .setPlacementId(zoneID)
                            .build();
                } else {
                    bannerRequest = new BannerRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .setSize(BannerSize.Size_320x50)
                            .build();
                }
            }
            bannerView = new BannerView(this.activity);
            bannerView.setListener(new SimpleBannerListener() {
                @Override
                public void onAdLoaded(BannerView bannerView) {
                    // Loads are passed on only while a tier is active; a null field means
                    // getBannerView has already taken the banner.
                    if (activeTier != null) {
                        if (instance.bannerView == null) {
                            log("banerView is null");
                            return;
                        }
                        try {
                            // If the auction result cannot be read, info stays null and the prices
                            // fall back.
                            info = instance.bannerView.getAuctionResult();
                        } catch (Throwable t) {
                            t.printStackTrace();
                            info = null;
                        }
                        activeTier.bannerLoaded(instance);
                    }
                }

                @Override
                public void onAdLoadFailed(BannerView bannerView, BMError bmError) {
                    try {
                        // Once failures exceed attempts (for example, the fourth failure with
                        // attempts set to 3), the adapter is disabled, and the tier is still told
                        // about this failure.
                        bannerErrors++;
                        if (bannerErrors > attempts) {
                            disableAdapter();
                        }
                        // notify the tier of the failure
                        if (activeTier != null) {
                            activeTier.bannerLoadFailed(instance);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            bannerView.load(bannerRequest);
        } catch (Throwable t){
            log("Exception in getBanner");
            t.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void clearBanner() {
        try {
            log("clearBanner");
            // Only the displayed banner is cleared: it is detached from its parent and destroyed,
            // its display event is logged with the dismissal time, and clicked is reset.
            if (displayView != null) {
                ViewGroup parent = (ViewGroup) displayView.getParent();
                if (parent != null) {
                    parent.removeView(displayView);
                }
                displayView.setListener(null);
                displayView.destroy();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked = false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        // The auction result is stored before requestSuccess so the price methods can use it.
        if (interstitialRequest != null) {
            info = interstitialRequest.getAuctionResult();
        }
        // A load that ends a refresh marks the swap in swRefresh and clears refreshing so that
        // later refreshes can start.
        if (refreshing) {
            swRefresh = true;
            requestInProgress = true;
            refreshing = false;
            log("refresh obtained new ad worth "+getRealPrice());
        }

        requestSuccess();
    }

    @Override
    public void onAdLoadFailed(InterstitialAd interstitialAd, BMError bmError) {
        // A failure ends a refresh the same way a load does, so refreshing does not stay set.
        if (refreshing) {
            swRefresh = true;
            requestInProgress = true;
            refreshing = false;
        }
        requestError();
    }

    @Override
    public void onAdImpression(InterstitialAd interstitialAd) {
    }

    @Override
    public void onAdClosed(InterstitialAd interstitialAd, boolean finished) {
        displaying = false;
        adDismissed();
    }

    @Override
    public void onAdExpired(InterstitialAd ad) {
        // Follows the same steps as the rewarded expiry: report, then detach and destroy, so
        // isAdReady returns false.
        adExpired();
        try {
            if (interstitialAd != null) {
                interstitialAd.setListener(null);
                interstitialAd.destroy();
                interstitialAd = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void onAdShown(InterstitialAd interstitialAd) {
    }

    @Override
    public void onAdClicked(InterstitialAd interstitialAd) {
        reportClick();
    }

    @Override
    public void onAdShowFailed(InterstitialAd interstitialAd, BMError bmError) {
        log("onAdShowFailed");
        // A display error is logged only when the failure happens during display; either way the
        // adapter is disabled afterwards.
        if (displaying) {
            displaying = false;
            adDismissed();
            if (rewarded) {
                controller.addSWDisplayErrorEvent("rewarded", this, bmError.getMessage());
            } else {
                controller.addSWDisplayErrorEvent("interstitial", this, bmError.getMessage());
            }
        }
        disableAdapter();
    }
}
