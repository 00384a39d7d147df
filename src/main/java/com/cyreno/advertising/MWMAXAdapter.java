/*
 * Connects the shared ad-network adapter to the AppLovin MAX SDK for interstitial, rewarded and
 * banner ads. Each instance adds its zone ID to a static list in adapterInit. The first startNet
 * call passes that list, the privacy flags and the mediation provider to the SDK and starts
 * initialization; static flags make this happen at most once for all instances. Requests and
 * banner loads made before initialization are posted to run once after a delay. SDK callbacks
 * record the price and bidder, then report load, display, reward and failure to the base class or
 * the active tier.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MWMAXAdapter extends MWAdNetAdapter implements MaxAdListener, MaxRewardedAdListener, MaxAdRequestListener, MaxAdViewAdListener {
    /**
     * Shared by every MAX adapter instance: a comma-separated list of zone IDs, for example "a"
     * after the first adapterInit and "a, b" after the second.
     */
    protected static String adUnitIDs;
    /**
     * Set only in the SDK initialization callback; request, isAdReady and banner loading check it
     * before touching the SDK.
     */
    private static boolean initialized;
    /**
     * Set by the first startNet that gets past the AppLovin check, so later calls skip SDK setup.
     */
    private static boolean initStarted;
    /**
     * The adapter whose startNet began initialization; the init event is reported against it.
     */
    private static MWAdNetAdapter initInstance;
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    private MaxAdView bannerView;
    private MaxAdView displayView;
    private String adNetwork;
    private String adDSP;
    /**
     * Price per thousand taken from the last onAdLoaded, reset to 0.0 by every realRequest.
     */
    private double adPrice;
    /**
     * needReward and rewardDismissed pair onAdHidden with onUserRewarded so that adRewarded fires
     * once, after both callbacks, in either order.
     */
    private boolean needReward;
    private boolean rewardDismissed;

    /**
     * refreshing is true while a reload started by refresh is in flight; refreshed records whether
     * the last successful load came from such a reload.
     */
    private boolean refreshing;
    private boolean refreshed;

    /**
     * Counts banner load failures; once the count exceeds attempts the adapter is disabled.
     */
    private int bannerErrors;

    @Override
    public void adapterInit(JSONObject adNetConfig) {
        netName = "MAX";
        // Without a zone ID the adapter is marked unusable and its zone is never added to
        // adUnitIDs.
        if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }
        tdPlacementID = zoneID;

        if (adUnitIDs == null) {
            adUnitIDs = zoneID;
        }
        else {
            adUnitIDs = adUnitIDs + ", " + zoneID;
        }
        bannerErrors = 0;
    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public boolean supportsBidder() {
        return true;
    }

    @Override
    public String getSDKVersion() {
        // Any throwable while reading the SDK version yields "error" instead of propagating.
        try {
            return AppLovinSdk.VERSION;
        }
        catch (Throwable th) {
        }
        return "error";
    }

    @Override
    public void revokeConsent() {
        // User consent is cleared only under GDPR, but do-not-sell is set in every case.
        if (controller.subjectToGDPR) {
            AppLovinPrivacySettings.setHasUserConsent(false, activity);
        }
        AppLovinPrivacySettings.setDoNotSell(true, activity);
    }

    @Override
    public double getAdPrice() {
        return adPrice;
    }

    @Override
    public double getRealPrice() {
        return adPrice;
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> eventProps) {
        // Bidder is "network:dsp" when the DSP is known and the network name alone otherwise;
        // price is always added, as "0.0" before any load.
        if (adNetwork != null) {
            if (adDSP != null) {
                eventProps.put("bidder", adNetwork + ":" + adDSP);
            }
            else {
                eventProps.put("bidder", adNetwork);
            }
        }
        eventProps.put("price", String.valueOf(adPrice));
    }

    @Override
    public boolean startNet() {
        // When the controller reports AppLovin as active, MAX is not started and false is
        // returned.
        if (controller.AppLovinActive) {
            log("AppLovin is active cannot start MAX");
            return false;
        }
        // Later calls return true at once, even if the SDK has not finished initializing.
        if (initStarted) {
            return true;
        }
        initStarted = true;
        sdkStartTime = System.currentTimeMillis();
        // sdkInitTime holds the start time until the init callback replaces it with the elapsed
        // milliseconds.
        sdkInitTime = sdkStartTime;
        initInstance = this;

        AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(false);
        AppLovinSdk.getInstance(activity).setMediationProvider( "max" );

        // Only zone IDs added by adapterInit calls made before this point are in the list passed
        // here.
        AppLovinSdk.getInstance( activity ).getSettings().setExtraParameter( "disable_b2b_ad_unit_ids", adUnitIDs );

        // The consent flag is written only for users under GDPR, and then follows consentObtained.
        if (controller.subjectToGDPR) {
            if (controller.consentObtained) {
                AppLovinPrivacySettings.setHasUserConsent(true, activity);
            }
            else {
                AppLovinPrivacySettings.setHasUserConsent(false, activity);
            }
        }
        String ccpaString = controller.getCCPAPrivacyString();
        if (ccpaString != null) {
            // Do-not-sell is set only for an opt-out string (third character "Y"). Any other
            // value, including null, leaves the setting untouched.
            if ((ccpaString.length() == 4) && ccpaString.charAt(2) == 'Y') {
                AppLovinPrivacySettings.setDoNotSell(true, activity);
            }
        }

        AppLovinSdk.initializeSdk( activity, new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration )
            {
                AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(false);
                initialized = true;
                sdkInitTime = System.currentTimeMillis() - sdkInitTime;
                // The event is reported with initInstance, the adapter that started
                // initialization.
                controller.addSWSDKInitEvent(initInstance, null, netName, getSDKVersion());
                log("MAX sdk initialized");
            }
        } );
        return true;
    }

    /**
     * Deferred request posted by request() before initialization: removes any pending copy of
     * itself, then tries once, and reports requestError if the SDK is still not initialized.
     */
    private Runnable GetAdTask = new Runnable(){
        @Override
        public void run() {
            try {
                controller.getHandler().removeCallbacks(GetAdTask);
            }
            catch (Throwable th) {
            }
            try {
                if (!realRequest()) {
                    requestError();
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Deferred banner load posted by getBanner before initialization; if the load cannot start,
     * the active tier is told the banner failed.
     */
    private Runnable GetBannerTask = new Runnable(){
        @Override
        public void run() {
            try {
                controller.getHandler().removeCallbacks(GetBannerTask);
            }
            catch (Throwable th) {
            }
            try {
                if (!realGetBanner() && activeTier != null) {
                    activeTier.bannerLoadFailed(MWMAXAdapter.this);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the highest of the controller bid price and the active prices of normal tiers, plus
     * 0.01. Example: bid price 1.50 and tiers at 2.00 and 0.80 give 2.01. If an exception is
     * thrown, the highest value reached so far is used.
     */
    private double getBidFloor() {
        double bidFloor = 0.0;

        try {
            bidFloor = controller.getBidPrice();
            if (controller.tiers != null) {
                for (MWAdNetTier tier : controller.tiers) {
                    if (tier.isNormalTier()) {
                        double price = tier.getActiveAdPrice();
                        if (price > bidFloor) {
                            bidFloor = price;
                        }
                    }
                }
            }
        }
        catch (Throwable th) {
            th.printStackTrace();
        }

        bidFloor += 0.01;
        return bidFloor;
    }

    private boolean realRequest() {
        if (!initialized) {
            log("not initialized");
            return false;
        }
        // Cleared so that a failed load cannot report the price of an earlier ad.
        adPrice = 0.0;

        if (rewarded) {
            // A rewarded ad comes from the SDK's per-zone getInstance, while an interstitial is a
            // new object on each request.
            rewardedAd = MaxRewardedAd.getInstance(zoneID, activity);
            rewardedAd.setListener(this);
            if (priceFloor > 0.0) {
                rewardedAd.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
            }
            rewardedAd.loadAd();
        }
        else {
            interstitialAd = new MaxInterstitialAd(zoneID, activity);
            interstitialAd.setListener(this);
            interstitialAd.setRequestListener(this);
            // Bidder interstitials use the computed floor, where the local priceFloor shadows the
            // field; non-bidder interstitials use the configured priceFloor field.
            if (bidder) {
                double priceFloor = getBidFloor();
                if (priceFloor > 0.0) {
                    interstitialAd.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
                }
                else if (this.priceFloor > 0.0) {
                    interstitialAd.setExtraParameter("jC7Fp", String.valueOf(this.priceFloor));
                }
            }
            else if (priceFloor > 0.0) {
                interstitialAd.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
            }
            interstitialAd.loadAd();
        }
        return true;
    }

    @Override
    public boolean request() {
        // Before initialization the request is retried once after 3 seconds, and true is returned
        // so the caller treats it as started.
        if (!initialized) {
            log("not initialized");
            controller.getHandler().postDelayed(GetAdTask, 3000);
            return true;
        }
        return realRequest();
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
    }

    @Override
    public void refresh() {
        log("refresh");
        // A refresh is ignored while one is pending or when no attempts remain; otherwise the old
        // interstitial is detached and destroyed before a new one is requested, and refreshing
        // marks the next load callback as its result.
        if (refreshing) {
            return;
        }

        if (attempts < 1) {
            log("no refresh attempts exceeded");
            return;
        }
        refreshed = false;
        if (interstitialAd != null) {
            try {
                interstitialAd.setListener(null);
                interstitialAd.setRequestListener(null);
                interstitialAd.destroy();
                interstitialAd = null;
                refreshing = true;
                request();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isAdReady() {
        if (!initialized) {
            return false;
        }
        if (rewarded) {
            if (rewardedAd != null) {
                return rewardedAd.isReady();
            }
        }
        else if (interstitialAd != null) {
            return interstitialAd.isReady();
        }
        return false;
    }

    @Override
    public boolean display() {
        // Reward flags are reset before each show so that state from an earlier show cannot
        // trigger or block a reward.
        needReward = false;
        rewardDismissed = false;
        if (!isAdReady()) {
            return false;
        }
        controller.setNoStartStop();

        // Interstitials play muted when the game sound is off
        if (rewarded || controller.sounds) {
            AppLovinSdk.getInstance(activity).getSettings().setMuted( false );
        }
        else {
            controller.silenceForDSP(netName, null);
            AppLovinSdk.getInstance(activity).getSettings().setMuted( true );
        }
        if (rewarded) {
            rewardedAd.showAd();
        }
        else {
            interstitialAd.showAd();
        }
        return true;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Revenue is per impression, so it is multiplied by 1000 to get a price per thousand; for
        // example 0.0025 becomes 2.5.
        adPrice = ad.getRevenue();
        adPrice = adPrice * 1000.0;
        log("onAdLoaded price=" + adPrice);

        adNetwork = ad.getNetworkName();
        adDSP = ad.getDspId();
        adID = ad.getCreativeId();

        log("onAdLoaded price=" + adPrice + " adNetwork=" + adNetwork);
        // A banner load goes only to the tier and skips the refresh bookkeeping and
        // requestSuccess.
        if (banners) {
            if (activeTier != null) {
                activeTier.bannerLoaded(this);
            }
            return;
        }
        // A load that completes a refresh sets swRefresh, refreshed and requestInProgress before
        // requestSuccess runs.
        if (refreshing) {
            swRefresh = true;
            refreshed = true;
            requestInProgress = true;
        }
        else {
            refreshed = false;
        }
        refreshing = false;
        requestSuccess();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (banners) {
            return;
        }
        // The dismissal is reported first; a rewarded ad then grants its reward now if
        // onUserRewarded came earlier, or leaves rewardDismissed for it to act on.
        adDismissed();
        if (rewarded) {
            if (needReward) {
                needReward = false;
                adRewarded();
            }
            else {
                rewardDismissed = true;
            }
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        reportClick();
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        log("onAdLoadFailed:" + error.getMessage());
        if (banners) {
            // Each banner failure is counted and the tier is still notified. With attempts at 3,
            // the fourth failure disables the adapter.
            responseTime = System.currentTimeMillis() - requestStartTime;
            bannerErrors++;
            if (bannerErrors > attempts) {
                disableAdapter();
            }
            if (activeTier != null) {
                activeTier.bannerLoadFailed(this);
            }
            return;
        }
        // A failed refresh reload is reported through requestError with swRefresh and
        // requestInProgress set, the same way as a successful one.
        if (refreshing) {
            swRefresh = true;
            requestInProgress = true;
        }
        refreshed = false;
        refreshing = false;
        requestError();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        log("onAdDisplayFailed");
        if (banners) {
            return;
        }
        // A display failure is logged as an event under the ad type and then handled like a
        // dismissal.
        if (rewarded) {
            controller.addSWDisplayErrorEvent("rewarded", this, error.getMessage());
        }
        else {
            controller.addSWDisplayErrorEvent("interstitial", this, error.getMessage());
        }
        adDismissed();
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Grants the reward at once if the ad was already hidden; otherwise needReward lets
        // onAdHidden grant it.
        if (rewarded) {
            if (rewardDismissed) {
                rewardDismissed = false;
                adRewarded();
            }
            else {
                needReward = true;
            }
        }
    }

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    @Override
    public View getBannerView() {
        // Hands over the loaded view and clears bannerView so the next load creates a new one;
        // displayView keeps the view for clearBanner.
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    @Override
    public double getBannerPrice() {
        return adPrice;
    }

    private boolean realGetBanner() {
        try {
            log("realGetBanner");
            if (!initialized) {
                log("not initialized");
                return false;
            }
            // Every banner load builds a new MaxAdView.
            bannerView = new MaxAdView(zoneID, activity);
            bannerView.setExtraParameter("disable_precache", "true");

            if (priceFloor > 0.0) {
                bannerView.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
            }

            bannerView.setListener(this);

            // Height is 90 dp on tablets and 50 dp otherwise, converted to pixels.
            int height = AppLovinSdkUtils.dpToPx(activity, controller.isTablet() ? 90 : 50 );
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));

            bannerView.loadAd();
            // Auto-refresh is stopped right after loadAd so the view does not reload by itself.
            bannerView.stopAutoRefresh();
            return true;
        }
        catch (Throwable th) {
            log("Exception in realGetBanner");
            th.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean getBanner(Activity activity) {
        try {
            if (!initialized) {
                log("not initialized");
                // Before SDK init, the banner load is deferred by 2 seconds and reported as
                // started. The deferred load is attempted once; if it cannot start, the tier is
                // told the banner failed.
                controller.getHandler().postDelayed(GetBannerTask, 2000);
                return true;
            }
            return realGetBanner();
        }
        catch (Throwable th) {
            log("Exception in getBanner");
            th.printStackTrace();
            return false;
        }
    }

    @Override
    public void clearBanner() {
        try {
            log("clearBanner");
            // Does nothing unless a banner was handed out. It removes the view from its parent,
            // detaches and destroys it, then records the dismiss time and display event; on an
            // exception the reference is simply dropped.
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
            }
        }
        catch (Throwable th) {
            th.printStackTrace();
            displayView = null;
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }
}
