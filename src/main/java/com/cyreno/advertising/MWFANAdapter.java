/*
 * Wraps the com.facebook.ads SDK as an MWAdNetAdapter that serves interstitial, rewarded video and
 * banner ads. adapterInit marks the adapter unusable when the device or its support libraries fall
 * short, and startNet applies privacy settings and starts the SDK once per process. request loads
 * a rewarded or interstitial ad, depending on the inherited rewarded flag, with this object as
 * listener; the load callbacks set adReady and report back through requestSuccess or requestError.
 * Banners follow their own path: getBanner loads an AdView, getBannerView hands it over, and
 * clearBanner removes and destroys it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import org.json.JSONObject;

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener , RewardedVideoAdListener, AudienceNetworkAds.InitListener {

    /**
     * Static, so the privacy options and SDK start-up in startNet run only once per process,
     * however many adapters exist.
     */
    private static boolean started = false;
    private InterstitialAd ad;
    private RewardedVideoAd rad;
    /**
     * needReward marks a finished rewarded video whose close has not been handled yet. adReady is
     * set by onAdLoaded and cleared by display.
     */
    private boolean needReward,adReady;
    /**
     * bannerView holds a banner that is loading or loaded but not yet handed out; displayView
     * holds the one returned by getBannerView, which clearBanner later destroys.
     */
    private AdView bannerView,displayView;
    /**
     * Counts banner load failures from adapterInit onward; once the count passes attempts, the
     * adapter is disabled.
     */
    private int bannerErrors;
    private MWFANAdapter instance;

    public void adapterInit(JSONObject parameters) {
        netName = "FAN";
        tdPlacementID = netID;
        instance = this;
        bannerErrors = 0;
        // Below API 15 the adapter is marked unusable and the support-library checks are skipped.
        if (android.os.Build.VERSION.SDK_INT < 15)
        {
            unusable=true;
            return;
        }

        if(!controller.supportV4){
            unusable=true;
            controller.logConfigError("Source="+sourceName+ "disabled, android support v4 is missing ");
            return;
        }
        if(!controller.supportV7Recycler){
            unusable=true;
            controller.logConfigError("Source="+sourceName+ "disabled, android support recyclerview missing ");
            return;
        }

        // A version mismatch is only logged; the adapter stays usable.
        if(!getSDKVersion().equals("6.16.0")){
            controller.logConfigError("Source="+sourceName+ ", sdk version mismatch "+ getSDKVersion());
        }

        checkUnity();

    }

    public void expireAd(){
        log("expireAd");
        // Dropping the interstitial makes the next startNet or request build a new one.
        ad = null;
        adExpired();
    }

    public int getAdExpirationTime(){return 50;}
    public boolean startNet() {
        // The process-wide default handler is saved here so that it can be put back at the end if
        // any of the SDK calls below replaced it.
        Thread.UncaughtExceptionHandler save = Thread.getDefaultUncaughtExceptionHandler();
        if(!started) {
            started = true;
            // A CCPA string must be exactly four characters to be read; null or any other length
            // falls back to an empty data-processing list, as does any value that is not an
            // opt-out.
            if (controller.getCCPAPrivacyString() == null || controller.getCCPAPrivacyString().length() != 4) {
               AdSettings.setDataProcessingOptions(new String[]{});
            } else if (controller.getCCPAPrivacyString().charAt(2) == 'Y') {
                // An opt-out (third character "Y", as in "1YYN") turns on Limited Data Use with
                // the country and state codes 1 and 1000.
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);

            } else {
                AdSettings.setDataProcessingOptions(new String[]{});

            }
            // Start-up is skipped when the SDK is already initialized; onInitialized ignores its
            // result either way.
            if(!AudienceNetworkAds.isInitialized(activity)) {
                AudienceNetworkAds
                        .buildInitSettings(activity)
                        .withInitListener(this)
                        .initialize();
            }
        }
        // The interstitial is built up front and reused by request until expireAd clears it.
        if(ad == null) {
            ad = new InterstitialAd(activity, netID);
        }
        if(save!= Thread.getDefaultUncaughtExceptionHandler()){
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(save);
        }
        return true;
    }

    public String getSDKVersion(){
        try {
            Class c = Class.forName("com.facebook.ads.BuildConfig");
            return (String) c.getField("VERSION_NAME").get(c);
        }catch(Throwable t){
            return "Unknown";
        }
    }
    public boolean request() {
        Thread.UncaughtExceptionHandler save = Thread.getDefaultUncaughtExceptionHandler();
        // Both ad kinds register this adapter as listener, so onAdLoaded and onError serve either
        // one.
        if(rewarded) {
            if(rad == null) rad = new RewardedVideoAd(activity, netID);
            rad.loadAd(rad.buildLoadAdConfig().withAdListener(this).build());
        }else {
            if(ad == null) ad = new InterstitialAd(activity, netID);
            ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build());
        }
        if(save!= Thread.getDefaultUncaughtExceptionHandler()){
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(save);
        }
        return true;
    }


    public boolean isAdReady() {

        // Nothing is asked of the SDK before a load callback has set adReady; any exception from
        // the SDK checks also yields false.
        if (!adReady) {
            return false;
        }
        try {
            if (rewarded) {
                if(rad == null) return false;
                return rad.isAdLoaded();
            }
            if (ad == null) return false;
            // An invalidated interstitial is expired here, so the caller must request a new one.
            if (ad.isAdInvalidated()) {
                log("ad is no longer valid");
                expireAd();
                return false;
            }
            return ad.isAdLoaded();
        }catch(Throwable t){
            return false;
        }
    }
    public boolean display() {

        if (!isAdReady()) return false;
        controller.setNoStartStop();
        // adReady is cleared before showing, so a second display call fails until the next
        // onAdLoaded, even when show returns false below.
        adReady = false;
        if (rewarded) {
            // Resets the flag so that a completion left over from an earlier show cannot grant a
            // reward.
            needReward = false;
            rad.show();
        }
        else {
            controller.silenceForDSP(netName,null);
            if(!ad.show()) {
                log("show returned false");
                return false;
            }
        }
        return true;
    }

    public boolean doesNotifyOfReward(){return true;}

    public void onError(Ad ad, AdError adError) {
        // The message is stored before requestError so that the base class can read it.
        requestErrorMsg = adError.getErrorMessage();
        requestError();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        adReady = true;
        requestSuccess();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        // Interstitial ad displayed callback

    }

    @Override
    public void onAdClicked(Ad ad) {
        reportClick();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        adDismissed();
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onRewardedVideoCompleted() {
        // The reward always comes after the dismissal. If the close was already handled, the
        // reward is granted now; otherwise it is deferred to onRewardedVideoClosed through
        // needReward.
        if(dismissed) adRewarded();
        else needReward = true;
    }

    @Override
    public void onRewardedVideoClosed() {
        adDismissed();
        if(needReward)adRewarded();
    }

    public boolean supportsBanners(){return true;}

    public View getBannerView(){
        // Moves the pending banner into displayView and clears bannerView, so calling this again
        // without a new getBanner returns null.
        displayTime=System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    public boolean getBanner(final Activity activity){
        try {
            log("getBanner");
            try {
                // Being off the main thread is only logged; the banner still loads.
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    controller.logCriticalError("getBanner should be called on main thread", null);
                }
            } catch (Throwable t) {
            }
            requestStartTime = System.currentTimeMillis();

            // Tablets get the 90-pixel-high banner size; every other device gets the 50-pixel one.
            if(MWAdNetController.tablet) {
                bannerView = new AdView(activity, netID, AdSize.BANNER_HEIGHT_90);
            } else {
                bannerView = new AdView(activity, netID, AdSize.BANNER_HEIGHT_50);
            }
            AdListener bannerListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError){
                    try {
                        if (adError != null)log("onError: " + adError.getErrorMessage());
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        bannerErrors++;
                        // With attempts at 2, the third failure disables the adapter; the tier is
                        // told of each failure either way.
                        if (bannerErrors > attempts) {
                            disableAdapter();
                        }
                        // instance is used because this, inside the anonymous listener, would mean
                        // the listener rather than the adapter.
                        if (activeTier != null) activeTier.bannerLoadFailed(instance);
                    } catch(Throwable t){
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        if (activeTier != null) activeTier.bannerLoaded(instance);
                    } catch(Throwable th) {
                        th.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Banner clicks only set the flag, while interstitial clicks call reportClick.
                    clicked=true;
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };
            bannerView.loadAd(bannerView.buildLoadAdConfig().withAdListener(bannerListener).build());
            return true;
        } catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }
    public void clearBanner(){
        try {
            log("clearBanner");
            // Only the banner that was handed out is removed; a pending bannerView is left alone
            // unless an exception occurs below.
            if (displayView != null) {
                ViewGroup parent = (ViewGroup) displayView.getParent();

                if (parent != null) {
                    parent.removeView(displayView);
                }
                displayView.destroy();
                displayView = null;
                // dismissTime is set before adDisplayEvent so that the controller sees both the
                // display and the dismiss time for this banner.
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        } catch(Throwable t){
            t.printStackTrace();
            bannerView = null;
        }
    }

    public void onInitialized(AudienceNetworkAds.InitResult initResult) {

    }
}
