package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/* ---------------------------------------------------------------------------- */
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback
{
  protected boolean analytics;

  protected String placement;
  protected String placementBanner;
  protected String placementNative;

  protected String mwGender;
  protected String mwAgeRange;
  private int genderAskCount;
  private int ageAskCount;

  protected MWAdNetAdapter backupSource;
  private ArrayList<MWAdNetAdapter> sources;

  protected MWActivity mwActivity;
  protected Activity activity;

  private boolean mwesControl;
  private boolean mwesBackground;
  private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
  private String swTable;
  private static String AC2SWSERVICE = "ac2_events";
  private static String AD_REQUEST = "101";
  private static String AD_IMPRESSION = "102";
  private static String AD_CLOSE = "107";
  private static String AD_DISPLAY_ATTEMPT = "109";
  private static String AD_TYPE = "at";
  private static String AD_SOURCE = "as";
  private static String AD_PRICE = "ap";
  private static String AD_PRICE_FLOOR = "af";
  private static String AD_IMP_DEPTH = "aid";
  private static String AD_BIDDER_NAME = "abn";
  private static String PARTNER_RESPONSE = "pr";
  private static String GAME_AD_PLACEMENT = "gap";
  private static String AD_REQUESTED_FLOOR = "arf";
  private static String AD_REFRESH_OLD_PRICE = "arop";
  private static String SDK_INIT = "110";

  private static String AD_TIER = "ar";

  private boolean ac2Events;
  private int swEvents;
  private int eventCount;
  private String eventSessionID;
  private String adparams_build;

  private List<String> eventList;

/* ---------------------------------------------------------------------------- */
  protected void logEvent(String event)
  {
    // Nothing is logged when analytics is off or the activity does not implement MWAdEvents, and
    // errors from the listener are ignored.
    if (!analytics)
      return;

    try
    {
      if (mwActivity instanceof MWAdEvents)
        ((MWAdEvents) mwActivity).logAdEvent(event, null);
    }
    catch (Throwable t)
    {
    }
  }

/* ---------------------------------------------------------------------------- */
  protected void logEvent(String event, HashMap params)
  {
    if (!analytics)
      return;

    try
    {
      if (mwActivity instanceof MWAdEvents)
        ((MWAdEvents) mwActivity).logAdEvent(event, params);
    }
    catch (Throwable t)
    {
    }
  }

/* ---------------------------------------------------------------------------- */
  private String formatDate(long ms)
  {
    try
    {
      // 0 means "now", so callers with no start time still get a valid timestamp.
      if (ms == 0)
        ms = System.currentTimeMillis();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
      // Timestamps are always in GMT, for example "2000-01-01 00:00:00 +0000", so events from
      // different devices compare directly.
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

      return sdf.format(new Date(ms));
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      // A single space is returned on failure so the event field is never null.
      return " ";
    }
  }

/* ---------------------------------------------------------------------------- */
  private void loadDemoData()
  {
    try
    {
      SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);

      // Values already set in memory win over the stored preferences; the ask counts are always
      // reloaded and default to 0.
      if ( mwGender == null )
        mwGender = settings.getString("MWGender", null);
      if ( mwAgeRange == null )
        mwAgeRange = settings.getString("MWAgeRange", null);
      genderAskCount = settings.getInt("MWGenderAskCount", 0);
      ageAskCount = settings.getInt("MWAgeAskCount", 0);
    }
    catch (Throwable t)
    {
    }
  }

  /* ---------------------------------------------------------------------------- */
  protected String getCachedAdInfo()
  {
    // Only adapters with an ad ready are listed, each ending with "; ". An empty string means
    // nothing is cached.
    StringBuilder builder = new StringBuilder();
    try
    {
      for (int i = 0; i < sources.size(); i++)
      {
        MWAdNetAdapter adapter = sources.get(i);
        if (adapter.isAdReady())
        {
          builder.append("source=" + adapter.sourceName);
          if (adapter.adID != null)
            builder.append(" ad id=" + adapter.adID);
          String adInfo = adapter.getAdResponseInfo();
          if (adInfo != null)
            builder.append(" response info=" + adInfo);

          double price = adapter.getAdPrice();
          if (price > 0)
            builder.append(" price=" + price);

          builder.append("; ");
        }
      }
    }
    catch (Throwable t)
    {
      // A failure returns an error text in place of the partial list.
      return "Exception getting cache info:" + t.getLocalizedMessage();
    }

    return builder.toString();
  }

/* ---------------------------------------------------------------------------- */
  private void setupMWESThread()
  {
    try
    {
      log("setupMWESThread");

      // -1 marks events as disabled after an earlier failure; no thread is started then.
      if (swEvents == -1)
        return;

      // A non-null queue means the background thread already exists, so this runs at most once.
      if (mwesQueue != null)
        return;

      if (mwesBackground)
      {
        mwesQueue = new LinkedBlockingQueue<HashMap<String, Object>>();
        Thread thread = new Thread(MWESTask);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
      }
    }
    catch (Throwable t)
    {
      // Any failure turns off SW and ac2 events for the rest of the session rather than retrying.
      swEvents = -1;
      ac2Events = false;
      logCriticalError("Exception in setupMWESThread", t);
    }
  }

/* ---------------------------------------------------------------------------- */
  private String base64Encode(String value)
  {
    try
    {
      // NO_WRAP keeps the result on one line with no trailing newline.
      return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    // On an encoding failure the plain text is returned so the field is still filled.
    return value;
  }

/* ---------------------------------------------------------------------------- */
  protected void addMWESEvent(HashMap<String, Object> event, String service)
  {
    try
    {
      // The thread is created lazily on the first event when background mode is on.
      if (mwesQueue == null)
      {
        if (mwesBackground)
          setupMWESThread();
      }

      if (swEvents == -1)
        return;

      event.put("mwes_service_name", service);

      // One random session ID is created on first use and shared by every later event from this
      // controller.
      if (eventSessionID == null)
        eventSessionID = UUID.randomUUID().toString();
      event.put("ac2_session_id", eventSessionID);

      // Only events for the ac2 service get the build and version fields.
      if (service.equals(AC2SWSERVICE)) {
        event.put("adparams_build", adparams_build);
        event.put("ac2_version", "3.2.8");
        event.put("obv", "1.1");
      }

      // queued for the background thread when it is running, otherwise added directly
      if (mwesQueue != null && mwesBackground)
      {
        mwesQueue.put(event);
      }
      else
      {
        addMWESEventReal(event);
      }
    }
    catch (Throwable t)
    {
      // A failure while building or queueing an event disables all further events, same as in
      // setupMWESThread.
      swEvents = -1;
      ac2Events = false;
      logCriticalError("Exception in addMWESEvent", t);
    }
  }

/* ---------------------------------------------------------------------------- */
  private void addMWESEventReal(HashMap<String, Object> event)
  {
    try
    {

      eventCount++;
      MWESController.addEvent(event, swTable);
      // With mwesControl set, events upload in batches of 10; otherwise every 50. The counter
      // resets to 0 on each upload, so the 10th (or 50th) event since the last upload triggers it.
      if (mwesControl && eventCount >= 10)
      {
        eventCount = 0;
        MWESController.uploadEvents();
      }
      else if (eventCount >= 50)
      {
        eventCount = 0;
        MWESController.uploadEvents();
      }
    }
    catch (Throwable t)
    {
      // An exception from the event store or upload also disables all further events.
      swEvents = -1;
      ac2Events = false;
      logCriticalError("Exception in addMWESEvent", t);
    }
  }

/* ---------------------------------------------------------------------------- */
  private String verifySWType(String SWType)
  {
    // A null type is reported and sent as a null value in the event instead of an encoded string.
    if (SWType == null)
    {
      logCriticalError("SW type is null", null);
      return null;
    }

    // Unknown types are reported but still encoded and sent, so the event is not dropped.
    if (!SWType.equals("banner") && !SWType.equals("native") && !SWType.equals("rewarded") && !SWType.equals("offerwall") && !SWType.equals("interstitial"))
    {
      logCriticalError("SW invalid type: " + SWType, null);
    }

    // Example: "banner" is sent as "YmFubmVy".
    return base64Encode(SWType);
  }

/* ---------------------------------------------------------------------------- */
  protected void addSWSDKInitEvent(MWAdNetAdapter s, String error, String partner, String version)
  {
    try
    {
      // swEvents 0 means only event names listed in eventList are sent; an empty or null list
      // suppresses all of them. Any other value except -1 sends every event, and -1 stops events
      // in addMWESEvent.
      if (swEvents == 0)
      {
        if (eventList == null || eventList.size() == 0)
          return;

        if (!eventList.contains("sdk_init"))
          return;
      }

      HashMap<String, Object> event = new HashMap<String, Object>();
      event.put("mwes_session_event", SDK_INIT);

      // An sdkStartTime of 0 is logged as the current time by formatDate.
      event.put("sdk_start_time", formatDate(s.sdkStartTime));
      event.put("partner_response_time", s.sdkInitTime);
      event.put("partner_sdk", partner);
      event.put("partner_sdk_version", version);

      if (error != null)
        event.put("partner_response_error_code", error);

      addMWESEvent(event, AC2SWSERVICE);
    }
    catch (Throwable t)
    {
      logCriticalError("Exception in addSWImpressonEvent", t);
    }
  }

/* ---------------------------------------------------------------------------- */
  protected void addSWImpressionEvent(String SWType, MWAdNetAdapter s)
  {
    try
    {
      if (swEvents == 0)
      {
        if (eventList == null || eventList.size() == 0)
          return;

        if (!eventList.contains("ad_impression"))
          return;
      }

      HashMap<String, Object> event = new HashMap<String, Object>();
      event.put("mwes_session_event", AD_IMPRESSION);
      event.put(AD_TYPE, verifySWType(SWType));
      if ( placement != null )
      {
        if ( SWType.equals("interstitial") || SWType.equals("rewarded") )
          event.put(GAME_AD_PLACEMENT, this.placement);
      }
      if ( placementBanner != null )
      {
        if ( SWType.equals("banner") )
          event.put(GAME_AD_PLACEMENT, this.placementBanner);
      }
      if ( placementNative != null )
      {
        if ( SWType.equals("native") )
          event.put(GAME_AD_PLACEMENT, this.placementNative);
      }

      // A null adapter means the ad came from inside the app; tier and source are both set to
      // "*INTERNAL".
      if (s == null)
      {
        event.put(AD_TIER, base64Encode("*INTERNAL"));
        event.put(AD_SOURCE, base64Encode("*INTERNAL"));
      }
      else
      {
        event.put("partner_sdk_version", s.getSDKVersion());
        event.put(AD_SOURCE, base64Encode(s.sourceName));
        // The backup source is always tagged "*BACKUP", even when it has an active tier.
        if (s == backupSource)
          event.put(AD_TIER, base64Encode("*BACKUP"));
        else
        if (s.activeTier != null)
          event.put(AD_TIER, base64Encode(s.activeTier.name));
        else
          event.put(AD_TIER, base64Encode("*UNKNOWN"));

        double price = s.getRealPrice();
        if (price > 0)
        {
          event.put(AD_PRICE, base64Encode(String.valueOf(price)));
        }

        String pricef = s.priceFloorString;
        // A floor of zero or less is sent as "0.0", so the floor field is always there.
        if (s.priceFloor > 0)
        {
          event.put(AD_PRICE_FLOOR, base64Encode(pricef));
        }
        else
          event.put(AD_PRICE_FLOOR, base64Encode("0.0"));

        // Depth stays 0 for types other than the four listed, such as offerwall.
        int adImpDepth = 0;
        switch (SWType)
        {
          case "interstitial":
            adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            break;
          case "rewarded":
            adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
            break;
          case "banner":
            adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
            break;
          case "native":
            adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
            break;
        }

        event.put(AD_IMP_DEPTH, adImpDepth);

        s.addInfoToSWEvent(event);
      }

      addMWESEvent(event, AC2SWSERVICE);

      // Interstitial and rewarded impressions force an upload of any pending events right away
      // instead of waiting for the batch threshold, and the shared counter is reset so the next
      // batch starts counting from zero.
      if ( (SWType.equals("interstitial") || SWType.equals("rewarded")) && (eventCount > 0) )
      {
        eventCount = 0;
        MWESController.uploadEvents();
      }
    }
    catch (Throwable t)
    {
      logCriticalError("Exception in addSWImpressonEvent", t);
    }
  }

/* ---------------------------------------------------------------------------- */
  protected void addSWDisplayAttemptEvent(String SWType, MWAdNetAdapter s)
  {
    try
    {
      if (swEvents == 0)
      {
        if (eventList == null || eventList.size() == 0)
          return;

        if (!eventList.contains("ad_display_attempt"))
          return;
      }

      HashMap<String, Object> event = new HashMap<String, Object>();
      event.put("mwes_session_event", AD_DISPLAY_ATTEMPT);
      event.put(AD_TYPE, verifySWType(SWType));
      if ( placement != null )
      {
        if ( SWType.equals("interstitial") || SWType.equals("rewarded") )
          event.put(GAME_AD_PLACEMENT, this.placement);
      }

      if (s == null)
      {
        event.put(AD_TIER, base64Encode("*INTERNAL"));
        event.put(AD_SOURCE, base64Encode("*INTERNAL"));
      }
      else
      {
        event.put("partner_sdk_version", s.getSDKVersion());
        event.put(AD_SOURCE, base64Encode(s.sourceName));
        if (s == backupSource)
          event.put(AD_TIER, base64Encode("*BACKUP"));
        else
        if (s.activeTier != null)
          event.put(AD_TIER, base64Encode(s.activeTier.name));
        else
          event.put(AD_TIER, base64Encode("*UNKNOWN"));

        String pricef = s.priceFloorString;
        if (s.priceFloor > 0)
        {
          event.put(AD_PRICE_FLOOR, base64Encode(pricef));
        }
        else
          event.put(AD_PRICE_FLOOR, base64Encode("0.0"));

        int adImpDepth = 0;
        switch (SWType)
        {
          case "interstitial":
            adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            break;
          case "rewarded":
            adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
            break;
          case "banner":
            adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
            break;
          case "native":
            adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
            break;
        }
        event.put(AD_IMP_DEPTH, adImpDepth);

        if (s != null)
        {
          String info = s.bidderName();
          if (info != null && info.length() > 0)
            event.put(AD_BIDDER_NAME, info);
        }

        s.addInfoToSWEvent(event);
      }

      addMWESEvent(event, AC2SWSERVICE);
    }
    catch (Throwable t)
    {
      logCriticalError("Exception in addSWDisplayAttemptEvent", t);
    }
  }

/* ---------------------------------------------------------------------------- */
  protected void addSWCloseEvent(String SWType, MWAdNetAdapter s)
  {
    try
    {
      if (swEvents == 0)
      {
        if (eventList == null || eventList.size() == 0)
          return;

        if (!eventList.contains("ad_close"))
          return;
      }

      HashMap<String, Object> event = new HashMap<String, Object>();
      event.put("mwes_session_event", AD_CLOSE);
      event.put(AD_TYPE, verifySWType(SWType));
      if ( placement != null )
      {
        if ( SWType.equals("interstitial") || SWType.equals("rewarded") )
          event.put(GAME_AD_PLACEMENT, this.placement);
      }

      if ( placementBanner != null )
      {
        if ( SWType.equals("banner") )
          event.put(GAME_AD_PLACEMENT, this.placementBanner);
      }

      if ( placementNative != null )
      {
        if ( SWType.equals("native") )
          event.put(GAME_AD_PLACEMENT, this.placementNative);
      }

      if (s == null)
      {
        event.put(AD_TIER, base64Encode("*INTERNAL"));
        event.put(AD_SOURCE, base64Encode("*INTERNAL"));
      }
      else
      {
        event.put("partner_sdk_version", s.getSDKVersion());
        event.put(AD_SOURCE, base64Encode(s.sourceName));
        if (s == backupSource)
          event.put(AD_TIER, base64Encode("*BACKUP"));
        else
        if (s.activeTier != null)
          event.put(AD_TIER, base64Encode(s.activeTier.name));
        else
          event.put(AD_TIER, base64Encode("*UNKNOWN"));

        double price = s.getRealPrice();
        if (price > 0)
        {
          event.put(AD_PRICE, base64Encode(String.valueOf(price)));
        }

        s.addInfoToSWEvent(event);
      }

      // Unlike impression and display events, close events carry the depth even when no adapter is
      // given.
      int adImpDepth = 0;
      switch (SWType)
      {
        case "interstitial":
          adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
          break;
        case "rewarded":
          adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
          break;
        case "banner":
          adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
          break;
        case "native":
          adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
          break;
      }
      event.put(AD_IMP_DEPTH, adImpDepth);

      addMWESEvent(event, AC2SWSERVICE);
    }
    catch (Throwable t)
    {
      logCriticalError("Exception in addSWCloseEvent", t);
    }
  }

/* ---------------------------------------------------------------------------- */
  protected void addSWRequestEvent(boolean noFill, String SWType, MWAdNetAdapter s)
  {
    try
    {
      if (swEvents == 0)
      {
        if (eventList == null || eventList.size() == 0)
          return;
        if (!eventList.contains("ad_request"))
          return;
      }

      // A no-fill while the network is down is not reported, so offline gaps are not counted as
      // partner no-fills.
      if (noFill && !isNetAvail())
        return;

      // Requests from the "ISM" network are never reported.
      if (s.netName.equals("ISM"))
        return;

      HashMap<String, Object> event = new HashMap<String, Object>();
      event.put("mwes_session_event", AD_REQUEST);

      event.put("partner_sdk_version", s.getSDKVersion());
      event.put("partner_response_time", s.responseTime);
      event.put(AD_TYPE, verifySWType(SWType));
      event.put(AD_SOURCE, base64Encode(s.sourceName));
      // "U" is used as the tier selection whenever no real tier applies.
      if (s == backupSource)
      {
        event.put(AD_TIER, base64Encode("*BACKUP"));
        event.put("ad_tier_select", "U");
      }
      else
      if (s.activeTier != null) {
        event.put(AD_TIER, base64Encode(s.activeTier.name));
        event.put("ad_tier_select", s.activeTier.select);
      }
      else
      {
        event.put(AD_TIER, base64Encode("*UNKNOWN"));
        event.put("ad_tier_select", "U");
      }

      // A requestMsg already set by the adapter (for example "ERROR") is kept; only a missing
      // message gets the default of "NO_FILL" or "SUCCESS".
      if (noFill)
      {
        if (s.requestMsg == null)
        {
          s.requestMsg = "NO_FILL";
        }
      }
      else
      {
        if (s.requestMsg == null)
          s.requestMsg = "SUCCESS";
        double price = s.getRealPrice();
        // Banner prices from the AdMob network are left out of request events; all other positive
        // prices are sent Base64 encoded.
        if (price > 0 && !(SWType.equals("banner") && s.netName.equalsIgnoreCase("AdMob")))
        {
          event.put(AD_PRICE, base64Encode(String.valueOf(price)));
        }
      }

      String pricef = s.priceFloorString;
      if (s.priceFloor > 0)
      {
        event.put(AD_PRICE_FLOOR, base64Encode(pricef));
      }
      else
        event.put(AD_PRICE_FLOOR, base64Encode("0.0"));

      event.put(PARTNER_RESPONSE, s.requestMsg);

      // requestMsg is never null here, because both branches above fill it when it was missing.
      if (s.requestMsg.equals("ERROR") && s.requestMsgError != null)
        event.put("partner_response_error_code", s.requestMsgError);

      int adImpDepth = 0;
      switch (SWType)
      {
        case "interstitial":
          adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
          break;
        case "rewarded":
          adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
          break;
        case "banner":
          adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
          break;
        case "native":
          adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
          break;
      }
      event.put(AD_IMP_DEPTH, adImpDepth);

      if (s.swAdRequestFloor > 0)
        event.put(AD_REQUESTED_FLOOR, base64Encode(String.valueOf(s.swAdRequestFloor)));
      // The requested floor and refresh fields below are one-shot values on the adapter: they are
      // reported with this request event and then cleared, so a later request from the same
      // adapter does not repeat them.
      s.swAdRequestFloor = 0;

      if (s.swRefresh)
      {
        event.put("ad_refresh", "1");
        if (s.swRefreshOldPrice > 0)
          event.put(AD_REFRESH_OLD_PRICE, base64Encode(String.valueOf(s.swRefreshOldPrice)));
      }
      // Cleared even when swRefresh was false, so a stale old price can never attach to a later
      // refresh.
      s.swRefresh = false;
      s.swRefreshOldPrice = 0;

      addMWESEvent(event, AC2SWSERVICE);
    }
    catch (Throwable t)
    {
      logCriticalError("Exception in addSWRequestEvent", t);
    }
  }
/* ---------------------------------------------------------------------------- */
}
