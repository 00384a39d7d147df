package com.cyreno.advertising;
import android.app.Application;
import android.content.ComponentCallbacks;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {

   private int demoAd;
   public String deviceAdvertisingID;
   public int adsShown;
   protected boolean limitAdTracking;
   
   private String adparams_build;
   private boolean ac2Events;

   private boolean internalClick;
   protected boolean internalVideoShowing;
   private long internalDisplayTime;

   private int swEvents;
   protected boolean analytics;
   protected String placement, placementBanner, placementNative;
   private static String GAME_AD_PLACEMENT = "gap";

   // SW Private verbs
   private static String AC2SWSERVICE = "ac2_events";
   private static String AD_DISPLAY_ERROR = "105";
   private static String AD_DISPLAY_NOFIL = "106";
   private static String PARTNER_RESPONSE = "pr";
   private static String AD_CLICK = "104";
   private static String AD_TYPE = "at";
   private static String AC2_AUCTION = "103";
   private static String PRICE = "pc";
   private static String SELECTED_AD_ASOURCE = "sas";
   private static String AD_SOURCE = "as";
   private static String AD_SOURCEAD = "as";
   private static String AUCTION_DATA = "ad";
   private static String AD_PRICE = "ap";
   private static String AD_PRICE_FLOOR = "af";
   private static String AD_TIER = "ar";
   private static String AD_IMP_DEPTH = "aid";

   private List<String> eventList;
   protected String carrierName;

   protected MWAdNetAdapter backupSource;
   protected MWActivity mwActivity;

   private boolean needSave;
   private String prevDispAdInfo;

   private double secondPrice;
   private boolean hasMWXBidderAd;
   private double highestMWXBidPrice;

   // Recent ad requests and displayed ads, most recent first
   private ArrayList<String> adDisplayRequestArray;
   private ArrayList<String> adDisplayArray;
   private ArrayList<String> lastBannerAdNet;
   private ArrayList<String> lastNativeAdNet;

   public static AdParams2 adParams;

   protected static String isaqID;

   protected void addSWNofillEvent(String type){
      try {
         // The event is sent when swEvents is nonzero, or, if it is zero, only when eventList
         // names "ad_display_nofill". The other addSW methods use the same gate with their own
         // event names.
         if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_nofill"))) {
            return;
         }

         HashMap<String, Object> swEvent = new HashMap<String, Object>();
         swEvent.put("mwes_session_event", AD_DISPLAY_NOFIL);
         swEvent.put(AD_TYPE, verifySWType(type));

         // type must be non-null: equals is called on it, and the switch below throws on null,
         // which the outer catch turns into a logged error with no event sent.
         if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
            swEvent.put(GAME_AD_PLACEMENT, placement);
         }
         if (placementBanner != null && type.equals("banner")) {
            swEvent.put(GAME_AD_PLACEMENT, placementBanner);
         }
         if (placementNative != null && type.equals("native")) {
            swEvent.put(GAME_AD_PLACEMENT, placementNative);
         }

         // Unknown types fall through the switch and report a depth of 0.
         int ad_imp_depth = 0;
         switch (type) {
            case "interstitial":
               ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
               break;
            case "rewarded":
               ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
               break;
            case "banner":
               ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
               break;
            case "native":
               ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
               break;
         }
         swEvent.put(AD_IMP_DEPTH, ad_imp_depth);

         addMWESEvent(swEvent, AC2SWSERVICE);
      } catch (Throwable t) {
         logCriticalError("Exception in addSWNoFillEvent", t);
      }
   }

   protected void addSWDisplayErrorEvent(String type, MWAdNetAdapter adNet, String error) {
      try {
         if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_error"))) {
            return;
         }

         HashMap<String, Object> swEvent = new HashMap<String, Object>();
         swEvent.put("mwes_session_event", AD_DISPLAY_ERROR);
         swEvent.put("partner_sdk_version", adNet.getSDKVersion());
         swEvent.put(AD_TYPE, verifySWType(type));
         if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
            swEvent.put(GAME_AD_PLACEMENT, placement);
         }
         if (placementBanner != null && type.equals("banner")) {
            swEvent.put(GAME_AD_PLACEMENT, placementBanner);
         }
         if (placementNative != null && type.equals("native")) {
            swEvent.put(GAME_AD_PLACEMENT, placementNative);
         }

         swEvent.put(AD_SOURCE, base64Encode(adNet.sourceName));
         // The backup source is compared by reference first, so it is tagged *BACKUP even when it
         // also has an activeTier.
         if (adNet == backupSource) {
            swEvent.put(AD_TIER, base64Encode("*BACKUP"));
         } else if (adNet.activeTier != null) {
            swEvent.put(AD_TIER, base64Encode(adNet.activeTier.name));
         } else {
            swEvent.put(AD_TIER, base64Encode("*UNKNOWN"));
         }

         if (error != null) {
            swEvent.put(PARTNER_RESPONSE, error);
         } else {
            swEvent.put(PARTNER_RESPONSE, "ERROR");
         }

         String priceFloorForVert = adNet.priceFloorString;
         // The floor string is sent only when the numeric floor is positive; otherwise "0.0" is
         // sent even if priceFloorString holds some other text.
         if (adNet.priceFloor > 0.0) {
            swEvent.put(AD_PRICE_FLOOR, base64Encode(priceFloorForVert));
         } else {
            swEvent.put(AD_PRICE_FLOOR, base64Encode("0.0"));
         }

         int ad_imp_depth = 0;
         switch (type) {
            case "interstitial":
               ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
               break;
            case "rewarded":
               ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
               break;
            case "banner":
               ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
               break;
            case "native":
               ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
               break;
         }
         swEvent.put(AD_IMP_DEPTH, ad_imp_depth);

         adNet.addInfoToSWEvent(swEvent);
         addMWESEvent(swEvent, AC2SWSERVICE);
      } catch (Throwable t) {
         logCriticalError("Exception in addSWDisplayErrorEvent", t);
      }
   }

   protected void addSWClickEvent(String type, MWAdNetAdapter adNet) {

      try {
         if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_click"))) {
            return;
         }

         HashMap<String, Object> swEvent = new HashMap<String, Object>();
         swEvent.put("mwes_session_event", AD_CLICK);
         swEvent.put(AD_TYPE, verifySWType(type));
         if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
            swEvent.put(GAME_AD_PLACEMENT, placement);
         }
         if (placementBanner != null && type.equals("banner")) {
            swEvent.put(GAME_AD_PLACEMENT, placementBanner);
         }
         if (placementNative != null && type.equals("native")) {
            swEvent.put(GAME_AD_PLACEMENT, placementNative);
         }

         // A null adNet means an internal ad, which carries only the fixed *INTERNAL tier and
         // source with no price, floor or depth fields.
         if (adNet == null) {
            // an internal ad
            swEvent.put(AD_TIER, base64Encode("*INTERNAL"));
            swEvent.put(AD_SOURCE, base64Encode("*INTERNAL"));
         } else {
            swEvent.put("partner_sdk_version", adNet.getSDKVersion());
            swEvent.put(AD_SOURCE, base64Encode(adNet.sourceName));

            if (adNet == backupSource) {
               swEvent.put(AD_TIER, base64Encode("*BACKUP"));
            } else if (adNet.activeTier != null) {
               swEvent.put(AD_TIER, base64Encode(adNet.activeTier.name));
            } else {
               swEvent.put(AD_TIER, base64Encode("*UNKNOWN"));
            }

            double priceForVert = adNet.getRealPrice();
            // A price of zero or less is left out of the event entirely rather than sent as zero.
            if (priceForVert > 0.0) {
               swEvent.put(AD_PRICE, base64Encode(String.valueOf(priceForVert)));
            }

            String priceFloorForVert = adNet.priceFloorString;
            if (adNet.priceFloor > 0.0) {
               swEvent.put(AD_PRICE_FLOOR, base64Encode(priceFloorForVert));
            } else {
               swEvent.put(AD_PRICE_FLOOR, base64Encode("0.0"));
            }

            int ad_imp_depth = 0;
            switch (type) {
               case "interstitial":
                  ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                  break;
               case "rewarded":
                  ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                  break;
               case "banner":
                  ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                  break;
               case "native":
                  ad_imp_depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                  break;
            }
            swEvent.put(AD_IMP_DEPTH, ad_imp_depth);

            adNet.addInfoToSWEvent(swEvent);
         }

         addMWESEvent(swEvent, AC2SWSERVICE);
      } catch (Throwable t) {
         logCriticalError("Exception in addSWClickEvent", t);
      }
   }

   protected void addSWAuctionEvent(MWAdNetAdapter winner, MWAdNetAdapter secondPlace) {
      try {
         if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ac2_auction"))) {
            return;
         }

         // An auction event needs both a winner and a runner-up; with a single bidder, nothing is
         // logged.
         if (winner == null || secondPlace == null) {
            return;
         }

         JSONObject auctionObj = new JSONObject();
         auctionObj.put(SELECTED_AD_ASOURCE, base64Encode(winner.sourceName));

         JSONArray adSourcesArray = new JSONArray();

         JSONObject winAd = new JSONObject();
         winAd.put(AD_SOURCEAD, base64Encode(winner.sourceName));
         winAd.put(PRICE, base64Encode(String.valueOf(winner.getAdPrice())));
         adSourcesArray.put(winAd);

         JSONObject lostAd = new JSONObject();
         lostAd.put(AD_SOURCEAD, base64Encode(secondPlace.sourceName));
         lostAd.put(PRICE, base64Encode(String.valueOf(secondPlace.getAdPrice())));
         adSourcesArray.put(lostAd);

         auctionObj.put("ad_sources", adSourcesArray);

         HashMap<String, Object> swEvent = new HashMap<String, Object>();
         swEvent.put("mwes_session_event", AC2_AUCTION);
         swEvent.put(AUCTION_DATA, auctionObj.toString());

         // The depth is always read for interstitials, whatever the kind of ad that won the
         // auction.
         swEvent.put(AD_IMP_DEPTH, MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL));

         addMWESEvent(swEvent, AC2SWSERVICE);
      } catch (Throwable t) {
         logCriticalError("Exception in addSWAuctionEvent", t);
      }
   }

   protected void sendAC2Event(String which) {
      try {
         if (!ac2Events) {
            return;
         }

         HashMap<String, Object> ac2 = new HashMap<String, Object>();
         ac2.put("mwes_session_event", "AC2Event");
         ac2.put("adparams_build", adparams_build);
         ac2.put("ac2info", which);
         ac2.put("ac2ver", "3.2.8");

         addMWESEvent(ac2, "AC2DebugEvents");

      } catch (Throwable t) {
         // Debug events print failures instead of going through logCriticalError.
         t.printStackTrace();
      }
   }

   protected void adDisplayEvent(MWAdNetAdapter ad) {
      try {
         // Ad data is delivered only through an activity that implements MWAdEvents; otherwise
         // nothing is built.
         if (!(mwActivity instanceof MWAdEvents)) {
            return;
         }

         HashMap<String, Object> adInfo = new HashMap<String, Object>();
         // Order matters: the banner flag wins over native, and native wins over rewarded.
         // internalVideoShowing counts only when ad is null or has none of these flags.
         if (ad != null && ad.banners) {
            adInfo.put("td_session_event", "Banner");
         } else if (ad != null && ad.nativeAds) {
            adInfo.put("td_session_event", "NativeAd");
         } else if (ad != null && ad.rewarded) {
            adInfo.put("td_session_event", "Rewarded");
         } else if (internalVideoShowing) {
            adInfo.put("td_session_event", "Rewarded");
         } else {
            adInfo.put("td_session_event", "Ad");
         }

         // The limit-tracking flag is reported only once an advertising ID is known.
         if (deviceAdvertisingID != null) {
            if (limitAdTracking) {
               adInfo.put("limittracking", "1");
            } else {
               adInfo.put("limittracking", "0");
            }
         }

         if (isWifiAvail()) {
            adInfo.put("wifi", "Y");
         } else {
            adInfo.put("wifi", "N");
         }

         adInfo.put("displayed", "Y");  // If we are here then we displayed

         if (MWAdNetController.adParams.getCountry() == null) {
            adInfo.put("country", "99"); // Not in params?
         } else {
            adInfo.put("country", MWAdNetController.adParams.getCountry());
         }

         if (carrierName != null && carrierName.length() > 0) {
            adInfo.put("carrier", carrierName);
         }

         // A slot is recorded for full-screen ads only; banners and natives have no slot.
         if (ad != null && !(ad.banners || ad.nativeAds)) {
            adInfo.put("slot", String.valueOf(adsShown));
         }

         if (ad != null) {
            adInfo.put("network", ad.netName);
            adInfo.put("source", ad.sourceName);
            adInfo.put("response_time", ad.responseTime);
            if (ad.clicked) {
               adInfo.put("clicked", "Y");
            } else {
               adInfo.put("clicked", "N");
            }
            // If the ad has not been dismissed since it was displayed, now is used as the dismiss
            // time, and it is written back to the ad.
            if (ad.dismissTime < ad.displayTime) {
               ad.dismissTime = System.currentTimeMillis();
            }
            adInfo.put("dismiss_Time", this.formatDate(ad.dismissTime));
            adInfo.put("display_Time", this.formatDate(ad.displayTime));
            if (ad.adID != null) {
               adInfo.put("adid", ad.adID);
            }
            if (backupSource == ad) {
               adInfo.put("tier", "BACKUP");
            } else if (ad.activeTier != null) {
               adInfo.put("tier", ad.activeTier.name);
               if (ad.activeTier.select == null) {
                  adInfo.put("tierselect", "U");
               } else {
                  adInfo.put("tierselect", ad.activeTier.select);
               }
            } else {
               adInfo.put("tier", "Unknown");
            }
            ad.addInfoToEvent(adInfo);
         } else {        // Internal
            if (internalClick) {
               adInfo.put("clicked", "Y");
            } else {
               adInfo.put("clicked", "N");
            }
            adInfo.put("slot", String.valueOf(adsShown));
            adInfo.put("network", "Internal");
            adInfo.put("source", "Internal");
            adInfo.put("tier", "Internal");
            adInfo.put("display_Time", this.formatDate(internalDisplayTime));
            adInfo.put("dismiss_Time", this.formatDate(System.currentTimeMillis()));

            if (demoAd == 1) {
               adInfo.put("advertiser", "Gender");
            } else if (demoAd == 2) {
               adInfo.put("advertiser", "Age");
            }

            if (isNetAvail()) {
               adInfo.put("netavail", "Y");
            } else {
               adInfo.put("netavail", "N");
            }

            if (isAdBLocking()) {
               adInfo.put("adblock", "Y");
            } else {
               adInfo.put("adblock", "N");
            }
         }

         if (placement != null) {
            adInfo.put("placement", placement);
         }

         if (ad != null && ad.priceFloor > 0.0) {
            adInfo.put("pricefloor", String.valueOf(ad.priceFloor));
         }

         // An MWX bidder win reports the second price; a non-MWX interstitial win reports the best
         // MWX bid that lost, if an MWX bidder took part.
         if (ad != null && ad.netName.contains("MWX") && ad.bidder) {
            adInfo.put("2ndprice", secondPrice);
         } else if (ad != null && !ad.netName.contains("MWX") && !ad.rewarded && !ad.banners && !ad.nativeAds && hasMWXBidderAd) {
            adInfo.put("mwxlostprice", highestMWXBidPrice);
         }

         if (ad != null && ad.getTdPlacementID() != null) {
            adInfo.put("placementid", ad.getTdPlacementID());
         }

         adInfo.put("totadrev", String.valueOf(getTotalAdsRevenue(null)));
         adInfo.put("totaddisp", String.valueOf(getTotalAdsDisplayed(null)));

         ((MWAdEvents) mwActivity).logAdData(adInfo);
      } catch (Throwable t) {
         logCriticalError("Exception in adDisplayEvent", t);
      }
   }

   private void clearCrashData() {
      mwActivity.setCrashString("ad", "");
      if (prevDispAdInfo != null) {
         mwActivity.setCrashString("prev", prevDispAdInfo);
      }
   }

   public void storeLastBannerAdNet(String adInfo) {
      needSave = true;
      try {
         // Checked before the insert, so the list settles at five entries: 4 entries lose the
         // last, then one is added back at the front. getLastAdNets prints only the first three.
         if (lastBannerAdNet.size() > 3) {
            lastBannerAdNet.remove(lastBannerAdNet.size() -1);
         }

         SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
         sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
         Date utcTime = new Date();
         lastBannerAdNet.add(0, adInfo + " " + sdf.format(utcTime));
      } catch (Throwable ignore) {
      }
   }

   public void storeLastNativeAdNet(String adInfo) {
      needSave = true;
      try {
         // Same bound as the banner list: trimming at more than three entries before the insert
         // caps the list at five, of which getLastAdNets prints three.
         if (lastNativeAdNet.size() > 3) {
            lastNativeAdNet.remove(lastNativeAdNet.size() -1);
         }

         SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
         sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
         Date utcTime = new Date();
         lastNativeAdNet.add(0, adInfo + " " + sdf.format(utcTime));
      } catch (Throwable ignore) {
      }
   }

   public void storeLastAdNet(String adName, String position) {
      needSave = true;
      try {
         // An empty list is also replaced with a fresh one, not just a null one; this is harmless
         // but means the reference changes whenever the list was empty.
         if (adDisplayRequestArray == null || adDisplayRequestArray.size() <= 0) {
            adDisplayRequestArray = new ArrayList<String>();
         }
         if (adDisplayArray == null || adDisplayArray.size() <= 0) {
            adDisplayArray = new ArrayList<String>();
         }

         SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
         sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
         Date utcTime = new Date();

         // Positions starting with "R" are requests and those starting with "D" are displays; any
         // other prefix records nothing and skips the crash string and analytics below.
         if (position.startsWith("R")) {
            // The size check runs before the insert, so the list settles at ten entries: when it
            // holds nine or more, the oldest is dropped and the new one is added, giving at most 9
            // + 1 = 10.
            if (adDisplayRequestArray.size() > 8) {
               adDisplayRequestArray.remove(adDisplayRequestArray.size() - 1);
            }
            adDisplayRequestArray.add(0, position + ":" + adName + " " + sdf.format(utcTime));
         } else if (position.startsWith("D")) {
            // Same trim-then-insert order as the request list: at five or more entries the oldest
            // is dropped before adding, so the list holds at most six.
            if (adDisplayArray.size() > 4) {
               adDisplayArray.remove(adDisplayArray.size() - 1);
            }
            adDisplayArray.add(0, position + ":" + adName + " " + sdf.format(utcTime));
         }

         // Also update crash info string with name of ad we are displaying in case we crash
         if (position.startsWith("D")) {
            mwActivity.setCrashString("ad", adName);
            prevDispAdInfo = adName;
         }
      } catch (Throwable ignore) {
      }

      // Kept outside the first try so a failure while recording history still lets the analytics
      // event go out, and the reverse.
      if (analytics && position.startsWith("D") && adName != null) {
         try {
            HashMap<String, String> eventParams = new HashMap<>();
            StringTokenizer tokens = new StringTokenizer(adName);
            // The network name is taken as the first whitespace-separated token of adName; an
            // empty or all-whitespace adName makes nextToken throw, which the catch swallows, so
            // no AdImp event is logged.
            eventParams.put("Net", tokens.nextToken());
            if (placement != null) {
               eventParams.put("Placement", placement);
            }
            logEvent("AdImp", eventParams);
         } catch (Throwable ignore) {
         }
      }
   }

   public String getLastAdNets() {
      // The early return covers only the all-empty case; past it, adDisplayArray and
      // adDisplayRequestArray are read without null checks, so one of them being null while
      // another list has entries throws a NullPointerException here.
      if ((adDisplayRequestArray == null || adDisplayRequestArray.size() == 0) && (adDisplayArray == null || adDisplayArray.size() == 0) && (lastBannerAdNet == null || lastBannerAdNet.size() == 0) && (lastNativeAdNet == null || lastNativeAdNet.size() == 0)) {
         if (isaqID != null) {
            return "isaqID=" + isaqID;
         } else {
            return "No ad";
         }
      }

      StringBuilder sb = new StringBuilder();

      // The last n ads that I successfully displayed
      int nd = Math.min(adDisplayArray.size(), 4);
      for (int i = 0; i < nd; i++) {
         if (i > 0) {
            sb.append(", ");
         }
         sb.append(adDisplayArray.get(i));
      }

      // Separates the display entries from the request entries; if there are no requests, the
      // string ends with a trailing ", ".
      if (sb.length() > 0) {
         sb.append(", ");
      }

      // The last n ad requests
      int na = Math.min(adDisplayRequestArray.size(), 8);
      for (int i = 0; i < na; i++) {
         if (i > 0) {
            sb.append(", ");
         }
         sb.append(adDisplayRequestArray.get(i));
      }

      if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
         nd = Math.min(lastBannerAdNet.size(), 3);
         for (int i = 0; i < nd; i++) {
            sb.append(", B:");
            sb.append(lastBannerAdNet.get(i));
         }
      }

      if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
         nd = Math.min(lastNativeAdNet.size(), 3);
         for (int i = 0; i < nd; i++) {
            sb.append(", N:");
            sb.append(lastNativeAdNet.get(i));
         }
      }

      if (isaqID != null) {
         sb.append("\nisaqID=" + isaqID);
      }

      return sb.toString();
   }
}
