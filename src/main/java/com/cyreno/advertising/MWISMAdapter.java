/*
 * Routes interstitial, rewarded, offerwall and banner ads through IronSource via one static
 * MWISMManager that all instances share, and can add Amazon APS bid data to IronSource requests.
 * adapterInit reads the app id and optional Amazon ids from config; startNet registers with
 * Amazon, asks for a first bid and creates the shared manager. request, display and getBanner pass
 * the adapter itself to the manager, and the protected methods serve as the result hooks. A banner
 * bid is handed to IronSource as soon as it arrives, while an interstitial bid is kept in
 * apsDataJson until the next request consumes it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MWISMAdapter extends MWAdNetAdapter
                          implements DTBAdCallback
{

    public boolean doesNotifyOfReward() { return true; }
    public boolean preemptDeadman() { return true; }
    public boolean supportsBanners() { return true; }
    public boolean supportsOfferwall() { return true; }
    
    protected void loadSuccess() {
        requestSuccess();
    }
    
    protected void loadError() {
        requestError();
    }
    
    /**
     * The label is picked in the order banner, rewarded, offerwall, then interstitial, so if more
     * than one flag is set the first match wins.
     */
    protected void displayFail(String msg) {
        if (banners) {
            controller.addSWDisplayErrorEvent("banner", this, msg);
        } else if (rewarded) {
            controller.addSWDisplayErrorEvent("rewarded", this, msg);
        } else if (offerwall) {
            controller.addSWDisplayErrorEvent("offerwall", this, msg);
        } else {
            controller.addSWDisplayErrorEvent("interstitial", this, msg);
        }
    }

    /**
     * A reward that arrived before the close was parked in needReward by didReward; it is
     * delivered here after adDismissed, so the reward always follows the dismissal.
     */
    protected void didClose() {
        if (impData != null && impData.getAdNetwork() != null)
          log("didClose " + impData.getAdNetwork());
        adDismissed();
        if (rewarded && needReward) {
            adRewarded();
            needReward = false;
        }        
    }
    
    protected void didClick() {
        reportClick();
    }

    /**
     * If the inherited dismissed flag is already set, the reward goes out at once; otherwise it
     * waits for didClose.
     */
    protected void didReward() {
        if (dismissed) {
            adRewarded();
        } else
            needReward = true;
    }

    /**
     * The stored impression feeds getRealPrice and the event fields; imp must be non-null because
     * toString is called on it. For banners the impression also counts as the display and starts a
     * fresh Amazon bid for the next banner.
     */
    protected void impressionData(ImpressionData imp) {
        log("impressionData: " + imp.toString());
        impData = imp;
        if (banners) {
            controller.adDisplayEvent(this);
            controller.addSWImpressionEvent("banner", this);
            requestAmazon();
        }
    }

    protected void offerwallCredits(int credits, int totalCredits) {
        controller.offerwallCredits(credits, totalCredits);
    }

    @Override 
    public void revokeConsent() {
        IronSource.setConsent(false);
    }
    
    @Override
    public String getSDKVersion() {
        return IronSourceUtils.getSDKVersion();
    }

    @Override
    public void adapterInit(JSONObject config) {
        netName = "ISM";
        // tdPlacementID takes appID's value before config overwrites appID.
        tdPlacementID = appID;
        // If the key is missing, getString throws and the catch leaves appID unchanged, so the
        // null check below only fires when appID was still null.
        try {
            appID = config.getString("appid");
        } catch (Throwable e) { }
        if (appID == null) {
            unusable = true;
            controller.logConfigError("appid missing source=" + sourceName);
            return;
        }
        // If "amazonapp" is missing, the throw skips the slot read too. If only the slot is
        // missing, amazonApp is set and the check below clears it.
        try {
            amazonApp = config.getString("amazonapp");
            amazonSlot = config.getString("amazonslot");
        } catch (Throwable e) { }
        // Both ids or neither: for example, an app id without a slot logs an error and turns
        // Amazon bidding off.
        if ((amazonApp != null || amazonSlot != null) && 
            (amazonApp == null || amazonSlot == null)) {
            controller.logConfigError("amazonApp and amazonSlot must both be configured");
            amazonApp = amazonSlot = null;
        }
        if ((controller.isNetDisabled("Amazon"))) {
            amazonApp = amazonSlot = null;
            log("Amazon bidding disabled by Disable param");
        }

        // Both failure counters start at zero here and are not reset anywhere else in this class.
        bannerErrors = amazonFails = 0;
    }
        
    @Override
    public boolean startNet() {
        if (amazonApp != null) {
            AdRegistration.getInstance(amazonApp, 
                                       activity);
                    
            // The GDPR consent choice is passed to Amazon only when the controller marks the user
            // as subject to GDPR.
            if (controller.subjectToGDPR) {
                AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
                if (controller.consentObtained)
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
                else
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
            }
        }                                          
        // Runs before the manager exists, so an interstitial bid can already be waiting in
        // apsDataJson when the first request() runs.
        requestAmazon();
        // The manager is static and built once, with the app id of the first adapter to start;
        // later adapters reuse it.
        if (ISM == null)
            ISM = new MWISMManager(appID, controller);
        // The manager keeps one offerwall adapter, so the last offerwall adapter to start is the
        // one it holds.
        if (offerwall)
            ISM.offerwallAdapter = this;
          return true;
    }
    
    @Override
    public double getRealPrice() {
        double result = 0.0;
        if (impData != null && impData.getRevenue() != null) {
            if (impData.getPrecision() != null) {
                result = impData.getRevenue().doubleValue();
                String precision = impData.getPrecision();
                if (precision.equalsIgnoreCase("RATE") || 
                    precision.equalsIgnoreCase("BID"))
                    result = result * 1000.0;              
            }
        }
        return result;
    }

    @Override
    public String getAdResponseInfo() {
        if (impData == null)
            return null;
        return impData.getAdNetwork();
    }
    
    @Override
    public void addInfoToEvent(HashMap<String, Object>eventData) {
        if (impData != null) {
            if (impData.getAdNetwork() != null)
                eventData.put("network", impData.getAdNetwork());
            if (impData.getRevenue() != null) {
                Double revenue = impData.getRevenue();
                if (impData.getPrecision() != null) {
                    String precision = impData.getPrecision();
                    if (precision.equalsIgnoreCase("RATE") || 
                        precision.equalsIgnoreCase("BID"))
                        revenue = revenue * 1000.0;
                    eventData.put("price", String.valueOf(revenue));
                }
            }
            if (impData.getAb() != null && impData.getAb().length() > 0)
                eventData.put("isab", impData.getAb());
            if (impData.getSegmentName() != null && 
                impData.getSegmentName().length() > 0)
                eventData.put("issegment", impData.getSegmentName());
            if (impData.getInstanceName() != null && 
                impData.getInstanceName().length() > 0)
                eventData.put("isinstancename", impData.getInstanceName());
            if (impData.getInstanceId() != null && 
                impData.getInstanceId().length() > 0)
                eventData.put("isinstanceid", impData.getInstanceId());
        }
       
    }
    
    @Override
    public void addInfoToSWEvent(HashMap<String, Object>eventData) {
        if (impData != null) {
            if (impData.getAdNetwork() != null)
                eventData.put("irnsrc_ad_network", impData.getAdNetwork());
            if (impData.getAb() != null && impData.getAb().length() > 0)
                eventData.put("irnsrc_ab", impData.getAb());
            if (impData.getSegmentName() != null && 
                impData.getSegmentName().length() > 0)
                eventData.put("irnsrc_segment_name", impData.getSegmentName());
            if (impData.getInstanceName() != null && 
                impData.getInstanceName().length() > 0)
                eventData.put("irnsrc_instance_name", impData.getInstanceName());
            if (impData.getInstanceId() != null && 
                impData.getInstanceId().length() > 0)
                eventData.put("irnsrc_instance_id", impData.getInstanceId());
            if (impData.getAuctionId() != null && 
                impData.getAuctionId().length() > 0)
                eventData.put("irnsrc_auction_id", impData.getAuctionId());
            if (impData.getAdUnit() != null && 
                impData.getAdUnit().length() > 0)
                eventData.put("irnsrc_ad_unit", impData.getAdUnit());
            if (impData.getPrecision() != null && 
                impData.getPrecision().length() > 0)
                eventData.put("irnsrc_precision", impData.getPrecision());
        }       
    }

    /**
     * Skips the bid when Amazon is unconfigured or disabled after failures, for rewarded ads, or
     * while an unused interstitial bid is still pending. Any exception is swallowed.
     */
    private void requestAmazon() {
        try {
            if (amazonSlot == null)
                return;
            if (rewarded)
                return;
            if (apsDataJson != null)
                return;
            
            DTBAdRequest adLoader = new DTBAdRequest();

            String ccpa = controller.getCCPAPrivacyString();
            // Only a four-character US privacy string is passed on; other lengths send no CCPA
            // target.
            if (ccpa != null && ccpa.length() == 4) {
                try {
                    adLoader.putCustomTarget("us_privacy", ccpa);
                } catch (Throwable e) {
                    System.out.println(e.getMessage());
                }
            }
            if (banners) {
                DTBAdSize bSize;
                // The tablet flag picks the 728x90 size over 320x50.
                if (MWAdNetController.tablet) {
                    log("TABLET");
                    bSize = new DTBAdSize(728, 90, amazonSlot);
                } else
                    bSize = new DTBAdSize(320, 50, amazonSlot);
                adLoader.setSizes(bSize);
            } else
                adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
            adLoader.loadAd(this);
        } catch (Throwable all) {

        }
    }

    /**
     * Once failures exceed attempts, clearing the slot makes every later requestAmazon return
     * early. For example, with attempts = 3 Amazon turns off on the fourth failure.
     */
    @Override
    public void onFailure(AdError adError) {
        log("Amazon onFailure: " + adError.getMessage());
        amazonFails++;
        if (amazonFails > attempts) {
            log("Amazon disabled");
            amazonSlot = null;
            amazonApp = null;
        }
    }

    @Override
    public void onSuccess(DTBAdResponse dtbAdResponse) {
        log("Amazon onSuccess");
        try {
            // A banner bid goes straight to IronSource and apsDataJson is cleared, so the
            // pending-bid guard in requestAmazon does not block the next banner bid. Size comes
            // from the first ad in the response.
            if (banners) {
                JSONObject bannerObject = new JSONObject();
                bannerObject.put("bidInfo", SDKUtilities.getBidInfo(dtbAdResponse));
                bannerObject.put("pricePointEncoded", 
                    SDKUtilities.getPricePoint(dtbAdResponse));
                bannerObject.put("uuid", amazonSlot);
                bannerObject.put("width", 
                    dtbAdResponse.getDTBAds().get(0).getWidth());
                bannerObject.put("height", 
                    dtbAdResponse.getDTBAds().get(0).getHeight());
                apsDataJson = new JSONObject();
                apsDataJson.put(IronSource.AD_UNIT.BANNER.toString(), bannerObject);
                IronSource.setNetworkData("APS", apsDataJson);
                apsDataJson = null;
            } else {
                JSONObject interstitialObject = new JSONObject();
                interstitialObject.put("bidInfo", 
                    SDKUtilities.getBidInfo(dtbAdResponse));
                interstitialObject.put("pricePointEncoded", 
                    SDKUtilities.getPricePoint(dtbAdResponse));
                interstitialObject.put("uuid", amazonSlot);
                // An interstitial bid is held here until request() hands it to IronSource.
                apsDataJson = new JSONObject();
                apsDataJson.put(IronSource.AD_UNIT.INTERSTITIAL.toString(), interstitialObject);
            }
        } catch (Throwable e) {}
      }

    // interstitial interface    
        
    public boolean isAdReady() {
          // Readiness is checked in the order offerwall, rewarded, interstitial, matching the
          // flags set on this adapter.
          if (offerwall)
              return IronSource.isOfferwallAvailable();
          if (rewarded)
              return IronSource.isRewardedVideoAvailable();
          return IronSource.isInterstitialReady();
    }
    
    public boolean request() {
        // Dropping the last impression keeps its price and network out of events for the new load.
        impData = null;

        if (offerwall) {
            ISM.requestOfferwall(this);
            return true;
        }
        if (rewarded)
            ISM.requestRewarded(this);
        else {
            // The pending bid is sent once and then cleared, so it is never reused for a second
            // load.
            if (apsDataJson != null) {
                IronSource.setNetworkData("APS", apsDataJson);
                apsDataJson = null;
            }
            ISM.requestInterstitial(this);
        }
        return true;
    }
    
    public boolean display() {
        log("display");
        // Clearing the flag stops a reward left over from an earlier show from being paid out when
        // this one closes.
        needReward = false;
        controller.setNoStartStop();
        if (offerwall)
            return ISM.displayOfferwall(this);

        if (rewarded)
            return ISM.displayRewarded(this);
        return ISM.displayInterstitial(this);        
    }
    
    
    // banner interface

    public View getBannerView() {
        // Fetching the view counts as the display moment for the inherited timing fields.
        displayTime = System.currentTimeMillis();
        return bannerView;
    }

    public boolean getBanner(Activity activity) {
        try {
            log("getBanner");
            controller.setBannerRefreshTime(99999);
            impData = null;
            ISM.requestBanner(this);
            return true;
        } catch (Throwable e) {
            log("Exception in getBanner");
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Acts only when a view exists: it detaches the view from its parent, stamps dismissTime,
     * resets clicked and asks the manager to destroy the banner. On an exception the reference is
     * still dropped.
     */
    public void clearBanner() {
        try {
            log("clearBanner");
            impData = null;
            if (bannerView != null) {
                ViewGroup parent = (ViewGroup)bannerView.getParent();
                if (parent != null)
                    parent.removeView(bannerView);
                bannerView = null;
                dismissTime = System.currentTimeMillis();
                clicked = false;
                ISM.destroyBanner();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            bannerView = null;
        }
    }

    /**
     * The view is always stored, but it is made visible and reported only when a tier is active.
     */
    protected void bannerLoaded(IronSourceBannerLayout banner) {
        bannerView = banner;
        if (activeTier != null) {
            activeTier.bannerLoaded(this);
            banner.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Once failures exceed attempts the adapter is disabled; until then each failure refreshes the
     * Amazon bid before the tier is told. Successful loads do not reset the count.
     */
    protected void bannerFailed() {
        bannerErrors ++;
        if (bannerErrors > attempts)
            disableAdapter();
        else
            requestAmazon();
        if (activeTier != null)
            activeTier.bannerLoadFailed(this);
    }

    /**
     * paused is static, so IronSource gets one resume and one pause call per change of state,
     * however many adapter instances forward lifecycle events.
     */
    public void onResume() {
        if (!paused)
            return;
        paused = false;
        try {
            IronSource.onResume(activity);
        } catch (Throwable e) {}
    }
    
    public void onPause() {
        if (paused)
            return;
        paused = true;
        try {
            IronSource.onPause(activity);
        } catch (Throwable e) {}
    }
    
    
    private int bannerErrors;
    private int amazonFails;
    private String appID;
    IronSourceBannerLayout bannerView;
    private boolean needReward;
    ImpressionData impData;
    private String amazonApp;
    private String amazonSlot;
    /**
     * Holds the interstitial bid between onSuccess and the next request(); non-null also blocks
     * new Amazon requests.
     */
    private JSONObject apsDataJson;

    
    private static boolean paused;
    private static MWISMManager ISM;
}
