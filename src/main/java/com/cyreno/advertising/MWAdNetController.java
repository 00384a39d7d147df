/*
 * Central controller of an Android ad mediation layer. It loads a JSON parameter set through
 * AdParams2 and builds ad source adapters and tiers from its Options, Disable, Sources, Tiers and
 * Backup sections. It then starts the sources in time-boxed passes on the UI thread and keeps
 * interstitial, rewarded, offerwall, banner and native requests flowing through ordered tiers, a
 * bidder tier and a rotating backup source. A display call tries the priced tiers, then the bidder
 * tier, then the backup, then bundled internal ads, muting game audio around the ad and restoring
 * it on dismissal. Adapters report back through requestSuccess, requestError, adDismissed and
 * adRewarded, which reschedule work through Runnables posted on a single Handler. Lifecycle
 * callbacks pause, resume, or fully rebuild the setup after a long stay in the background, while
 * SharedPreferences persist rapid-ad data, recent ad history, consent and privacy strings, and
 * analytics events are queued to an event service.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered on the Application for activity lifecycle and component callbacks, and on AdParams2
 * as its parameter listener. The constructor stores the newest instance in _instance, and the
 * static forwarders used by the internal ad activities reach the controller through it. Most state
 * below is touched from the UI thread through the Handler, but some work also runs on the worker
 * threads started here: DelayParamsTask, TrackingEnabledTask, MWESTask and MWMWXAdapterAsync.
 */
public class MWAdNetController implements ParamListener,
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks, MWCallback {

    /**
     * Ad format keys. incNextSlot and getNextSlot use them for per-format slot counters, and the
     * revenue tracker builds preference keys from name(), such as ADS_DISPLAYED_BANNER. Renaming a
     * constant therefore orphans totals already stored under the old key.
     */
    @SuppressWarnings("unused")
    public enum AdTypes {
        INTERSTITIAL,
        REWARDED,
        BANNER,
        NATIVE
    }

    /**
     * Static, so it applies to every controller in the process. The constructor forces it on
     * whenever a test listener is supplied, and log() checks it before each logcat write.
     */
    public static boolean logging;                            // enable/disable logging

    protected Activity              activity;                 // parent activity
    protected Handler               handler;                  // handler on main UI thread

    // test mode for developers
    protected boolean 				testMode;				  // true if we're to display test ads
    protected boolean				supportV4;				  // true if we have support library V4
    protected boolean				supportV7Recycler;		  // true if we have support library V7 recyclers
    protected boolean				noSupportAlert;			  // true to inhibit alert on missing support libraries
    private boolean 				alertOnErrors;			  // true to display error messages to the user - set with param control
    protected boolean 		        limitAdTrackingSet;		  // true if we've already tried setting limit ad tracking
    // key=netName
    protected HashMap<String,String> disabledNets;            // systems disabled for this app
    /**
     * Null until logCriticalError first runs. reinitialize sets it back to null, so it only holds
     * the errors logged since the last rebuild.
     */
    public StringBuffer criticalError;                        // all critical errors line up end-to-end when not in test mode - no alerts - print these out
    /**
     * Filled by logConfigError in the same way, one message per line, and cleared by reinitialize
     * before the next parameter load.
     */
    public StringBuffer configError;                          // all config errors line up end-to-end when not in test mode - no alerts - print these out
    // the active backup source for the app
    protected MWAdNetAdapter				backupSource;			// the general backup if no tiers are defined

    // Amazon Bidder
    protected MWAmazonBidderAdapter amazonBidderAdapter;    // simulated adapter for Amazon Bidder calls
    /**
     * Held in milliseconds. It is 62000 when a rapid ad source starts, and otherwise the deadman
     * option in seconds (default 62) multiplied by 1000 in processOptions.
     */
    protected int 					deadmanTime;			// timeout before we give up on retry periods, endAd, and paintAd

    // locale functions
    protected String    carrierName;                        // cellular service provider
    protected boolean   subjectToGDPR;                      // the subject to GDPR flag
    protected boolean   consentObtained;                    // true if consent gdpr consent has been obtained for this app, false if not
    protected long      consentDate;                        // consent timestamp
    private boolean 	                    allowDemoAds;			            // true if we can use demographic-based ads, false if not

    /**
     * On startup it is read from the rapidaddelay preference, then replaced by the rapidaddelay
     * option. Zero disables rapid ads: the saved rapid ad file is deleted and rapidAd() returns
     * false at once.
     */
    public int rapidAdDelay;                                    // milisecond delay before we show the first ad
    /**
     * Set only when the saved rapid ad source started successfully. displayBackup uses it to log a
     * RapidAd event with Method 2 for the first ad shown.
     */
    private boolean rapidAdInit;                                // true if we've initialized for rapid ads

    // internal ad data - newer style
    private boolean newStyleInternalAd;                         // true if we're to use the new style ads
    /**
     * These internal creative and URL lists are filled by initNewStyleInternalAds, one entry per
     * entry of mwinternalads.json. The landscape, tablet, alt-click, tracking and impression lists
     * always get an entry per ad. internalCreative and newInternalClickURL only get one when the
     * ad has that key.
     */
    private ArrayList<String> internalCreative;                 // the creative json element
    private ArrayList<String> internalCreativeLandscape;        // the creative json element for Landscape mode
    private ArrayList<String> internalCreativeTablet;           // the creative json element for tablets
    private ArrayList<String> internalCreativeTabletLandscape;  // the creative for Landscape mode tablets
    private ArrayList<String> newInternalClickURL;              // the clickurl json element
    private ArrayList<String> newInternalAltClickURL;           // the altclickurl json element
    private ArrayList<String> newInternalKochavaURL;          // the kochavaurl json element
    /**
     * Impression URL per internal ad. It is an empty string when the ad has no impurl, which keeps
     * the list aligned with the creatives.
     */
    private ArrayList<String> newInternalImpressionURL;

    // internal video ad data
    private ArrayList<String>   internalVideoCreative;        // internal video creative
    /**
     * Video click URLs, filled only for entries that have clickurl. displayInternalRewardedAd
     * reads them with the same index as internalVideoCreative.
     */
    private ArrayList<String>   internalVideoClickURL;        // download site for video ad
    private ArrayList<String>   internalVideoKochavaURL;    // the kochavaurl json element
    private ArrayList<String>   internalVideoImpressionURL;
    /**
     * Index of the internal video shown last. It is restored from the internalVideoNbr preference
     * (default -1) and incremented before each display, so with no stored value the first video
     * shown is index 0.
     */
    private int                 internalVideoNbr;

    // local info
    public Activity currentActivity;                    // this is the current Activity on the stack, might be different than activity
    /**
     * Cleared on pause and stop of the main activity and set on start and resume. isAdDisplaying
     * reads a false value as a sign that an ad activity is covering the app.
     */
    private boolean activityActive;                     // use this to see if the app is currently in the foreground
    // list of active sources, be sure to always bound check index
    private ArrayList<MWAdNetAdapter> 		sources;				// all ad sources
    // sources organized by name, for backup source lookups
    private HashMap<String,MWAdNetAdapter> 	sourcesByName;			// same data as sources, accessed by name

    // Ad Sources
    private static int activateLimit = 3500; // ms
    /**
     * Temporary list of sources to take out of service once the current pass ends. Removing them
     * inside the loop would shift the indexes of sources that activateSources is still walking.
     */
    private ArrayList<MWAdNetAdapter> activateRemoveSources;
    /**
     * Index in sources where the next activateSources pass resumes after it yielded. It is reset
     * to 0 when a pass completes and before each parameter load.
     */
    private int activateSourcesPosition;
    /**
     * Holds every source passed to takeSourceOutOfService. Those sources stay in sources with
     * enabled set to false.
     */
    protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
    /**
     * Set at the end of processSources and cleared by reinitialize. optOutCCPASaleOfData only
     * walks sources once it is true.
     */
    private boolean sourcesProcessed; // processSources() has finished

    String appName;
    String appURL;
    protected MWActivity mwActivity;
    /**
     * Becomes true when activateSources completes, at once when there are no sources, or in verify
     * mode. requestBackup rotates through the backups list only after this is set.
     */
    public boolean ready;
    public String currentInternalURL;
    public String currentInternalKochavaURL;
    /**
     * Counts interstitial-style displays, internal ones included. Zero means no ad yet, which
     * gates rapid ads, the early-params path in continueAdDisplay and the RapidAd display trigger
     * in requestSuccess.
     */
    public int adsShown;
    public String backupInternalURL;
    public String deviceAdvertisingID;
    public static boolean AndroidGo;
    /**
     * Static and shared by controller instances. The production constructor reuses it when it
     * already exists, and reinitialize replaces it with a fresh object that keeps the old
     * listeners.
     */
    public static AdParams2 adParams;
    protected static boolean tablet;
    protected static boolean dtInitialized;
    protected static boolean AmazonInitialised;
    /**
     * Newest controller; the static internal ad forwarders call through it and do nothing while it
     * is null.
     */
    protected static MWAdNetController _instance;
    protected String FBToken;
    protected static String isaqID;
    /**
     * Delay in ms before DisplayTask runs for a display call. Zero means the display runs inside
     * the call itself.
     */
    protected int adDelayTime;
    protected String version;
    protected AdTestListener2 testListener;
    protected boolean gotParams;
    protected AudioManager audio;
    protected Random rand;
    /**
     * Uptime in ms of the last interstitial display or dismissal, the reference point for both
     * isTimeForAd overloads.
     */
    protected long lastAdTime;
    /**
     * Uptime in ms of the last rewarded dismissal or reward. It only blocks interstitials when
     * minAdTimeReward is above zero.
     */
    protected long lastAdTimeReward;
    private int minAdTimeReward;
    protected boolean admobBackgroundInit;
    protected boolean admobInitialized;
    protected boolean verifyMode;
    protected String addConsentString;
    protected String tcfString;
    protected boolean AppLovinActive;
    protected boolean MAXActive;
    protected boolean admobIntBlocked;
    protected boolean admobRwdBlocked;
    protected boolean unityBidding;
    protected boolean googleBidding;
    protected boolean rvBidding; // rewarded bidding, set by the rvbid option
    protected boolean vungleBidding;
    protected boolean supportV7;
    protected boolean sounds;
    private boolean hasMWXBidderAd;
    protected boolean ismSegment;
    protected boolean analytics; // analytics mode
    protected boolean internalAdShowing;
    protected boolean internalVideoShowing;
    protected boolean admobHybrid;
    protected boolean adWasDisplayed;
    protected boolean admobStarted;
    protected boolean unity;
    protected String unityVersion;
    /**
     * Set from the displaytimeout option in seconds and converted to ms here. It is only logged in
     * this class.
     */
    protected int unityDisplayTimeout; // display timeout in ms
    protected int bannerRefreshTime;
    /**
     * bmBidderDelay comes from bmrefreshdelay in seconds (default 5) converted to ms, and bmMargin
     * from bmmargin unchanged. Neither value is read elsewhere in this class.
     */
    protected int bmBidderDelay, bmMargin; // bidder margin timer delay and margin amount
    private boolean adNetInit;
    protected boolean haveISM;
    protected ArrayList<MWAdNetTier> tiers;
    /**
     * Also started directly at the end of activateSources and after every offerwall dismissal,
     * since it is not part of the interstitial rotation.
     */
    protected MWAdNetTier offerwallTier; // one offerwall tier allowed
    protected MWAdNetTier rewardedTier;
    protected MWAdNetTier bannerTier; // one bannerTier allowed, there may be many non-banner tiers
    protected MWAdNetTier nativeTier; // one native tier allowed
    protected MWAdNetBidderTier bidderTier; // one bidder tier allowed
    /**
     * Rewarded tiers in the order processTiers added them. retrieveRewardedTier relies on that
     * order for its default tier and for its prefix matches.
     */
    protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
    /**
     * Names of rewarded tiers for which activateReward(zone) was called. activateSources
     * re-activates each of them once the request flow has started.
     */
    protected List<String> rewardedTiersThatHaveCalledActivate;
    protected ArrayList<MWAdNetAdapter> backups;
    protected int backupIdx;
    protected boolean limitAdTracking;
    protected String placement;
    protected String placementBanner;
    protected String placementNative;
    protected String mwAgeRange;
    protected String mwGender;

    // SW Private verbs
    private static String AC2SWSERVICE = "ac2_events";
    /**
     * Codes stored under mwes_session_event in each analytics event. The short strings that follow
     * are the field keys used in those events; AD_SOURCE and AD_SOURCEAD share the same key.
     */
    private static String AC2_AUCTION = "103";
    private static String AD_BIDDER_NAME = "abn";
    private static String AD_CLICK = "104";
    private static String AD_CLOSE = "107";
    private static String AD_DISPLAY_ATTEMPT = "109";
    private static String AD_DISPLAY_ERROR = "105";
    private static String AD_DISPLAY_NOFIL = "106";
    private static String AD_IMPRESSION = "102";
    private static String AD_IMP_DEPTH = "aid";
    private static String AD_OFFERWALL_CREDIT = "108";
    private static String AD_PRICE = "ap";
    private static String AD_PRICE_FLOOR = "af";
    private static String AD_REFRESH_OLD_PRICE = "arop";
    private static String AD_REQUEST = "101";
    private static String AD_REQUESTED_FLOOR = "arf";
    private static String AD_SOURCE = "as";
    private static String AD_SOURCEAD = "as";
    private static String AD_TIER = "ar";
    private static String AD_TYPE = "at";
    private static String AUCTION_DATA = "ad";
    private static String GAME_AD_PLACEMENT = "gap";
    private static String PARTNER_RESPONSE = "pr";
    private static String PRICE = "pc";
    private static String SDK_INIT = "110";
    private static String SELECTED_AD_ASOURCE = "sas";
    /**
     * Preference key and values for the US privacy string. createCCPAPrivacyString and the opt-in
     * and opt-out methods write the same literal values directly.
     */
    public static final String ccpaKey = "us_privacy";
    public static final String ccpaLocalKey = "IABUSPrivacy_String";
    public static final String ccpaNotSet = "1---";
    public static final String ccpaOptIn = "1YNN";
    public static final String ccpaOptOut = "1YYN";
    /**
     * Per-format impression-depth counters. They are static, reset to 1 by the constructor and by
     * reinitialize, and advanced by incNextSlot after it publishes the current value.
     */
    private static int slotBanner;
    private static int slotInterstitial;
    private static int slotNative;
    private static int slotRewarded;
    /**
     * Private file that saveRapidAdInfo writes and initRapidAds reads on the next launch; the code
     * itself uses the literal name.
     */
    private static final String RapidAdInfoFile = "MWRapidAdInfo";
    /**
     * Package names checked by isAdBlocking. If any one of them is installed, the device is
     * reported as ad-blocking in analytics events.
     */
    private static final String[] ADBLOCKEAPPS = new String[] {
            "de.ub0r.android.adBlock", "org.adblockplus.android",
            "com.bigtincan.android.adfree", "org.adaway",
            "org.czzsunset.adblock", "com.pasvante.adblocker",
            "com.perlapps.MyInternetSecurity", "net.xdevelop.adblocker_t",
            "net.xdevelop.adblocker", "com.jrummy.apps.ad.blocker",
            "com.atejapps.advanishlite", "com.atejapps.advanish",
            "com.atejapps.norootadremover", "com.atejapps.litenorootadremover",
            "pl.adblocker.free", "de.resolution.blockit",
            "com.adblock.android", "org.blokada"};
    /**
     * Mirrors the developer setting that destroys activities as soon as they leave the foreground.
     * When it is on, processOptions raises adDelayTime to at least 250 ms.
     */
    protected boolean alwaysFinishActivitiesOptionEnabled;

    /**
     * Cached privacy string. It is loaded from preferences on demand and written back through
     * saveCCPA on every change.
     */
    private String ccpaPrivacyString = null;
    /**
     * Gates the default rewarded tier. StartRewardTierTask only starts it once this flag was set,
     * either by the activatereward option or by the first activateReward() call.
     */
    private boolean _canActivateReward = false;
    /**
     * Set when activateSources has scheduled the request tasks. Before that, activateReward only
     * records intent and does not post StartRewardTierTask.
     */
    private boolean _startRequestProcess = false;
    /**
     * Ensures the host is told about the first loaded interstitial only once per controller,
     * through FirstInterstitialTask.
     */
    private boolean firstInterstitialLoaded = false;

    /**
     * Runs on its own thread because the advertising ID lookup blocks. limitAdTrackingSet is also
     * set on failure so that DelayParamsTask stops waiting for it.
     */
    private Runnable TrackingEnabledTask = new Runnable() {
        @Override
        public void run() {
            try {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled();
                limitAdTrackingSet = true;
            } catch (Throwable e) {
                limitAdTrackingSet = true;
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted after construction and after reinitialize: after 100 ms when params are already
     * ready, otherwise after 5000 ms. paramsChanged then ignores every call after the first one
     * through gotParams.
     */
    private Runnable ParamTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.ParamTask);
            } catch (Throwable e) {
            }
            paramsChanged();
        }
    };

    /**
     * In normal mode it runs one activateSources pass, which may repost itself through
     * ActivateOnUITask until every source has been handled.
     */
    private Runnable ActivateTask = new Runnable() {
        @Override
        public void run() {
            // In verify mode sources are never activated
            if (verifyMode) {
                ready = true;
                return;
            }
            activateSources();
        }
    };

    /**
     * Turns a delayed handler post into a runOnUiThread call, so activateSources, which starts the
     * ad SDKs, runs on the UI thread.
     */
    private Runnable ActivateOnUITask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.ActivateOnUITask);
            } catch (Throwable e) {
            }
            activity.runOnUiThread(ActivateTask);
        }
    };

    /**
     * Posted after a backup error, expiry or dismissal, and once when activation ends. Cancelling
     * first keeps only the newest scheduled retry.
     */
    private Runnable RequestBackupTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.RequestBackupTask);
            } catch (Throwable e) {
            }
            requestBackup();
        }
    };

    /**
     * Posted once activation ends, after interstitial dismissals, and as a single retry from
     * startTierProcessing.
     */
    private Runnable StartTierTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.StartTierTask);
            } catch (Throwable e) {
            }
            startTierProcessing();
        }
    };

    /**
     * Looks up the default rewarded tier again at run time, because reinitialize or zone calls may
     * have replaced rewardedTier since the task was posted.
     */
    private Runnable StartRewardTierTask = new Runnable() {
        @Override
        public void run() {
            rewardedTier = retrieveRewardedTier(null);
            try {
                handler.removeCallbacks(MWAdNetController.this.StartRewardTierTask);
            } catch (Throwable e) {
            }
            if (rewardedTier != null && _canActivateReward
                    && rewardedTier.startRequests()) {
                rewardedTier.activated = true;
            }
        }
    };

    /**
     * Refreshes the bidder tier. adDismissed posts it after every interstitial dismissal, even
     * when another source was the one shown.
     */
    private Runnable StartBidderTierTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.StartBidderTierTask);
            } catch (Throwable e) {
            }
            if (bidderTier != null) {
                bidderTier.startRequests();
            }
        }
    };

    /**
     * Polls every 50 ms and gives up once i exceeds 20, which is 21 sleeps or about 1.05 s.
     * finishParamsChanged then runs on this worker thread, not on the UI thread.
     */
    private Runnable DelayParamsTask = new Runnable() {
        @Override
        public void run() {
            // Wait up to about one second for the limit ad tracking check
            int i = 0;
            try {
                while (!limitAdTrackingSet) {
                    if (i > 20) {
                        log("DelayParamsTask wait exceeded");
                        break;
                    }
                    Thread.sleep(50L);
                    i++;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            finishParamsChanged();
        }
    };

    /**
     * Consumer for mwesQueue. take() blocks until an event arrives. Any exception ends the loop
     * for good and switches both event kinds off by setting swEvents to -1 and ac2Events to false.
     */
    private Runnable MWESTask = new Runnable() {
        @Override
        public void run() {
            try {
                log("MWESTask");
                while (true) {
                    HashMap<String, Object> map = mwesQueue.take();
                    addMWESEventReal(map);
                }
            } catch (Throwable e) {
                swEvents = -1;
                ac2Events = false;
                logCriticalError("Exception in MWESTask", e);
            }
        }
    };

    /**
     * Deferred display path, used when adDelayTime is above zero or params arrive late. It allows
     * internal ads. On failure it reports a timed-out dismissal, so the host still gets its
     * dismissed callback without the request scheduling that follows a real close.
     */
    private Runnable DisplayTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.DisplayTask);
            } catch (Throwable e) {
            }
            if (privateDisplayAd(true)) {
                lastAdTime = SystemClock.uptimeMillis();
                adWasDisplayed = true;
                mwActivity.adWasDisplayed();
            } else {
                adWasDisplayed = false;
                adDismissed(null, true);
            }
        }
    };

    /**
     * Posted 50 ms after adDismissed. It hops to the UI thread because the host activity callback
     * may touch views.
     */
    private Runnable NotifyDismissedTask = new Runnable() {
        @Override
        public void run() {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mwActivity.adDismissed();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passes 0 to adRewarded here, while NotifyRewardBadTask passes 1, so the host tells a granted
     * reward from a failed one by that argument.
     */
    private Runnable NotifyRewardGoodTask = new Runnable() {
        @Override
        public void run() {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mwActivity.adRewarded(0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    private Runnable NotifyRewardBadTask = new Runnable() {
        @Override
        public void run() {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mwActivity.adRewarded(1);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * When an ISM source exists, requestError stores the failing adapter and posts this task 5 s
     * later. Only the latest failing adapter is kept in saveISMAdapter, so two errors within 5 s
     * deliver one requestError to that adapter's tier.
     */
    private Runnable ISMErrorTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.ISMErrorTask);
            } catch (Throwable e) {
            }
            if (saveISMAdapter != null) {
                if (saveISMAdapter.activeTier != null) {
                    saveISMAdapter.activeTier.requestError(saveISMAdapter);
                } else {
                    log("activeTier is null adapter: " + saveISMAdapter.sourceName);
                }
            }
        }
    };

    /**
     * Posted 20 ms after the first non-rewarded tier load succeeds. Exceptions thrown by the host
     * are swallowed.
     */
    private Runnable FirstInterstitialTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.FirstInterstitialTask);
            } catch (Throwable e) {
            }
            try {
                mwActivity.firstInterstitialLoaded();
            } catch (Throwable e) {
            }
        }
    };
    /**
     * Cleared by each display call and set by adDismissed. isAdDisplaying returns false once it is
     * true.
     */
    private boolean adWasDismissed;
    /**
     * Time in background, in ms, after which onStart rebuilds everything. 0 disables the rebuild;
     * otherwise the reinitialize option in minutes is raised to at least 15 and then converted.
     */
    private long reinitializePeriod;
    /**
     * Set when silence() zeroed the music stream. restoreVolume then writes prevVolume back, even
     * if the game sound was turned on in the meantime.
     */
    private boolean volumeSilenced;
    /**
     * True when silence() paused external music, either through the music broadcast or through
     * granted audio focus.
     */
    private boolean musicPaused;
    /**
     * True when the stock music player stopped after the pause broadcast. restoreVolume then sends
     * play instead of releasing audio focus.
     */
    private boolean localMusic;
    /**
     * Music stream volume captured by silence() before it mutes anything.
     */
    private int prevVolume;
    /**
     * True on the first parameter load of a calendar day, and always in test mode. Exposed through
     * getNewDay.
     */
    private boolean newDay;
    /**
     * Set by silenceForDSP so that silence() mutes even while the game's own sound is on.
     * restoreVolume clears it.
     */
    private boolean forceSilence;
    /**
     * Counts displays by network sources only. Internal ads add to adsShown but not to this count.
     */
    private int realAds;
    /**
     * Pairs each display with its dismissal. adDismissed logs a critical error and stops early
     * when no display call preceded it, and it clears the flag when one did.
     */
    private boolean displayAdCalled;
    private int internalAdNbr;
    private int currentInternalImageID;
    /**
     * Incremented on every displayInternal call. requestSuccess uses a nonzero value to log
     * RapidAdMiss when an internal ad stood in during rapid-ad startup.
     */
    private int displayInternalCalled;
    /**
     * True once the current internal ad was clicked. Only the first click of a display produces a
     * click event.
     */
    private boolean internalClick;
    /**
     * From the internalrewardedads option (default 1). Zero disables internal rewarded videos.
     */
    private int internalRewardedAds;
    /**
     * True after an internal video was shown. The last-rewarded getters then report Internal
     * instead of the tier's source.
     */
    protected boolean internalVideoShown;
    /**
     * Wall-clock start of this controller or of the last rebuild, used for the Seconds field of
     * the startup events.
     */
    private long startTime;
    /**
     * Wall-clock time the current internal ad was shown, reported as display_Time when it is
     * dismissed.
     */
    private long internalDisplayTime;
    /**
     * Cached result of isAdBlocking, valid once adBlockCalled is set. Nothing in this class resets
     * it.
     */
    private boolean adBlock;
    private boolean adBlockCalled;
    /**
     * The swevents option. 0 sends only the event names listed in eventList, -1 disables events
     * after a failure, and any other value sends every event kind.
     */
    private int swEvents;
    /**
     * Comma-separated names from the sweventslist option. It is only consulted when swEvents is 0.
     */
    private List<String> eventList;
    /**
     * Events added since the last upload. Uploads happen at 10 events when mwesControl is set,
     * otherwise at 50, on each interstitial or rewarded impression, and on stop.
     */
    private int eventCount;
    private boolean ac2Events;
    private String swTable;
    /**
     * Created lazily by addMWESEvent and regenerated by reinitialize, so the events sent after a
     * rebuild share a new session.
     */
    private String eventSessionID;
    /**
     * Created lazily by setupMWESThread when mwesBackground is on. While it is null, events go to
     * the service on the caller's thread.
     */
    private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
    private MWMWXAdapterAsync mwxAsync;
    private boolean mwesBackground;
    /**
     * Set when processParams brings up the event service. It selects the 10-event upload threshold
     * and the upload on stop.
     */
    private boolean mwesControl;
    /**
     * Set true in processOptions, which runs before processSources, so the older MWX class names
     * are mapped to the MWX2 adapters.
     */
    private boolean MWX2;
    private String adparams_build;
    /**
     * These three are reset on each interstitial attempt and filled by
     * handleParticipatingAdapters. adDisplayEvent reports secondPrice when an MWX bidder wins, and
     * highestMWXBidPrice when another interstitial net wins over a ready MWX bid.
     */
    private double highestPrice;
    private double secondPrice;
    private double highestMWXBidPrice;
    /**
     * Set by setBannerRefreshTime so that later parameter loads do not overwrite an app-chosen
     * banner refresh time.
     */
    private boolean hasBannerRefreshTimeBeenSet;
    // Recent ad requests and displayed ads, most recent first
    private ArrayList<String> adDisplayRequestArray;
    /**
     * Newest first, since storeLastAdNet inserts at index 0. It holds displayed ads, while
     * adDisplayRequestArray holds requests.
     */
    private ArrayList<String> adDisplayArray;
    private ArrayList<String> lastBannerAdNet;
    private ArrayList<String> lastNativeAdNet;
    /**
     * Net name of the last interstitial shown, ERROR when the winning tier recorded no source, or
     * Internal and its variants for internal ads.
     */
    private String lastDisplayNet;
    /**
     * Name of the last displayed ad. clearCrashData moves it into the prev crash field when the ad
     * closes.
     */
    private String prevDispAdInfo;
    /**
     * Adapter whose deferred error ISMErrorTask will deliver; it is overwritten by each new error.
     */
    private MWAdNetAdapter saveISMAdapter;
    /**
     * Minimum gap between interstitials in ms. It is 15000 at construction, then the minadtime
     * option in seconds (default 20) multiplied by 1000 and raised to at least 6000.
     */
    private int minAdTime;
    /**
     * An internal ad may fill a display once adsShown+1 reaches this value; 0 disables internal
     * interstitials completely.
     */
    private int internalAds;
    private String paramsName;
    /**
     * How many times each demographic question may be asked. It is read from adParams, not from
     * the Options object.
     */
    private int allowedDemoAsks;
    /**
     * 0 for a normal internal ad, 1 while asking for gender and 2 while asking for age. The value
     * goes to the internal ad activity and into the advertiser field of adDisplayEvent.
     */
    private int demoAd;
    /**
     * Persisted counts of age and gender prompts, restored by loadDemoData and compared with
     * allowedDemoAsks.
     */
    private int ageAskCount;
    private int genderAskCount;
    /**
     * Ensures the ad quality SDK is initialized at most once per controller.
     */
    private boolean aqInit;
    private String isaq;
    /**
     * Set by each store*AdNet call. saveLastAdNets writes only when it is true and clears it after
     * a successful write.
     */
    private boolean needSave;
    /**
     * True while a rapid ad is being tried before params are processed. requestSuccess uses it to
     * trigger the deferred display as soon as the backup finishes loading.
     */
    private boolean rapidAdInProgress;
    // set once the tier start has been retried
    private boolean retriedTiers;
    /**
     * Keys are lowercase DSP names or exact domains. An empty dspsoundoff array leaves this null.
     */
    private HashMap<String, String> soundOffDSPs; // list of DSPs that MWAds will mute
    /**
     * The focus listener passed to requestAudioFocus, held so that restoreVolume can abandon the
     * same listener.
     */
    private Object audioListener;

    /**
     * Production constructor. The order matters: a nonnull test listener enables test mode and
     * logging before anything logs, the crash flag decides whether rapid ads start before params
     * load, and the params listener is registered before ParamTask is posted.
     */
    public MWAdNetController(final MWActivity a_mwact,
                             final String a_jsonurl, AdTestListener2 a_listener,
                             boolean a_consent, boolean a_subjectToGDPR) {
        _instance = this;
        startTime = System.currentTimeMillis();
        adparams_build = "0";
        alertOnErrors = false;
        testListener = a_listener;
        consentObtained = a_consent;
        subjectToGDPR = a_subjectToGDPR;
        sourcesProcessed = false;
        supportV4 = true;
        supportV7 = true;
        supportV7Recycler = true;

        if (testListener != null) {
            testMode = true;
        }

        if (testMode) {
            logging = true;
        }

        verifyMode = false;
        allowDemoAds = false;
        paramsName = a_jsonurl;
        mwActivity = a_mwact;
        activity = mwActivity.getActivity();
        // Started early so the background advertising ID lookup can finish while params load;
        // paramsChanged waits for it if needed.
        checkLimitAdTracking();
        activityActive = true;
        currentActivity = activity;

        // Only logs; construction continues, and the calls below that use activity catch their own
        // failures.
        if (activity == null || !(activity instanceof Activity)) {
            logCriticalError(
                    "getActivity returned an invalid Activity object", null);
        }

        // Keeps the first consent time; a new timestamp is saved only when none was stored.
        if (consentObtained) {
            initConsentDate();
        }

        minAdTime = 15000;
        internalAds = 1;

        // Stored in a static field, so every controller in the process shares the result.
        tablet = isTablet();

        // Created on the constructing thread, which therefore needs a Looper, normally the UI
        // thread. All the Runnables above are posted to it.
        handler = new Handler();

        slotInterstitial = 1;
        slotRewarded = 1;
        slotBanner = 1;
        slotNative = 1;
        // Static adapter flag reset for each new controller, as reinitialize does too.
        MWAdNetAdapter.amazonConfigured = false;
        alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();

        // Rapid ads are only set up while the crash flag is clear
        if (getCrashFlag() == 0) {
            // The flag is written 1 before rapid-ad setup and cleared in paramsChanged. If the
            // process dies between those two points, the next launch finds 1 and skips rapid ads.
            setCrashFlag(1);
            initRapidAds();
        }

        AdParams2.userAgent = "3.2.8";
        // A second controller reuses the static params object. If isAlive reports it still
        // running, a new object replaces it. Otherwise it gets a fresh Handler, this listener and
        // a start() call, and any failure also falls back to a new object.
        if (adParams == null) {
            log("Create new AdParams object");
            adParams = new AdParams2(activity, a_jsonurl);
            adParams.addListener(this);
        } else {
            log("AdParams object already created");
            try {
                if (adParams.isAlive()) {
                    log("AdParams is alive must create new object");
                    adParams = new AdParams2(activity, a_jsonurl);
                    adParams.addListener(this);
                } else {
                    adParams.handler = new Handler();
                    adParams.addListener(this);
                    adParams.start();
                }
            } catch (Throwable e) {
                log("Exception create new AdParams object");
                adParams = new AdParams2(activity, a_jsonurl);
                adParams.addListener(this);
            }
        }

        // Ready params are handled after 100 ms. Otherwise ParamTask fires after 5 s in any case,
        // while a listener callback from AdParams2 can reach paramsChanged sooner.
        if (adParams.ready) {
            handler.postDelayed(ParamTask, 100);
        } else {
            handler.postDelayed(ParamTask, 5000);
        }

        getCarrierName(activity);

        adDisplayRequestArray = new ArrayList<>();
        adDisplayArray = new ArrayList<>();
        lastBannerAdNet = new ArrayList<>();
        lastNativeAdNet = new ArrayList<>();

        MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
        MWXContextualParamsUtil.setIsUnity(unity);
        // Read from the current params before they are processed, so it may come from cached data.
        MWXSettings.countryISOCode = adParams.getCountry();

        // Loads the persisted ad history, which the diagnostics in getLastAdNets report before any
        // ad is shown.
        loadLastAdNets();
        loadDemoData();
        setupLifecycleCallbacks();
        initNewStyleInternalAds();
        initInternalVideoAds();

        // false means no opt-out. A privacy string already stored in preferences is kept as it is.
        createCCPAPrivacyString(false);
        // Copies consent strings written by a TCF consent tool into this controller, and into
        // MWXSettings when GDPR applies.
        getTCFString();
    }

    /**
     * Verify-mode constructor. It forces test and verify mode, clears static app IDs, and skips
     * rapid ads, lifecycle callbacks, history, consent and privacy setup. ActivateTask then only
     * marks the controller ready and never starts a source.
     */
    public MWAdNetController(final MWActivity a_mwact,
                             final String a_jsonurl, Boolean a_tabletMode,
                             AdParams2 a_adParams) {
        _instance = this;
        startTime = System.currentTimeMillis();
        alertOnErrors = false;
        testMode = true;
        adparams_build = "0";
        verifyMode = true;
        // Clears static adapter app IDs so that a verify run cannot reuse IDs loaded from an
        // earlier parameter set.
        clearForVerify();

        supportV4 = true;
        supportV7 = true;
        supportV7Recycler = true;

        // a_tabletMode is unboxed here, so it must not be null.
        tablet = a_tabletMode;
        mwActivity = a_mwact;
        activity = mwActivity.getActivity();
        checkLimitAdTracking();
        activityActive = true;
        handler = new Handler();
        MWAdNetAdapter.amazonConfigured = false;
        // A caller-supplied params object is used as given, without restarting it.
        if (a_adParams == null) {
            adParams = new AdParams2(activity, a_jsonurl);
        } else {
            adParams = a_adParams;
        }
        adParams.addListener(this);

        if (adParams.ready) {
            handler.postDelayed(ParamTask, 100);
        } else {
            handler.postDelayed(ParamTask, 5000);
        }

        MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
        MWXContextualParamsUtil.setIsUnity(unity);
    }

    long getTotalDiskSpace() {
        // Sizes in megabytes as AdParams2 reports them.
        return adParams.totalDiskSpaceMB;
    }

    long getAvailableDiskSpace() {
        return adParams.availableDiskSpaceMB;
    }

    private void getTCFString() {
        try {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(activity.getApplicationContext());
            // Reads the IAB TCF keys from default shared preferences, where consent tools write
            // them. Values of length 0 or 1 count as absent.
            String tcString = sharedPreferences.getString("IABTCF_TCString", "");
            if (tcString != null && tcString.length() > 1) {
                tcfString = tcString;
                // MWXSettings only receives the strings when the user is subject to GDPR; the
                // local copy is kept either way.
                if (subjectToGDPR) {
                    MWXSettings.tcfString = tcString;
                }
            }

            String additionalConsent = sharedPreferences.getString(
                    "IABTCF_AddtlConsent", "");
            if (additionalConsent != null && additionalConsent.length() > 1) {
                addConsentString = additionalConsent;
                if (subjectToGDPR) {
                    MWXSettings.addConsentString = additionalConsent;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void clearForVerify() {
        MWIronSourceAdapter.isAppID = null;
        MWVungleAdapter.vungleAppID = null;
        MWUnityAdapter.unityAppID = null;
        MWAmazonAdapter.amAppID = null;
    }


    // revoke GDPR consent and take all sources out of service
    protected void revokeConsent() {
        // Withdraws demographic ads and consent, stores a zero consent time, asks each source to
        // revoke consent, and then takes those sources out of service.
        log("revokeConsent");

        try {
            // A failure at any point is logged as critical, and the rest of the revocation is
            // skipped.
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return;

            // update our own controls

            allowDemoAds = false;
            consentObtained = false;
            consentDate = 0;

            SharedPreferences.Editor editor = prefs.edit();
            // A zero time is what initConsentDate treats as unset, so a later consent records a
            // new timestamp.
            editor.putLong("MWAC2ConsentTime", consentDate);	            // save new date and time
            editor.commit();

            // tell all of our ad/mediation partners

            if (sources != null) {
	            // Sources are collected first and removed afterwards because
	            // takeSourceOutOfService edits backups and tiers. A source whose revokeConsent
	            // throws stays in service.
	            ArrayList<MWAdNetAdapter> outOfService = new ArrayList<MWAdNetAdapter>();

	            for (int i=0; i<sources.size(); i++) {
	                try {
                        MWAdNetAdapter source = sources.get(i);

	                    source.revokeConsent();

                        outOfService.add(source);
	                }
	                catch (Throwable t) {
	                    // ignore
	                }
	            }

	            for (MWAdNetAdapter source : outOfService) {
	                takeSourceOutOfService(source);
	            }
        	}
        } catch (Throwable t) {
            logCriticalError("exception with revokeConsent", t);
        }
    }

    // get our consent timestamp

    private void initConsentDate() {
        try {
            // Uses the private MWAds preference file that holds most of this controller's
            // persisted values.
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return;

            consentDate = prefs.getLong("MWAC2ConsentTime", 0);
            // Example: a first consent stores the current time; every later launch reads that
            // value back unchanged.
            if (consentDate == 0) {
                consentDate = System.currentTimeMillis();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("MWAC2ConsentTime", consentDate);
                editor.commit();
            }
        } catch (Throwable t) {
            logCriticalError("exception with consentDate", t);
        }
    }

    // get the carrier name

    private void getCarrierName(Context context) {

        // get the cellular provider name
        try {
            // A SIM operator name is preferred. When it is null or empty, the registered network
            // operator name is used. Failures leave carrierName null, and adDisplayEvent then
            // omits the field.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = telephonyManager.getSimOperatorName();
            if (carrierName == null || carrierName.length() == 0) {
                carrierName = telephonyManager.getNetworkOperatorName();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // test for support library - without it, we cannot display ads

    private void testForSupportV4() {
        // Loading LocalBroadcastManager throws if its library is not packaged, so reaching the
        // next line means the class is present.
        try {
            LocalBroadcastManager.getInstance(activity);

            // if we're still running, then this device has the V4 support library
            supportV4 = true;
        }
        catch (Throwable t) {
            logCriticalError("*** android support v4 is missing", t);
            // if this fails, then this device is missing the V4 support library - no ads allowed
            supportV4 = false;

            // flash a warning if developer forgot to include the V4 support library

            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("The Android support V4 library is missing");
        }
    }

    /**
     * Constructing PagerSnapHelper fails if the recyclerview classes are absent or too old to
     * include it.
     */
    private void testForSupportV7Recycler() {
        try {
            @SuppressWarnings("unused")
            PagerSnapHelper psh = new PagerSnapHelper();    // this will only work if we have the recycler view extensions

            // if we're still running, then this device has the V7 recyclerview support library
            supportV7Recycler = true;
        }
        catch (Throwable t) {
            logCriticalError("*** android support recyclerview is missing or too low of a version", t);
            // if this fails, then this device is missing the V7 recyclerview support library, or it is too low
            supportV7Recycler = false;

            // flash a warning if developer forgot to include the recyclerview support library

            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("The Android support recyclerview library is missing or not version 25.1.0 or later");
        }
    }

    // demographic-based advertising is allowed unless subject to GDPR without consent

    protected void allowDemographicAds() {

        // Example: not subject to GDPR gives true regardless of consent; subject to GDPR gives
        // true only after consent was obtained.
        if ( (subjectToGDPR == false) || (consentObtained == true)) {
            allowDemoAds = true;
            return;
        }

        allowDemoAds = false;
    }

    // get new-style internal ad data

    private void initNewStyleInternalAds() {

        // Defaults to false, so any failure below leaves displayInternal using the host activity's
        // legacy internal ad list instead.
        newStyleInternalAd = false;

        try {
            // open throws for an absent asset, so an app without mwinternalads.json simply ends up
            // in the catch.
            InputStream is = activity.getAssets().open("mwinternalads.json");
            if (is == null)
                return;

            String jsontext = AdParams2.getJSONString(is);
            JSONObject root = new JSONObject(jsontext);
            is.close();

            JSONArray ads = root.getJSONArray("ads");
            if (ads == null) {
                log("cannot find ads element in mwinternalads.json");
                return;
            }

            internalCreative = new ArrayList<String>();
            internalCreativeLandscape = new ArrayList<String>();
            internalCreativeTablet = new ArrayList<String>();
            internalCreativeTabletLandscape = new ArrayList<String>();
            newInternalClickURL = new ArrayList<String>();
            newInternalAltClickURL = new ArrayList<String>();
            newInternalKochavaURL = new ArrayList<String>();
            newInternalImpressionURL = new ArrayList<String>();

            // The landscape and tablet variants fall back to creative. An ad with neither its own
            // variant nor creative makes getString throw, which rejects the whole file.
            for (int i=0; i<ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);

                if (ad.has("creative"))
                    internalCreative.add(ad.getString("creative"));

                if (ad.has("lcreative"))
                    internalCreativeLandscape.add(ad.getString("lcreative"));
                else
                    internalCreativeLandscape.add(ad.getString("creative"));

                if (ad.has("creativeTablet"))
                    internalCreativeTablet.add(ad.getString("creativeTablet"));
                else
                    internalCreativeTablet.add(ad.getString("creative"));

                if (ad.has("lcreativeTablet"))
                    internalCreativeTabletLandscape.add(ad.getString("lcreativeTablet"));
                else
                    internalCreativeTabletLandscape.add(ad.getString("creative"));

                if (ad.has("clickurl"))
                    newInternalClickURL.add(ad.getString("clickurl"));

                // Optional keys get an empty string so these three lists stay index-aligned with
                // the creative lists.
                try {
                    newInternalAltClickURL.add(ad.getString("altclickurl"));
                } catch (JSONException e) {
                    newInternalAltClickURL.add("");
                }

                try {
                    newInternalKochavaURL.add(ad.getString("kochavaurl"));
                } catch (JSONException e) {
                    newInternalKochavaURL.add("");
                }

                try {
                    newInternalImpressionURL.add(ad.getString("impurl"));
                } catch (JSONException e) {
                    newInternalImpressionURL.add("");
                }
            }

            // Set only after every entry parsed; a single bad entry leaves new-style ads off.
            newStyleInternalAd = true;

        } catch (Throwable t) {
            // not an error
            newStyleInternalAd = false;
        }
    }

    // get internal ad data for video ads

    private void initInternalVideoAds() {

        try {
            // Optional asset; any failure is only logged, and displayInternalRewardedAd then finds
            // no videos.
            InputStream is = activity.getAssets().open("mwinternalvideo.json");
            if (is == null)
                return;

            String jsontext = AdParams2.getJSONString(is);
            JSONObject root = new JSONObject(jsontext);
            is.close();

            JSONArray videos = root.getJSONArray("videos");
            if (videos == null) {
                log("cannot find video elements in mwinternalvideo.json");
                return;
            }

            internalVideoCreative = new ArrayList<String>();
            internalVideoClickURL = new ArrayList<String>();
            internalVideoKochavaURL = new ArrayList<String>();
            internalVideoImpressionURL = new ArrayList<String>();

            for (int i=0; i<videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);

                if (video.has("creative"))
                    internalVideoCreative.add(video.getString("creative"));

                if (video.has("clickurl"))
                    internalVideoClickURL.add(video.getString("clickurl"));

                // Empty strings keep the tracking and impression lists aligned with the video
                // list.
                try {
                    internalVideoKochavaURL.add(video.getString("kochavaurl"));
                } catch (JSONException e) {
                    internalVideoKochavaURL.add("");
                }

                try {
                    internalVideoImpressionURL.add(video.getString("impurl"));
                } catch (JSONException e) {
                    internalVideoImpressionURL.add("");
                }

                SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                // Restores the rotation position so videos continue where the previous session
                // stopped.
                internalVideoNbr = prefs.getInt("internalVideoNbr", -1);
            }

        } catch (Throwable t) {
            log("mwinternalvideo.json error");
        }
    }

    // check the Ad Tracking Limit setting on a separate thread

    private void checkLimitAdTracking() {
        // Runs TrackingEnabledTask on a maximum-priority thread. If the thread cannot start, the
        // flag is marked set so parameter processing does not wait for it.
        try {
            Thread t = new Thread(TrackingEnabledTask);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
        catch (Throwable t) {
            limitAdTrackingSet = true;
            t.printStackTrace();
        }
    }

    // for rapid ad loading, we  initialize our adapter

    private void initRapidAds() {
    	// Tries to show an ad before params load. It rebuilds the first backup source from the
    	// parameters that saveRapidAdInfo stored, makes it the only source and the backup, and
    	// starts a request. It is skipped in test mode, for AdMob-class adapters, and when no file
    	// is saved.
    	try {
            if (testMode)
               return;

            // test to see if the startup ad exists, if so, get the net/log info from the file

            InputStream is = activity.openFileInput("MWRapidAdInfo");

            String data = AdParams2.getJSONString(is);

            is.close();

            JSONObject adInfo = new JSONObject(data);

            log("initRapidAds: " + adInfo.toString());

            String netName = adInfo.getString("class");

            // Any saved class name containing AdMob is refused here.
            if (netName.contains("AdMob")) {
                log("rapid ads cannot use AdMob");
                return;
            }

            // the same mapping as processSources applies (the saved class may be an MWX one)
            if (netName.equals("MWMWXAdapter"))
                netName = "MWMWX2Adapter";
            if (netName.equals("MWMWXNativeAdapter"))
                netName = "MWMWX2NativeAdapter";

            // The saved class name is resolved inside this package, the same way processSources
            // resolves it.
            Class<?> cls = Class.forName("com.cyreno.advertising." + netName);

            // newInstance needs a public no-argument constructor on the adapter class.
            MWAdNetAdapter rapidAdSource = (MWAdNetAdapter)cls.newInstance();

            // Test mode is passed as false because this path returns early in test mode.
            rapidAdSource.init(this, activity, adInfo, false);

            if (rapidAdSource.unusable == false) {

                try {
                    SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);

                    // The delay written by processOptions in the previous session; a missing key
                    // gives 0.
                    rapidAdDelay = prefs.getInt("rapidaddelay", 0);

                } catch (Throwable t) {
                    // ignore
                }

                log("rapidAdDelay=" + rapidAdDelay);

                backupSource = rapidAdSource;
                rapidAdSource.backup = true;
                // These collections start with only this source. processSources later appends to
                // them and skips the duplicate name silently because it matches the backup.
                sources = new ArrayList<MWAdNetAdapter>();
                sourcesByName = new HashMap<String,MWAdNetAdapter>();
                sourcesByName.put(rapidAdSource.sourceName, rapidAdSource);

                // If startNet fails, the source stays backupSource but is not in sources, and it
                // is not enabled, so requestBackup will not use it.
                if (rapidAdSource.startNet()) {
                    sources.add(rapidAdSource);
                    rapidAdSource.enabled = true;
                    // A fixed 62 s deadman applies until processOptions replaces it.
                    deadmanTime = 62000;
                    rapidAdInit = true;
                    // Requests the first ad right away so it can be shown before the parameter
                    // download finishes.
                    requestBackup();
                }
            }
        } catch (FileNotFoundException e) {
            // no saved rapid ad info
        } catch (Throwable t) {
            // Any other failure drops the rapid source and delay, leaving the normal startup path.
            t.printStackTrace();
            backupSource = null;
            rapidAdDelay = 0;
        }
    }

    // turn on/off alerts - default is off, param control can turn on for particular apps

    public void setAlertOnErrors(boolean doAlerts) {
        // Only alert display is affected; logging and events happen either way.
        alertOnErrors = doAlerts;
    }

    // register for activity lifecycle and configuration callbacks

    private void setupLifecycleCallbacks() {
    	try {
    		// Registering on the Application delivers callbacks for every activity, so each
    		// handler below compares against the main activity.
    		Application app = activity.getApplication();
    		app.registerActivityLifecycleCallbacks(this);
            app.registerComponentCallbacks(this);
    	}
    	catch (Throwable t) {
            logCriticalError("setupLifecycleCallbacks", t);
    	}
    }

    // detect orientation changes - must be registered in setup method

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only reorients the legacy internal ad layout while one is showing.
        switchOrientation(newConfig.orientation);
    }

    // override to watch for current activity state, including app becoming inactive and resuming

    @Override
    public void onActivityDestroyed(Activity a) {
        // Only the main activity's destruction unregisters both callbacks and saves pending
        // history.
        if (a == activity) {
        	try {
        		Application app = activity.getApplication();
        		app.unregisterActivityLifecycleCallbacks(this);
                app.unregisterComponentCallbacks(this);
        	}
        	catch (Throwable t) {
        		
        	}
            adcDestroy(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        // Ad activities pausing do not reach the sources; only the main activity's pause does.
        if (a == activity) {
            activityActive = false;
            adcPause();
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (a == activity) {
            activityActive = true;
            adcResume();
        }
    }

    @Override
    public void onActivityStarted(Activity a) {
        // currentActivity follows every started activity, ad activities included, while the start
        // handling itself runs only for the main activity.
        currentActivity = a;

        if (a == activity) {
            activityActive = true;
            onStart();
        }

    }

    @Override
    public void onActivityStopped(Activity a) {
        // Marks the app as backgrounded and runs onStop, which records stopTime for the
        // reinitialize check.
        if (a == activity) {
            activityActive = false;
            onStop();
        }
    }

    Handler getHandler() {
        return handler;
    }

    // show the message in an alert dialog

    private void showAlert(String msg) {
        // Any failure, such as a finishing activity, is swallowed so that error reporting never
        // throws.
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(msg)
                    .setTitle("AdControl")
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();
            alertDialog.show();
        }
        catch (Throwable t) {
            // ignore
        }
    }

    // notify developer of errors and other problems - appears on screen in the form of a dialog

    protected void errorAlert(final String msg) {

        // Dialogs have to be built on the main thread, so calls from other threads are posted with
        // runOnUiThread.
        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                showAlert(msg);
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(msg);
                    }
                });
            }
        }
        catch (Throwable t) {
            // ignore
        }
    }

    // log configuration errors

    protected void logConfigError(String msg) {
        // Only collects and logs; no alert is shown, whatever the alert settings are.
        if (configError == null)
            configError = new StringBuffer(msg);
        else
            configError.append("\n" + msg);
        Log.e("CONFIGURATION ERROR", msg);
    }

    // log MWAdControl related errors

    protected void logError(String msg) {
        // Also forwarded as an AC2 debug event, which sendAC2Event only sends when ac2Events is
        // on.
        Log.e("MWAdNetController", msg);
        if (alertOnErrors) {
            errorAlert(msg);
        }
        sendAC2Event(msg);
    }

    // log major problems, failure to show ads, and other significant issues

    public void logCriticalError(String msg, Throwable t) {
        // Logged three times so it stands out in logcat, then appended to criticalError, shown as
        // an alert in test mode or when alerts are on, and sent as an AC2 debug event with the
        // exception message when there is one.
        for (int i = 0; i < 3; i++) {
            Log.e("MWAdNetController", "*CRITICAL ERROR:" + msg);
        }

        if (criticalError == null)
            criticalError = new StringBuffer(msg);
        else
            criticalError.append("\n" + msg);

        if (testMode || alertOnErrors) {
            if (t != null)
                t.printStackTrace();
            errorAlert(msg);
        }
        else if (t != null) {
            t.printStackTrace();
        }

        if (t != null)
            sendAC2Event("*CRITICAL ERROR:" + msg + " - " + t.getMessage());
        else
            sendAC2Event("*CRITICAL ERROR:" + msg);
    }

    // log general info messages

    protected void log(String msg) {
        if (logging)
            Log.d("MWAdNetController", msg);
    }

    // see if this net has been disable for this app

    protected boolean isNetDisabled(String className) {
        // Keys are filled from the Disable section. processParams passes a source's netName here.
        if (disabledNets == null)
            return false;

        String disabledName = disabledNets.get(className);
        if (disabledName != null)
            return true;

        return false;

    }

    // get the raw screen height

    public int getRawScreenHeight() {
        // Returns the longer physical side in pixels, system bars included, whatever the
        // orientation; 0 if the lookup fails. Example: a 1080x2400 panel gives 2400. Below API 17
        // the hidden getRawHeight method is called through reflection.
        int height = 0;

        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 17) {
                // on API level 17 and up, our rawHeight is the larger dimension
                Point realSize = new Point();
                display.getRealSize(realSize);
                height = realSize.x > realSize.y ? realSize.x : realSize.y;
            } else {
                Method getRawH = Display.class.getMethod("getRawHeight");
                height = (Integer)getRawH.invoke(display);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return (height);
    }

    // get the raw screen width

    public int getRawScreenWidth() {
        // Mirror of the height method: the shorter physical side, 1080 for a 1080x2400 panel.
        int width = 0;

        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 17) {
                // on API level 17 and up, our rawWidth is the smaller dimension
                Point realSize = new Point();
                display.getRealSize(realSize);
                width = realSize.x < realSize.y ? realSize.x : realSize.y;
            } else {
                Method getRawW = Display.class.getMethod("getRawWidth");
                width = (Integer)getRawW.invoke(display);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return (width);
    }

    // get the screen height
    public int calculateHeight() {

        // Starts from the DisplayMetrics height, which excludes system decorations and follows the
        // orientation. It then replaces it with the raw longer side when that is positive, so
        // landscape and portrait give the same value.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int height = dm.heightPixels;

            if (Build.VERSION.SDK_INT >= 11) {

                // we have a raw value

                int rawHeight = getRawScreenHeight();
                if (rawHeight > 0)
                    height = rawHeight;

            }

            return (height);
        } catch (Throwable t) {
            return (0);
        }

    }

    // get the screen width
    public int calculateWidth()
    {
        // Same as calculateHeight, but ends with the raw shorter side when that is available.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;

            if (Build.VERSION.SDK_INT >= 11) {
                int rawWidth = getRawScreenWidth();
                if (rawWidth > 0)
                    width = rawWidth;
            }

            return (width);
        } catch (Throwable t) {
            return (0);
        }
    }

    // get the screen diagonal measurement in inches

    public double calculateScreenDiagonal() {

        // Divides the pixel diagonal by densityDpi. Example: 1600x2560 at 320 dpi gives
        // sqrt(1600²+2560²) ≈ 3018.9 px, about 9.43 inches. It returns -1 if the metrics cannot be
        // read.
        double inches = -1;

        try {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            double dpi = (double) dm.densityDpi;

            int width = calculateWidth();
            int height = calculateHeight();

            double diagonal = Math.sqrt((width * width) + (height * height));

            inches = (diagonal / dpi);

        } catch (Throwable t) {

        }

        return inches;
    }

    // returns true if this is a tablet device

    public boolean isTablet() {


        // A device counts as a tablet only with a diagonal of at least 7 inches, a short side of
        // at least 768 dp and a long side of at least 90% of 1024 dp, which is 921.6 dp. Example:
        // 1200x1920 at density 2.0 needs 1536 px of width, so it fails.
        try {
            double inches = calculateScreenDiagonal();

            if (inches < 7.0) {
                return false;
            }

            int width = calculateWidth();
            int height = calculateHeight();

            int origWidth = width;
            int origHeight = height;
            // Makes width the shorter side before the dp thresholds are applied.
            if (width > height) {
                width = origHeight;
                height = origWidth;
            }

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            if (width < (768.0f * dm.density)) {
                return (false);
            }

            if (height < ((1024.0f * dm.density) * 0.9)) {
                return (false);
            }

            return (true);
        } catch (Throwable t) {
        }

        return (false);

    }

    /**
     * A usable source starts only when it has a role: an active or configured tier, the current
     * backup, the amazonBidderAdapter, a place in backups, or test mode. Otherwise it stays idle.
     */
    private boolean shouldStartSource(MWAdNetAdapter source) {

        if (source == null)
            return false;

        // we should add this source if it is usable and has tiers, is a backup, or we're in test mode

        if (source.unusable)
            return false;

        if (source.activeTier != null)
            return true;

        if ( (source.tiers != null) && (source.tiers.size() > 0) )
            return true;

        if (source == backupSource)
            return true;

        if (source == amazonBidderAdapter)
            return true;

        if ( (backups != null) && backups.contains(source))
            return true;

        if (testMode)
            return true;

		return false;
	}

	/**
	 * Missing or non-integer keys fall back to the default silently. Negative values fall back as
	 * well but log a config error. Example: minadtime of -5 gives 20 and one error.
	 */
	private int getPositiveIntParam(JSONObject obj, String key, int defaultValue) {
		
		try {
			int param = obj.getInt(key);
			if (param < 0) {
				param = defaultValue;
				logConfigError("negative value for " + key);
			}
			return param;
		} catch (Throwable t) {
		}
		
	    return defaultValue;
	}

	private void initNewDay()
	{
		// Compares today's day-of-year with LastAdDay in the separate MWAds2 file. The first load
		// on a new day sets newDay and stores the day, so later loads that day report false. The
		// comparison ignores the year.
		if (testMode) {
			// always show mode in dev mode
			newDay = true;
		} else {
			try {
				Calendar c = Calendar.getInstance();
				int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
				SharedPreferences prefs = activity.getSharedPreferences("MWAds2",Context.MODE_PRIVATE);
				int lastAdDay = prefs.getInt("LastAdDay", 0);
				if (lastAdDay == dayOfYear)
					newDay = false;
				else {
					newDay = true;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("LastAdDay", dayOfYear);
					editor.commit();
				}
			} catch (Throwable t) {
			}
		}
	}
	
	private boolean isAlwaysFinishActivitiesOptionEnabled() {
		try {
			// The setting moved to Settings.Global on API 17; older releases read Settings.System.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return (Settings.Global.getInt(activity.getApplicationContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1);
			} else {
				return (Settings.System.getInt(activity.getApplicationContext().getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1);
			}
		} catch (Throwable t) {
		}
		
		return false;
	}
	
	/**
	 * Instantiates adapters by reflection from each entry of Sources. A duplicate name is skipped,
	 * without an error when it is the rapid-ad backup already built. Only usable adapters join
	 * sources, but every adapter that was instantiated and initialized is indexed by name.
	 */
	private void processSources(JSONArray arr) {
		log("processSources");
		
		unityBidding = vungleBidding = false;

		// Refreshes the support library flags each time sources are processed, before any adapter
		// is built.
		testForSupportV4();
		testForSupportV7Recycler();

		try {
			if (sources == null)
				sources = new ArrayList<MWAdNetAdapter>();

			if (sourcesByName == null)
				sourcesByName = new HashMap<String, MWAdNetAdapter>();
			
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.optJSONObject(i);
				
				MWAdNetAdapter adnet;
				String className;
				try {
					className = obj.getString("class");
				} catch (Throwable t) {
					logConfigError("Source with no class");
					continue;
				}

				try
				{
					if( className.equals("MWISMAdapter") ) {
						haveISM = true;
					}
					
					// MWX2 is set by processOptions, so this mapping needs the Options section to
					// be processed first.
					if (MWX2) {
						if (className.equals("MWMWXAdapter"))
							className = "MWMWX2Adapter";
						if (className.equals("MWMWXNativeAdapter"))
							className = "MWMWX2NativeAdapter";
					}

					Class<?> cc = Class.forName("com.cyreno.advertising." + className);
					adnet = (MWAdNetAdapter)cc.newInstance();
				} catch (Throwable t) {
					logConfigError("class not found, com.cyreno.advertising." + className);
					continue;
				}

				String name = obj.optString("name", null);
				if (name != null) {
					// Names are unique keys in sourcesByName; entries without a name are never
					// checked for duplicates.
					if (sourcesByName.get(name) != null) {
						if (backupSource == null
								|| backupSource.sourceName == null
								|| backupSource.sourceName.equals(name) == false) {
							logConfigError("Duplicate source name: " + name);
						}
						continue;
					}
				}

				// Adapter init reads its own JSON entry and may mark the adapter unusable.
				adnet.init(this, activity, obj, testMode);

				if (adnet.unusable == false)
					sources.add(adnet); // keep every usable source
				// Only the first usable bidder adapter of this type is kept; later ones log an
				// error but stay in sources.
				if (adnet.unusable == false && adnet instanceof MWAmazonBidderAdapter) {
					if (amazonBidderAdapter == null) {
						amazonBidderAdapter = (MWAmazonBidderAdapter)adnet;
					} else {
						logConfigError("Only allowed to have one MWAmazonBidderAdapter configured at a time.");
					}
				}
				sourcesByName.put(adnet.sourceName, adnet);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processSources");
		}
		// Set even when an exception cut processing short.
		sourcesProcessed = true;
	}
	
	private void processDSPSoundOff(JSONArray arr) {
		// An empty array leaves soundOffDSPs null, since processOptions cleared it before calling
		// here.
		if (arr.length() == 0) {
			return;
		}
		
		soundOffDSPs = new HashMap<String, String>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				String dsp = arr.getString(i);
				// Lowercased here to match the lowercase lookup of the DSP name in silenceForDSP.
				soundOffDSPs.put(dsp.toLowerCase(), "");
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Reads the Options section. Most values go through getPositiveIntParam, are given in seconds
	 * and are converted to milliseconds. Example: minadtime 4 becomes 4000 ms and is then raised
	 * to 6000.
	 */
	private void processOptions(JSONObject obj) {
		log("processOptions");

		try {
			minAdTime = getPositiveIntParam(obj, "minadtime", 20);
			minAdTime *= 1000;
			if (minAdTime < 6000) {
				log("minadtime cannot be < 6");
				minAdTime = 6000;
			}

			// 0 by default, which keeps isTimeForAd from blocking interstitials after rewarded
			// ads.
			minAdTimeReward = getPositiveIntParam(obj, "minadtimereward", 0);
			minAdTimeReward *= 1000;

			deadmanTime = getPositiveIntParam(obj, "deadman", 62);
			deadmanTime *= 1000;

			// Only the value 2 turns analytics on. It is never turned off here, so a later load
			// cannot disable it.
			if (getPositiveIntParam(obj, "analytics", 0) == 2) {
				analytics = true;
			}
			
			internalAds = getPositiveIntParam(obj, "internalads", 1);
			internalRewardedAds = getPositiveIntParam(obj, "internalrewardedads", 1);

			adDelayTime = getPositiveIntParam(obj, "addelaytime", 0);
			// Example: addelaytime 0 with the developer option on becomes 250 ms, so DisplayTask
			// runs after the activity settles.
			if ((adDelayTime < 250) && alwaysFinishActivitiesOptionEnabled) {
				adDelayTime = 250; // min delay time if dev option is enabled
				log("adDelayTime override");
			}

			reinitializePeriod = getPositiveIntParam(obj, "reinitialize", 0);
			if (reinitializePeriod > 0) {
				// Example: reinitialize 10 becomes 15 minutes, which is 900000 ms.
				if (reinitializePeriod < 15)
					reinitializePeriod = 15; // at least 15 minutes
				reinitializePeriod *= (60 * 1000);
			}

			unityDisplayTimeout = getPositiveIntParam(obj, "displaytimeout", 0);
			if (unityDisplayTimeout > 0) {
				unityDisplayTimeout *= 1000;
				log("unityDisplayTimeout=" + unityDisplayTimeout);
			}
			
			if (getPositiveIntParam(obj, "trackmopub", 0) == 1) {
				MWAdTrackMoPub.TrackMoPub = true;
			} else {
				MWAdTrackMoPub.TrackMoPub = false;
			}
			
			if (getPositiveIntParam(obj, "nosupportalert", 0) == 1) {
				noSupportAlert = true;
			} else {
				noSupportAlert = false;
			}
			
			// Read from adParams rather than from this Options object.
			allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);
			
			if (hasBannerRefreshTimeBeenSet == false) {
				// Values under 5 seconds fall back to 25, so bannerrefreshtime 3 gives 25000 ms. A
				// time set by the app through setBannerRefreshTime is kept instead.
				bannerRefreshTime = getPositiveIntParam(obj, "bannerrefreshtime", 25);
				if (bannerRefreshTime < 5)
					bannerRefreshTime = 25;
				
				bannerRefreshTime *= 1000;
			}
			
			// Cleared before every load, so a params set without dspsoundoff turns DSP muting off.
			soundOffDSPs = null;
			{
				JSONArray array = null;
				{
					try {
						array = obj.getJSONArray("dspsoundoff");
					} catch (Throwable t) {
					}
				}
				
				if (array != null) {
					processDSPSoundOff(array);
				}
			}
			
			int iRapidAdDelay = getPositiveIntParam(obj, "rapidaddelay", 0);
			// Persisted so that initRapidAds on the next launch knows the delay before params
			// arrive.
			if (rapidAdDelay != iRapidAdDelay) {
				try {
					SharedPreferences prefs = activity.getSharedPreferences("MWAds",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("rapidaddelay", iRapidAdDelay);
					editor.commit();
				} catch (Throwable t) {
				}
				rapidAdDelay = iRapidAdDelay;
			}
			
			// No delay means rapid ads are off, so the saved source file is removed.
			if (rapidAdDelay == 0) {
				deleteRapidAdInfo();
			}

			appName = null;
			try {
				appName = obj.getString("appname");
			} catch (Throwable t) {
			}
			// appname is required; a missing value is logged and replaced by an empty string.
			if (appName == null) {
				logConfigError("Missing appname");
				appName = "";
			}

			appURL = null;
			try {
				appURL = obj.getString("appurl");
			} catch (Throwable t) {
			}
			if (appURL != null) {
				// A store URL pointing at the iOS app store suggests the wrong params file; it is
				// only a warning.
				if (appURL.indexOf("itunes.apple.com") != -1) {
					logConfigError("Warning: These AdParams may not be for Android");
				}
			}
			if (appURL == null) {
				appURL = "";
			}
			
			// This only turns the flag on; a later load without the option leaves it as it was.
			if (getPositiveIntParam(obj, "activatereward", 0) == 1) {
				_canActivateReward = true;
			}

			MWX2 = true; // MWX and MWXNative sources are mapped to their MWX2 adapters
					
			// OM is enabled for MWX2 only when MWX2OM is 1 (the default)
			MWX2OMManager.setEnableOMFromOptions(getPositiveIntParam(obj, "MWX2OM", 1) == 1 );
			
			if (getPositiveIntParam(obj, "ac2events", 0) == 1) {
				ac2Events = true;
			} else {
				ac2Events = false;
			}

			swEvents = getPositiveIntParam(obj, "swevents", 0);
			// Example: swevents 0 with sweventslist "ad_request,ad_click" sends only those two
			// kinds. Values containing [ are rejected as invalid.
			if(swEvents == 0 && obj.has("sweventslist")) {
				String eventsListV1 = obj.getString("sweventslist");
				if (eventsListV1.length() > 0 && !eventsListV1.contains("[")) {
					eventList = Arrays.asList(eventsListV1.split(","));
				} else {
					logConfigError("Invalid 'sweventslist' value.");
				}
			}

			if (getPositiveIntParam(obj, "admobbackground", 0) == 1) {
				admobBackgroundInit = true;
			} else {
				admobBackgroundInit = false;
			}
			
			if (getPositiveIntParam(obj, "rvbid", 0) == 1) {
				rvBidding = true;
			} else {
				rvBidding = false;
			}
			
			isaq = null;
			try {
				isaq = obj.getString("isaq");
			} catch (Throwable t) {
			}
			
			try {
				// Read with getInt directly, unlike the other options; a missing or invalid value
				// resets the delay to 0.
				MWXSettings.setMWXDelay(obj.getInt("mwxdelay"));
			} catch (Throwable t) {
				MWXSettings.setMWXDelay(0);
			}
			
			if (getPositiveIntParam(obj, "ismsegment", 0) == 1) {
				ismSegment = true;
			} else {
				ismSegment = false;
			}
			
			bmBidderDelay = getPositiveIntParam(obj, "bmrefreshdelay", 5);
			bmBidderDelay *= 1000;
			bmMargin = getPositiveIntParam(obj, "bmmargin", 0);
			
			if (getPositiveIntParam(obj, "admobhybrid", 0) == 1) {
				admobHybrid = true;
			} else {
				admobHybrid = false;
			}

			// Defaults to 1, so events go through the background queue unless the option is 0.
			if (getPositiveIntParam(obj, "mwesbackground", 1) == 1) {
				mwesBackground = true;
			} else {
				mwesBackground = false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processOptions");
		}
	}
	
	/**
	 * Sorts each usable tier into a slot by its kind, checked in this order: banner, rewarded,
	 * native, bidder, offerwall. Anything else joins the ordered interstitial list. Only one tier
	 * of each special kind is kept, except rewarded tiers, which are all kept by name.
	 */
	private void processTiers(JSONArray arr) {
		log("processTiers");
		try
		{
			// Only the interstitial list is replaced here. The special tier fields keep their
			// previous value until reinitialize clears them, so a second load would report them as
			// duplicates.
			tiers = new ArrayList<MWAdNetTier>();

			// Holds the highest priority seen so far. A lower value after it only logs an error;
			// the tier is still added in file order.
			int priority = -1;
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.optJSONObject(i);
				MWAdNetTier tier;
				try {
					tier = new MWAdNetTier(this, obj);
					if (tier.unusable == false) {
						if (tier.banners == true) {
							if (bannerTier != null) {
								logConfigError("Only one banner Tier allowed");
							} else {
								bannerTier = tier;
							}
						}
						else if (tier.rewarded == true) {
							addRewardedTier(tier);
						}
						else if (tier.nativeAds == true) {
							if (nativeTier != null) {
								logConfigError("Only one native Tier allowed");
							} else {
								nativeTier = tier;
							}
						}
						else if (tier.bidder == true) {
							if (bidderTier != null) {
								logConfigError("Only one bidder Tier allowed");
							} else {
								// The adapters are cleaned up first, then the tier is rebuilt as
								// MWAdNetBidderTier. That rebuild can itself be unusable, in which
								// case no bidder tier is set.
								MWAdNetBidderTier.cleanupAdapters(tier);
								tier = new MWAdNetBidderTier(tier);
								if (tier.unusable == false)
									bidderTier = (MWAdNetBidderTier)tier;
							}
						}
						else if (tier.offerwall == true) {
							if (offerwallTier != null) {
								logConfigError("Only one offerwall Tier allowed");
							} else {
								offerwallTier = tier;
							}
						} 
						else {
							if (tier.priority < priority)
								logConfigError("Tiers are not in priority order");
							else
								priority = tier.priority;

							tiers.add(tier);
							// index is the tier's position in tiers, which tierFinished uses to
							// pick the next tier.
							tier.index = tiers.size()-1;
						}
					}
				} catch (Throwable t) {
					// A tier whose constructor throws is skipped, with its message logged as a
					// config error.
					logConfigError(t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processTiers");
		}
	}
	
	private void saveRapidAdInfo(MWAdNetAdapter source) {
		deleteRapidAdInfo();
		
		// try-with-resources closes the stream. The stored text is the adapter's own parameter
		// JSON, which initRapidAds passes back to init.
		try (FileOutputStream fos = activity.openFileOutput("MWRapidAdInfo", Context.MODE_PRIVATE)) {
			String params = source.adapterParams.toString();
	        fos.write(params.getBytes());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private void deleteRapidAdInfo() {
		try {
			activity.deleteFile("MWRapidAdInfo");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Resolves Backup names through sourcesByName into the ordered backups list. Sources owned by
	 * tiers and unusable sources are rejected. The first usable backup is saved for rapid ads when
	 * rapidAdDelay is above zero, and it becomes backupSource unless a rapid-ad backup survived.
	 */
	private void processBackup(JSONArray arr) {
		log("processBackup");

		backups = new ArrayList<MWAdNetAdapter>();

		backupIdx = 0;
		MWAdNetAdapter backup;
		MWAdNetAdapter firstBackup = null; // first usable backup source
		
		try {
			String ssName;
			for (int i = 0; i < arr.length(); i++) {
				ssName = arr.getString(i);
				backup = sourcesByName.get(ssName);
				if (backup == null) {
					logConfigError("Backup source not found: " + ssName);
				} else {
					if (backup.tiers != null && backup.tiers.size() > 0) {
						logConfigError("Backup source already owned by a Tier");
						// A tier-owned name clears backupSource, which drops a rapid-ad backup
						// that is still set.
						backupSource = null;
					} else if (backup.unusable == true) {
						if (backupSource == backup)
							backupSource = null;
					} else {
						// Request slots are turned off for backups; a backup needs both bounds set
						// for this to trigger.
						if (backup.requestSlotMin != 0 && backup.requestSlotMax != 0) {
							backup.requestSlotMin=backup.requestSlotMax=0;
							logConfigError(backup.sourceName+" backup source cannot use requestslot");
						}
						if (backup.netName.equals("MAX"))
							MAXActive = true;
						backups.add(backup);
						if (firstBackup == null)
							firstBackup = backup;
					}
				}
			}
		} catch (Throwable t) {
			logConfigError("Exception processBackup");
		}
		
		// Without a usable first backup or a delay, rapid ads are turned off for the next launch.
		if (firstBackup != null && firstBackup.unusable == false && rapidAdDelay > 0) {
			saveRapidAdInfo(firstBackup);
		} else {
			deleteRapidAdInfo();
			rapidAdDelay = 0;
		}

		// A rapid-ad backup set at startup is kept as the active backup unless it was cleared
		// above.
		if (backupSource == null)
			backupSource = firstBackup;

		if (backupSource != null) {
			backupSource.backup = true;
		}
	}
	
	private String getAppVersion() {
		try {
			Context context = activity.getApplicationContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName of this app, or "0" when it cannot be read.
			return packageInfo.versionName; 
		} catch (Throwable t) {
		}
		return "0";
	}
	
	/**
	 * Each entry matches when version equals the device model, manufacturer or OS release,
	 * ignoring case, or is appv.<this app's version> or acv.3.2.8. Example: version "appv.1.4"
	 * disables its nets only in app version 1.4. In verify mode a match creates the map but adds
	 * no names.
	 */
	private void processDisable(JSONArray arr) {
		final String APPVERSION = "appv.";
		String appVersion = getAppVersion();
		final String ACVERSION = "acv.";
		String acVersion = "3.2.8";
		
		for (int i = 0; i < arr.length(); i++) {
			try {
				JSONObject curItem = arr.getJSONObject(i);
				String version = curItem.getString("version");

				Boolean is_appVersion = (version.startsWith(APPVERSION) && appVersion.equals(version.substring(APPVERSION.length())));
				Boolean is_acVersion = (version.startsWith(ACVERSION) && acVersion.equals(version.substring(ACVERSION.length())));

				// version may also name a device model, manufacturer or OS release
				if (version.equalsIgnoreCase(Build.MODEL) || version.equalsIgnoreCase(Build.MANUFACTURER) || version.equalsIgnoreCase(Build.VERSION.RELEASE) || is_appVersion || is_acVersion) {
					JSONArray curArr = curItem.getJSONArray("nets");
					if (disabledNets == null)
						disabledNets = new HashMap<String, String>();
					
					// Verify mode keeps every net enabled, so that all of them can be checked.
					if (verifyMode == false) {
						for (int j = 0; j < curArr.length(); j++) {
							String key = curArr.getString(j);
							disabledNets.put(key, "");
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				logConfigError("Exception processDisable");
			}
		}
	}
	
	/**
	 * If any startable ISM source exists, every other startable source is marked unusable and
	 * taken out of service, so that ISM serves alone.
	 */
	private void verifyISM() {
		if (sources == null)
			return;
		
		try {
			boolean haveISM = false;
			
			// find out if a startable ISM source exists
			for (int i = 0; i < sources.size(); i++) {
				MWAdNetAdapter source = sources.get(i);
				if (source.netName.equals("ISM") == false)
					continue;
				if (shouldStartSource(source)) 
				{
					haveISM = true;
					break;
				}
			}
			
			// ISM required, disable other sources
			if (haveISM) {
				for (int i = 0; i < sources.size(); i++) {
					MWAdNetAdapter source = sources.get(i);
					if (source.netName.equals("ISM") == false && shouldStartSource(source)) {
						source.unusable = true;
						logConfigError("Non ISM source not allowed: " + source.sourceName);
						if (activateRemoveSources == null) {
							activateRemoveSources = new ArrayList<MWAdNetAdapter>();
						}
						if (source != null) {
							activateRemoveSources.add(source);
						}
					}
				}

				if (activateRemoveSources != null) {
				    for (MWAdNetAdapter source : activateRemoveSources) {
						takeSourceOutOfService(source);	
					}
				}
			}
		} catch (Throwable t) {
		}
		
		// Cleared so that activateSources starts with an empty removal list.
		activateRemoveSources = null;
	}
	
	/**
	 * Creates a random UUID on the first call and persists it under MWISAQID. Later calls, in this
	 * or a later launch, return the stored value. The static copy is also read by getLastAdNets.
	 */
	protected static String getISAQID(Activity activity) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			isaqID = prefs.getString("MWISAQID", null);
			if (isaqID == null) {
				UUID uuid = UUID.randomUUID();
				isaqID = uuid.toString();
			
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("MWISAQID", isaqID);
				editor.commit();
			}
		} catch (Throwable t) {
		}
		
		return isaqID;
	}

	/**
	 * Initializes the ad quality SDK once per controller, using the isaq option as its app key.
	 * Keys shorter than 3 characters are ignored. The SDK user ID is the persisted ISAQ ID, and
	 * consent is set to true.
	 */
	protected void startAdQuality() {
		try {
			if (isaq == null)
				return;
			
			if (isaq.length() < 3)
				return;

			if (aqInit)
				return;
			log("Starting ad quality");

			aqInit = true;

			// Gives MWXSettings a context when none has been set yet.
			if (MWXSettings.context == null) {
				MWXSettings.context = activity;
			}
			
			MWAdNetController.getISAQID(activity);
			ISAdQualityConfig.Builder builder = new ISAdQualityConfig.Builder();
			if (isaqID != null && isaqID.length() > 0) {
				builder.setUserId(isaqID);
			}
			// test mode off
			builder.setTestMode(false);
			builder.setLogLevel(ISAdQualityLogLevel.INFO);
			ISAdQualityConfig config = builder.build();
			IronSourceAdQuality.getInstance().initialize(activity, isaq, config);
			IronSourceAdQuality.getInstance().setUserConsent(true);
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Section order matters here. Options sets MWX2 and rapidAdDelay, which Sources and Backup
	 * need, Disable fills disabledNets before the backup check, and Sources must exist before
	 * Tiers and Backup resolve names. Without a Sources section, the event service, ISM check and
	 * ad quality steps are all skipped.
	 */
	protected void processParams() {
		log("processParams");
		
		adparams_build = adParams.getBuild();
		if (adparams_build == null)
			adparams_build = "0";

		JSONObject obj;
		JSONArray arr;
		
		obj = adParams.getSectionObject("Options");
		if (obj != null)
			processOptions(obj);
		
		arr = adParams.getSectionArray("Disable");
		if (arr != null)
			processDisable(arr);
		
		arr = adParams.getSectionArray("Sources");
		if (arr == null)
		{
			logConfigError("No Sources found");
			return;
		}
		processSources(arr);
		
		arr = adParams.getSectionArray("Tiers");
		if (arr == null)
		{
			logConfigError("No Tiers found");
		}
		else
		{
			processTiers(arr);
		}
	
		arr = adParams.getSectionArray("Backup");
		if (arr == null)
		{
			log("No Backup source found");
		}
		else
		{
			processBackup(arr);
			if (backupSource != null)
				log("Backup source="+backupSource.sourceName);
		}

		try {
			// Sets up the event service once per process under the ac2 table, using the app name
			// lowercased with spaces replaced by underscores. It also reads the device advertising
			// ID.
			mwesControl = true;
			swTable = "ac2";
			appName = adParams.getString("appName", "ac2");
			if (MWEventService.sharedInstance == null) {
				MWESController.initMWES(activity, "database", swTable, appName.replace(" ", "_").toLowerCase(), this);
			}
			deviceAdvertisingID = MWESController.getDeviceAdvertisingId();
		} catch (Throwable t) {
			// If setup threw, the service's default table is used for events instead.
			swTable = MWEventService.sharedInstance().getDefaultTable();
			logError("AC2 MWES init error");
		}
		
		try {
			// A rapid-ad backup whose net is disabled for this device is dropped, and the saved
			// rapid ad file goes with it.
			if (backupSource != null && isNetDisabled(backupSource.netName)) {
				log("Disable rapid ad network");
				takeSourceOutOfService(backupSource);
				deleteRapidAdInfo();
				rapidAdDelay = 0;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Run after the backup is settled, because verifyISM uses shouldStartSource, which checks
		// the backup.
		verifyISM();
		startAdQuality();
	}

    /**
     * Starts adapters from activateSourcesPosition onward and yields once 3500 ms (activateLimit)
     * have passed, reposting itself through ActivateOnUITask so the UI thread is never held for
     * long. Only after the last source does it remove the failed ones, schedule the requests, and
     * set ready. Example: if sources 0 to 3 take 3.6 s, the next pass begins at index 4.
     */
    public void activateSources() {
        long start = System.currentTimeMillis();
        MWAdNetController.this.log("activateSources");

        // no sources set up yet
        if (sources == null) {
            // With no sources there is nothing to start, so ads are reported ready at once.
            ready = true;
            return;
        }

        MWAdNetAdapter source;
        for (int x = activateSourcesPosition; x < sources.size(); x++) {
            source = null;
            try {
                source = sources.get(x);
            } catch (Throwable ignored) {}

            if (shouldStartSource(source)) {
                boolean started = false;
                try {
                    // An already started source only advances the position
                    if (source.enabled) {
                        activateSourcesPosition++;

                        if (System.currentTimeMillis() - start >= activateLimit) {
                            MWAdNetController.this.log("activateSources delay");
                            handler.postDelayed(ActivateOnUITask, 25L);
                            return;
                        }

                        continue;
                    }
                    started = source.startNet();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    // A startNet exception is treated as a failed start, so the source is taken
                    // out of service after the loop.
                    logCriticalError("startNet exception", ex);
                }

                if (started) {
                    source.enabled = true;
                } else {
                    if (activateRemoveSources == null) {
                        activateRemoveSources = new ArrayList<MWAdNetAdapter>();
                    }
                    if (source != null) {
                        activateRemoveSources.add(source);
                    }
                }
            }
            // Every index advances, including sources that shouldStartSource rejected.
            activateSourcesPosition++;

            if (System.currentTimeMillis() - start >= activateLimit) {
                MWAdNetController.this.log("activateSources delay");
                handler.postDelayed(ActivateOnUITask, 25L);
                return;
            }
        }

        if (activateRemoveSources != null) {
            for (MWAdNetAdapter sourceRemove : activateRemoveSources) {
                takeSourceOutOfService(sourceRemove);
            }
        }

        // start requests on a 25 ms tick
        if (!testMode) {
            _startRequestProcess = true;
            if (bidderTier != null) {
                // Bidder requests go first at 20 ms, backup and tiers follow at 25 ms, and
                // rewarded waits 1 s.
                handler.postDelayed(StartBidderTierTask, 20L);
            }
            handler.postDelayed(RequestBackupTask, 25L);
            handler.postDelayed(StartTierTask, 25L);
            if (rewardedTier != null) {
                handler.postDelayed(StartRewardTierTask, 1000L);
            }

            if (rewardedTiersThatHaveCalledActivate != null) {
                // The list is copied because activateReward can add names to it while it is being
                // walked.
                ArrayList<String> stringList = new ArrayList<String>(rewardedTiersThatHaveCalledActivate);
                for (String tierName : stringList) {
                    activateReward(tierName);
                }
            }
            if (offerwallTier != null) {
                // The offerwall starts at once rather than through a posted task.
                offerwallTier.startRequests();
            }
        }

        ready = true;

        if (analytics) {
            try {
                // Log an AdLimit event when ad tracking is limited
                if (limitAdTracking) {

                    HashMap<String, String> map = new HashMap<String, String>();


                    if (adParams.getCountry() != null) {
                        map.put("Country", adParams.getCountry());
                    } else {
                        map.put("Country", "99");
                    }

                    map.put("OS", Build.VERSION.RELEASE);
                    map.put("Device", Build.MODEL);
                    logEvent("AdLimit", map);
                }
            } catch (Throwable ignored) {}
        }

        // Reset so that the next parameter load starts from the first source again.
        activateSourcesPosition = 0;
        activateRemoveSources = null;
        MWAdNetController.this.log("activateSources finished");
    }

    private void requestBackup() {
        // Does nothing while the current backup is enabled and either ready or loading. Otherwise,
        // once ready, it switches to backups[backupIdx], wrapping to 0 past the end, and asks that
        // source to load. Example: three backups with backupIdx advanced to 3 by errors start
        // again from the first.
        if (testMode) return;

        MWAdNetController.this.log("requestBackup");

        if (backupSource != null && backupSource.enabled && (backupSource.isAdReady() || backupSource.requestInProgress)) {
            return;
        }
        if (ready && backups != null && backups.size() > 0) {
            if (backupIdx >= backups.size()) {
                backupIdx = 0;
            }
            backupSource = backups.get(backupIdx);
        }

        if (backupSource != null && backupSource.enabled && !backupSource.isAdReady() && !backupSource.requestInProgress) {
            backupSource.preRequest(null);
        }
    }

    private boolean startTierProcessing() {
        // Starts the first interstitial tier that accepts startRequests and marks it activated. If
        // none accepts, it retries once after 5 s; retriedTiers is reset only by reinitialize.
        MWAdNetController.this.log("startTierProcessing");

        try {
            if (tiers != null && tiers.size() > 0) {
                MWAdNetTier tier;
                for (int x = 0; x < tiers.size(); x++) {
                    tier = tiers.get(x);
                    if (tier != null && tier.startRequests()) {
                        tier.activated = true;
                        return true;
                    }
                }
            }
            MWAdNetController.this.log("startTierProcessing: unable to startRequests on any Tier");

            if (!retriedTiers) {
                retriedTiers = true;
                handler.postDelayed(StartTierTask, 5000);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    protected void tierFinished(MWAdNetTier from) {
        // Advances round-robin from the finished tier to the next one that starts, wrapping to
        // index 0, with at most tiers.size() attempts. Special tiers are not part of this
        // rotation. Example: with 3 tiers, finishing index 2 tries 0, then 1, then 2.
        MWAdNetController.this.log("tierFinished: " + from.name);

        if(tiers == null || tiers.size() == 0 || from == bidderTier || from == rewardedTier || from == bannerTier || from == nativeTier) {
            return;
        }

        try{
            MWAdNetTier next = from;
            for (int x = 0; x < tiers.size(); x++) {
                if (next.index + 1 >= tiers.size()) {
                    MWAdNetController.this.log("reset to 1st Tier");
                    next = tiers.get(0);
                } else {
                    next = tiers.get(next.index + 1);
                }
                if (next.startRequests()) {
                    if (next.rewarded) {
                        next.activated = true;
                    }
                    return;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        MWAdNetController.this.log("tierFinished: unable to startRequests on any Tier");
    }

    protected void takeSourceOutOfService(MWAdNetAdapter source) {
        // Disables the source and detaches it from every tier, from backups and from the backup
        // slot. It stays in sources with enabled false, and lists that check enabled then skip it.
        try {
            MWAdNetController.this.log("takeSourceOutOfService: " + source.sourceName);
            source.enabled = false;
            if (sourcesOutOfService == null) sourcesOutOfService = new ArrayList<MWAdNetAdapter>();
            sourcesOutOfService.add(source);

            if (source.tiers != null) {
                int count = source.tiers.size();
                for (int x = 0; x < count; x++) {
                    if (source.tiers.size() > 0) {
                        // removeAdapter shrinks the list, so always take the first entry
                        MWAdNetTier t = source.tiers.get(0);
                        t.removeAdapter(source);
                    }
                }
            }

            if (backups != null) {
                backups.remove(source);
            }
            if (backupSource == source) {
                backupSource = null;
            }
        } catch (Throwable ex) {
            logCriticalError("Exception in takeSourceOutOfService", ex);
        }
    }
        
    private void finishParamsChanged() {
        log("finishParamsChanged");

        // Runs processParams and then queues activation on the UI thread. The activation position
        // is reset, so a pass that processParams could have left behind starts over.
        initNewDay();
        processParams();
        
        activateRemoveSources = null;
        activateSourcesPosition = 0;

        handler.postDelayed(ActivateOnUITask, 25);

        // Marks the network setup as done, so continueAdDisplay no longer takes the early-params
        // path.
        adNetInit = true;
    }

    @Override
    public void paramsChanged() {
        // Runs once per load; gotParams is cleared only by reinitialize. Clearing the crash flag
        // records that startup got past rapid-ad setup. If the tracking check is still pending,
        // the rest runs on a new thread after DelayParamsTask has waited.
        if (gotParams) return;
        
        setCrashFlag(0);
        gotParams = true;

        if (!limitAdTrackingSet) {
            try {
                new Thread(DelayParamsTask).start();
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the wait thread cannot start, processing continues at once without the
                // tracking result.
                finishParamsChanged();
            }
        } else {
            finishParamsChanged();
        }
    }

    public String getAdResponseInfoFromSource(String netName) {
        MWAdNetAdapter source;
        // The parameter is used as a source name key. This and the next four getters are
        // diagnostics that return a fixed fallback for unknown names.
        source = sourcesByName.get(netName);
        if (source != null) {
            return source.getAdResponseInfo();
        }
        return null;
    }
    
    public long getResponseTimeFromSource(String netName) {
        MWAdNetAdapter source;
        source = sourcesByName.get(netName);
        if (source != null) {
            return source.responseTime;
        }
        return 0;
    }

    public String getSDKVersionFromSource(String netName) {
        MWAdNetAdapter source;
        source = sourcesByName.get(netName);
        if (source != null) {
            return source.getSDKVersion();
        }
        return "Unavailable";
    }
    
    public String getExtInfoFromSource(String netName) {
        MWAdNetAdapter source;
        source = sourcesByName.get(netName);
        if (source != null) {
            try {
                if (source.adapterParams != null) {
                    // Pretty-printed with an indent of 2 spaces.
                    return source.adapterParams.toString(2);
                }
            } catch (Throwable ignored) {}
        }
        return "(None)";
    }
    
    public String getNetName(String netName) {
        MWAdNetAdapter source;
        source = sourcesByName.get(netName);
        if (source != null) {
            return source.netName;
        }
        return "(None)";
    }

    // ---------------------
    // life cycle management
    // ---------------------

    private boolean adStopStart;
    /**
     * adStopStart is set by setNoStartStop just before an internal ad activity starts. The pause,
     * stop, start and resume caused by that activity then skip source handling, and onStartSeen
     * records that the matching start came.
     */
    private boolean onStartSeen;
    private long stopTime;

    /**
     * Flushes unsaved ad history when the main activity is destroyed.
     */
    protected void adcDestroy(Activity activity) {
        if (needSave) saveLastAdNets();
    }

    protected void adcPause() {
        // stopTime is recorded even during an internal ad, so pause also counts toward the
        // reinitialize period.
        this.stopTime = System.currentTimeMillis();

        if (adStopStart) {
            return;
        }
        log("onPause");

        if (sources == null) return;

        ArrayList<MWAdNetAdapter> bad = null;
        int x;
        MWAdNetAdapter source;
        // A source whose onPause throws is taken out of service after the loop, once the iteration
        // is done.
        for (x = 0; x < sources.size(); x++) {
            source = null;
            try {
                source = sources.get(x);
                source.onPause();
            } catch (Throwable ex) {
                logCriticalError("onPause exception", ex);
                if (bad == null) bad = new ArrayList<MWAdNetAdapter>();
                if (source != null) bad.add(source);
            }
        }

        if (bad != null) {
            for (MWAdNetAdapter rsource : bad) {
                takeSourceOutOfService(rsource);
            }
        }

        try {
            if (tiers != null) {
                for (x = 0; x < tiers.size(); x++) {
                    tiers.get(x).onPause();
                }
            }

            if (bannerTier != null) bannerTier.onPause();
            if (nativeTier != null) nativeTier.onPause();
            if (bidderTier != null) bidderTier.onPause();
        } catch (Throwable ex) {
            logCriticalError("onPause exception", ex);
        }
    }

    protected void adcResume() {
        // The resume that follows an internal ad only clears the flags; the sources were never
        // paused for it.
        if (adStopStart) {
            adStopStart = false;
            onStartSeen = false;
            return;
        }
        log("onResume");

        if (sources == null) return;

        ArrayList<MWAdNetAdapter> bad = null;
        MWAdNetAdapter source;
        for (int x = 0; x < sources.size(); x++) {
            source = null;
            try {
                source = sources.get(x);
                source.onResume();
            } catch (Throwable ex) {
                logCriticalError("onResume exception", ex);
                if (bad == null) bad = new ArrayList<MWAdNetAdapter>();
                if (source != null) bad.add(source);
            }
        }

        if (bad != null) {
            for (MWAdNetAdapter rsource : bad) {
                takeSourceOutOfService(rsource);
            }
        }

        try {
            if (tiers != null) {
                for (int x = 0; x < tiers.size(); x++) {
                    tiers.get(x).onResume();
                }
            }

            if (bannerTier != null) bannerTier.onResume();
            if (nativeTier != null) nativeTier.onResume();
            if (bidderTier != null) bidderTier.onResume();
        } catch (Throwable ex) {
            logCriticalError("onResume exception", ex);
        }
    }

    private boolean shouldReinitialize() {
        // Example: a reinitialize period of 15 minutes with 20 minutes in the background returns
        // true. stopTime 0 means the app has not stopped since startup or since the last rebuild.
        if (this.stopTime == 0) {
            return false;
        }
        if (reinitializePeriod == 0) {
            return false;
        }
        long diff = System.currentTimeMillis() - this.stopTime;
        return diff > reinitializePeriod;
    }

    private void reinitialize() {
        try {
            // Removes every pending task from the handler, including display and notify tasks,
            // before the state is dropped.
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
        startTime = System.currentTimeMillis();
        stopTime = 0;
        configError = null;
        criticalError = null;
        sources = null;
        sourcesByName = null;
        tiers = null;
        sourcesOutOfService = null;
        disabledNets = null;
        backupSource = null;
        rewardedTier = null;
        rewardedAdTiers = null;
        sourcesProcessed = false;
        amazonBidderAdapter = null;
        // Lets the MWX layer send its session start again after the rebuild.
        MWXSettings.startSessionSent = false;

        try {
            if (bannerTier != null) {
                // When unity is set, the banner is cleared through UnityAdControl; otherwise the
                // controller clears it itself.
                if (unity) {
                    UnityAdControl.instance.clearBanner();
                } else {
                    clearBanner();
                }
            }
        } catch (Throwable ignored) {
        }

        bannerTier = null;
        nativeTier = null;
        bidderTier = null;
        offerwallTier = null;
        gotParams = false;
        ready = false;
        rapidAdDelay = 0;
        displayInternalCalled = 0;
        adsShown = 0;
        realAds = 0;
        retriedTiers = false;
        slotInterstitial = 1;
        slotRewarded = 1;
        slotBanner = 1;
        slotNative = 1;
        MWAdNetAdapter.amazonConfigured = false;
        MWMAXAdapter.adUnitIDs = null;
        // Called after sources was nulled, so a saved rapid ad source is rebuilt as the only
        // source.
        initRapidAds();

        AdParams2 oldParams = adParams;
        adParams = new AdParams2(activity, paramsName);
        if (oldParams != null) {
            // The new params object takes over the old listeners, this controller included, so its
            // callbacks still reach paramsChanged.
            adParams.setListeners(oldParams.getListeners());
            if (oldParams.listenerTimeoutValue > 0) {
                adParams.setListenerTimeout(oldParams.listenerTimeoutValue);
            }
        } else {
            adParams.addListener(this);
        }

        if (adParams.ready) {
            handler.postDelayed(ParamTask, 100);
        } else {
            handler.postDelayed(ParamTask, 5000);
        }

        // A new session ID groups the events sent after the rebuild.
        eventSessionID = UUID.randomUUID().toString();

        // Impression depths restart at 0, in line with the slot counters reset above.
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
    }

    private void onStart() {
        if (adStopStart) {
            onStartSeen = true;
            return;
        }
        log("onStart");

        // Nothing runs until sources exist, which is also when a rebuild can happen.
        if (sources == null) {
            return;
        }

        if (shouldReinitialize()) {
            log("need to reinitialize");

            // Checks the limit-ad-tracking setting again on a worker thread before the fresh
            // parameter load.
            checkLimitAdTracking();

            reinitialize();
            return;
        }

        try {
            if (tiers != null) {
                for (int x = 0; x < tiers.size(); x++) {
                    tiers.get(x).onStart();
                }
            }

            if (bannerTier != null) bannerTier.onStart();
            if (nativeTier != null) nativeTier.onStart();
            if (bidderTier != null) bidderTier.onStart();
        } catch (Throwable ex) {
            logCriticalError("onStart exception", ex);
        }
    }

    private void onStop() {
        // While adStopStart is set, a stop that comes before the matching start is skipped. A stop
        // after that start clears the flags and runs normally.
        stopTime = System.currentTimeMillis();

        if (adStopStart) {
            if (!onStartSeen) {
                return;
            }
            adStopStart = false;
            onStartSeen = false;
        }
        log("onStop");

        // History is saved before the sources check, so it is written even when no sources exist.
        saveLastAdNets();
        if (sources == null) {
            return;
        }

        try {
            if (tiers != null) {
                for (int x=0; x < tiers.size(); x++) {
                    tiers.get(x).onStop();
                }
            }

            if (bannerTier != null) bannerTier.onStop();
            if (nativeTier != null) nativeTier.onStop();
            if (bidderTier != null) bidderTier.onStop();

            // Pending events are uploaded when the app goes to the background, and the counter
            // restarts.
            if (mwesControl) {
                eventCount = 0;
                MWESController.uploadEvents();
            }

            MWEventService.sharedInstance().appToBackgroundCallback();

        } catch (Throwable ex) {
            logCriticalError("onStop exception", ex);
        }
    }

    // -----------------------
    // Save / Load Ad Networks
    // -----------------------

    protected void saveLastAdNets() {
        // Writes at most 8 request entries, 4 display entries and 3 each of the banner and native
        // entries under indexed keys. Keys beyond the current sizes keep their older values in
        // preferences.
        try {
            if (!needSave) return;

            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            SharedPreferences.Editor editor = prefs.edit();

            int count = 8;
            if (adDisplayRequestArray.size() <= 8) {
                count = adDisplayRequestArray.size();
            }
            for (int x = 0; x < count; x++) {
                editor.putString("LastAdNet" + x, adDisplayRequestArray.get(x));
            }
            count = 4;
            if (adDisplayArray.size() <= 4) {
                count = adDisplayArray.size();
            }
            for (int x = 0; x < count; x++) {
                editor.putString("LastDNet" + x, adDisplayArray.get(x));
            }

            if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
                count = lastBannerAdNet.size();
                if (count > 3) {
                    count = 3;
                }
                for (int x = 0; x < count; x++) {
                    editor.putString("LastBannerNet" + x, lastBannerAdNet.get(x));
                }
            }

            if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
                count = lastNativeAdNet.size();
                if (count > 3) {
                    count = 3;
                }
                for (int x = 0; x < count; x++) {
                    editor.putString("LastNativeNet" + x, lastNativeAdNet.get(x));
                }
            }

            needSave = false;
            // needSave is cleared before the commit. If the commit fails, the next store call sets
            // it again.
            editor.commit();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void loadLastAdNets() {
        try {
            // The request and display lists are replaced, while banner and native entries are
            // appended to the lists the constructor created.
            adDisplayRequestArray = new ArrayList<>();
            adDisplayArray = new ArrayList<>();

            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            if (prefs == null) return;

            int count = 8;
            String value;
            // Gaps are skipped, so the lists come out compacted in index order.
            for (int x = 0; x < count; x++) {
                value = prefs.getString("LastAdNet" + x, null);
                if (value != null) {
                    adDisplayRequestArray.add(value);
                }
            }

            count = 4;
            for (int x = 0; x < count; x++) {
                value = prefs.getString("LastDNet" + x, null);
                if (value != null) {
                    adDisplayArray.add(value);
                }
            }

            count = 8;
            for (int x = 0; x < count; x++) {
                value = prefs.getString("LastBannerNet" + x, null);
                if (value != null) {
                    lastBannerAdNet.add(value);
                }
            }

            count = 8;
            for (int x = 0; x < count; x++) {
                value = prefs.getString("LastNativeNet" + x, null);
                if (value != null) {
                    lastNativeAdNet.add(value);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void setCrashFlag(int status) {
        // Uses commit, which writes synchronously, so that the flag is on disk before a possible
        // crash during rapid-ad setup.
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CrashFlag", status);
            editor.commit();
        } catch (Throwable ignored) {}
    }

    private int getCrashFlag() {
        int crashed = 0;
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            if (prefs == null) return 0;
            crashed = prefs.getInt("CrashFlag", 0);
        } catch (Throwable ignored) {}
        return crashed;
    }

	/**
	 * Interstitial display chain. Without network only an internal ad can fill. Otherwise audio is
	 * silenced and the prices of ready interstitial sources are gathered. Then tiers, the bidder
	 * tier, the backup and finally an internal ad are tried in that order. Only network ads count
	 * toward realAds.
	 */
	private boolean privateDisplayAd(boolean allowInternal) {
		log("privateDisplayAd");
		if (!isNetAvail()) {
			log("no network for displayAd");
			// The offline path ignores internalAds and allowInternal; any available internal ad is
			// shown.
			if (displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adsShown++;
				return true;
			}
			return false;
		}

		// Audio is muted or paused before any source is asked to display, and restored below if
		// no ad ends up shown.
		silence();

		try {
			// Prices are reset before each attempt, so adDisplayEvent compares only the sources
			// that were ready now.
			highestMWXBidPrice = 0.0;
			highestPrice = 0.0;
			secondPrice = 0.0;
			hasMWXBidderAd = false;
			if (tiers != null && tiers.size() > 0) {
				for (MWAdNetTier t : tiers) {
					if ((!t.rewarded) && (!t.banners) && (!t.nativeAds)) {
						handleParticipatingAdapters(t.currentAdapter);
					}
				}
			}
			if (bidderTier != null) {
				for (MWAdNetAdapter source : bidderTier.otherSources) {
					handleParticipatingAdapters(source);
				}
			}
			handleParticipatingAdapters(backupSource);
		} catch (Throwable T) {
			T.printStackTrace();
		}

		if (displayTiers()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}

		if (tryBidderTier()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}

		if (displayBackup()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}

		// Example: internalads 3 allows an internal ad once two ads were shown, since 3 <= 2+1.
		// allowInternal is false on the direct continueAdDisplay path, which then tries rapid and
		// internal ads itself.
		if (internalAds <= (adsShown + 1) && allowInternal && displayInternal()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			return true;
		}

		restoreVolume();
		// A no-fill event is sent only after every option, internal ads included, has failed.
		addSWNofillEvent("interstitial");
		return false;
	}

	// Tracks the highest and second highest prices of ready interstitial sources, and the best MWX bid
	private void handleParticipatingAdapters(MWAdNetAdapter source) {
		// Only enabled, ready interstitial sources with a positive price take part.
		if (source == null || !source.enabled || !source.isAdReady() || source.rewarded || source.banners
				|| source.nativeAds)
			return;

		double price = source.getAdPrice();
		if (price <= 0.0)
			return;

		// MWX bidder sources also feed highestMWXBidPrice, which adDisplayEvent reports when
		// another net wins.
		if (source.netName.contains("MWX") && source.bidder) {
			hasMWXBidderAd = true;
			if (price > highestMWXBidPrice)
				highestMWXBidPrice = price;
		}

		// Example: prices 2.0, 5.0 and 3.0 leave highest at 5.0 and second at 3.0.
		if (price > highestPrice) {
			secondPrice = highestPrice;
			highestPrice = price;
		} else if (price > secondPrice) {
			secondPrice = price;
		}
	}

	private boolean rapidAd() {
		// Shows the rapid-ad backup only when a delay is configured, the source is enabled and
		// usable, the network is up, and an ad has already loaded.
		if (rapidAdDelay == 0)
			return false;

		if (backupSource == null)
			return false;

		if (backupSource.enabled && !backupSource.unusable) {
			if (!isNetAvail())
				return false;

			if (backupSource.isAdReady()) {
				// Set before the display so that displayBackup logs the RapidAd event with Method
				// 1.
				rapidAdInProgress = true;
				if (displayBackup()) {
					adWasDisplayed = true;
					mwActivity.adWasDisplayed();
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * <p>This will start the display of a already cached ad.</p>
	 *
	 * @return true  If interstitial was cached and display has begun,
	 * false if not cached and will not be displayed.
	 **/
	public boolean continueAdDisplay() {
		// The audio service is fetched lazily, on the first display, for silence and
		// restoreVolume.
		if (audio == null) {
			try {
				audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			} catch (Throwable T) {
			}
		}

		displayAdCalled = true;
		log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready + " adNetInit=" + adNetInit);
		// Before params are ready and before any ad, it tries the rapid ad. Failing that, with
		// cached params it processes them now and displays 1 s later. It then returns true even
		// though the display is still pending.
		if ((adsShown == 0 && !adParams.ready) && !adNetInit) {
			log("first ad nets not ready");
			if (rapidAd()) {
				lastAdTime = SystemClock.uptimeMillis();
				return true;
			} else if (adParams.cacheReady) {
				paramsChanged();
				handler.postDelayed(DisplayTask, 1000);
				return true;
			}
		}

		// With a delay, DisplayTask does the work later and the call reports success at once.
		if (adDelayTime > 0)
			handler.postDelayed(DisplayTask, adDelayTime);
		else {
			if (privateDisplayAd(false))
				adWasDisplayed = true;
			else if (adsShown == 0 && rapidAd()) {
				lastAdTime = SystemClock.uptimeMillis();
				return true;
			} else if (internalAds <= (adsShown + 1) && displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adWasDisplayed = true;
				mwActivity.adWasDisplayed();
				adsShown++;
				return true;
			} else {
				adWasDisplayed = false;
				return false;
			}

			mwActivity.adWasDisplayed();
		}

		return true;
	}

	/**
	 * <p>This will start the display of a already cached ad.</p>
	 * <p>Passing true makes the display follow the minimum time restrictions between ads;
	 * passing false skips that check.</p>
	 **/
	public boolean displayAd(Boolean checkTime) {
		log("displayAd");
		// Each display call clears the displayed, dismissed and rapid-ad flags before the timing
		// check.
		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;
		// checkTime is a Boolean that is unboxed here, so it must not be null.
		if (checkTime && !isTimeForAd()) {
			log("displayad: not time for ad");
			return false;
		}

		return continueAdDisplay();
	}

	/**
	 * <p>This will give you a chance to decide if you want the ad to be displayed
	 * if enough time has elapsed without force or not if insufficient time has elapsed</p>
	 * <p>As an example if displayAdTime(120) is used the ad will be displayed if 120 seconds has elapsed
	 * otherwise the ad will be skipped.</p>
	 **/
	public boolean displayAdTime(int seconds) {
		log("displayAd");
		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;
		if (!isTimeForAd(seconds)) {
			log("displayAdTime: not time for ad");
			return false;
		}
		return continueAdDisplay();
	}

	public boolean isTimeForAd(int seconds) {
		long now = SystemClock.uptimeMillis();
		// Example: 120 s requested with the last ad 90 s ago gives 90000 < 120000, so false.
		if ((now - lastAdTime) < seconds * 1000)
			return false;

		return true;
	}

	public boolean isTimeForAd() {
		long now = SystemClock.uptimeMillis();
		// Example: minAdTime 20000 and 25 s since the last ad passes. With minAdTimeReward 60000
		// and a reward 30 s ago, it still returns false.
		if ((now - lastAdTime) < minAdTime)
			return false;

		if ((minAdTimeReward > 0) && ((now - lastAdTimeReward) < minAdTimeReward))
			return false;

		return true;
	}

	/**
	 * <p>To check if an interstitial is ready and to check if a show would happen at the same time
	 * for performance reasons use this method. If the time and network checks pass and a cache
	 * contains an ad then returns true. If not the method returns false</p>
	 *
	 * @return true if an ad is ready for display .
	 **/
	public boolean isInterstitialReady() {

		try {
			// Readiness requires the same time and network checks that a display would use. Only
			// the interstitial tiers, the backup and the bidder tier's current adapter are
			// consulted.
			if (isTimeForAd() && isNetAvail()) {

				if (tiers != null) {
					for (MWAdNetTier t : tiers) {
						if ((!t.rewarded) && (!t.banners) && (!t.nativeAds)) {
							if (t.currentAdapter != null) {
								if (t.currentAdapter.isAdReady()) {
									return true;
								}
							}
						}
					}
				}

				if ((backupSource != null) && (backupSource.isAdReady())) {
					return true;
				}

				if ((bidderTier != null) && (bidderTier.currentAdapter != null) && (bidderTier.currentAdapter.isAdReady())) {
					return true;
				}
			}
		} catch (Throwable T) {
			T.printStackTrace();
		}

		return false;
	}

	/**
	 * used to determine if the offerwall is ready for display. Usually called to enable an offerwall button.
	 *
	 * @return true if an offerwall is ready for display otherwise false.
	 */
	protected boolean isOfferwallAvailable() {
		// Only a configured offerwall tier can be shown, and only while the network is up.
		if (offerwallTier == null)
			return false;

		if (!isNetAvail())
			return false;

		return offerwallTier.isAdReadyToDisplay();
	}

	/**
	 * used as a manual way to force display of an offerwall. This method
	 * starts the process of displaying the offerwall.
	 *
	 * @return true if the offerwall provider was able to start display of the offerwall.
	 */
	protected boolean displayOfferwall() {
		if (offerwallTier == null)
			return false;

		if (!isNetAvail())
			return false;

		adWasDismissed = false;

		// displayAdCalled follows the result, so adDismissed accepts the close only after a
		// successful offerwall display.
		adWasDisplayed = offerwallTier.display();
		displayAdCalled = adWasDisplayed;

		return adWasDisplayed;
	}

	/**
	 * @return name of the last network to display an interstitial, or "(None)".
	 */
	protected String getLastDisplayAdNetworkName() {
		if (lastDisplayNet == null)
			return "(None)";
		else
			return lastDisplayNet;
	}

	/**
	 * @return true if an ad was displayed after determining availability.
	 */
	protected boolean displayRewardedAd() {

		adWasDisplayed = false;
		adWasDismissed = false;

		// The first rewarded display also activates the default rewarded tier, if that has not
		// happened yet.
		if (!_canActivateReward)
			activateReward();

		rewardedTier = retrieveRewardedTier(null);
		if (rewardedTier == null)
			return false;

		if (!isNetAvail()) {
			log("no network unable to display rewarded");
			return false;
		}

		displayAdCalled = true;

		adWasDisplayed = rewardedTier.displayRewardedAd();
		if (!adWasDisplayed) {
			// A no-fill event is logged for a failed rewarded display. A success clears the
			// internal-video and click flags of any earlier internal reward.
			addSWNofillEvent("rewarded");
		} else {
			internalClick = false;
			internalVideoShown = false;
		}

		return adWasDisplayed;
	}

	/**
	 * Zone variant: the tier is the first usable one whose name starts with the zone. It is
	 * activated on demand before the network check.
	 */
	protected boolean displayRewardedAd(String zone) {

		adWasDisplayed = false;
		adWasDismissed = false;

		rewardedTier = retrieveRewardedTier(zone);
		if (rewardedTier == null) {
			log("cannot display rewarded, no tier");
			return false;
		}

		if (!rewardedTier.activated) {
			activateReward(rewardedTier.name);
		}
		if (!isNetAvail())
			return false;

		displayAdCalled = true;

		adWasDisplayed = rewardedTier.displayRewardedAd();
		if (!adWasDisplayed) {
			addSWNofillEvent("rewarded");
		} else {
			internalVideoShown = false;
			internalClick = false;
		}

		return adWasDisplayed;
	}

	protected String getLastRewardedAdNetworkName() {
		// These three getters prefer the internal video state, then the rewarded tier's last
		// displayed source, and otherwise return a fallback.
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";

		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";

		return rewardedTier.lastSourceDisplayed.netName;
	}

	protected String getLastRewardedAdSourceName() {
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";

		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";

		return rewardedTier.lastSourceDisplayed.sourceName;
	}

	protected boolean getLastRewardedAdClicked() {
		if (internalVideoShown) {
			return internalClick;
		}


		if (rewardedTier == null)
			return false;

		if (rewardedTier.lastSourceDisplayed == null)
			return false;

		return rewardedTier.lastSourceDisplayed.clicked;
	}

	protected boolean isRewardedAdAvailable() {
		if (rewardedTier == null)
			return false;

		if (!isNetAvail())
			return false;

		// Checking availability also activates the default rewarded tier, just as displaying does.
		if (!_canActivateReward)
			activateReward();

		return rewardedTier.isRewardedAdAvailable();
	}

	protected boolean isRewardedAdAvailable(String zone) {
		rewardedTier = retrieveRewardedTier(zone);
		if (rewardedTier == null) {
			return false;
		}

		if (!rewardedTier.activated) {
			activateReward(rewardedTier.name);
		}
		if (!isNetAvail())
			return false;

		return rewardedTier.isRewardedAdAvailable();
	}

	protected void activateReward() {
		// Activates the default rewarded tier once. If the request flow has not started,
		// activateSources posts StartRewardTierTask itself later on.
		if (_canActivateReward)
			return;

		_canActivateReward = true;

		rewardedTier = retrieveRewardedTier(null);
		if (rewardedTier == null) {
			return;
		}

		if (_startRequestProcess)
			handler.postDelayed(StartRewardTierTask, 100);
	}

	protected void activateReward(String zone) {
		// Starts the zone's tier unless already activated, and records its name so activateSources
		// can start it again after a rebuild.
		log("activateReward: " + zone);
		if (rewardedTiersThatHaveCalledActivate == null) {
			rewardedTiersThatHaveCalledActivate = new ArrayList<>();
		}
		rewardedTier = retrieveRewardedTier(zone);
		if (rewardedTier == null) {
			return;
		}

		if (!rewardedTier.activated) {
			rewardedTier.startRewardTierRequest();
		} else {
			log(rewardedTier.name + " already activated");
		}
		if (!rewardedTiersThatHaveCalledActivate.contains(rewardedTier.name))
			rewardedTiersThatHaveCalledActivate.add(rewardedTier.name);
	}

	protected synchronized void addRewardedTier(MWAdNetTier t) {
		// Insertion order is file order, and the first tier added becomes the default
		// rewardedTier.
		if (rewardedAdTiers == null)
			rewardedAdTiers = new LinkedHashMap<>();
		if (rewardedTier == null) {
			rewardedTier = t;
		}

		rewardedAdTiers.put(t.name, t);
	}

	protected synchronized MWAdNetTier retrieveRewardedTier(String zone) {
		// A null or empty zone returns the first tier, even if unusable. Otherwise it returns the
		// first usable tier whose name starts with the zone. Example: zone "shop" matches
		// "shop_rv".
		if (rewardedAdTiers == null || rewardedAdTiers.size() == 0)
			return null;

		Map.Entry<String, MWAdNetTier> firstEntry = null;
		try {
			if (zone == null || zone.isEmpty()) {
				firstEntry = rewardedAdTiers.entrySet().iterator().next();
				return rewardedAdTiers.get(firstEntry.getKey());
			}
			for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
				MWAdNetTier t = entry.getValue();
				if (t.name.startsWith(zone) && !t.unusable)
					return t;
			}
		} catch (Throwable T) {
			T.printStackTrace();
		}

		return null;
	}

	protected boolean isAdDisplaying() {
		// True only between a display and its dismissal, and only while an internal ad is up or
		// the main activity is not in the foreground.
		if (!adWasDisplayed)
			return false;

		if (adWasDismissed)
			return false;

		if (internalAdShowing) {
			return true;
		}

		if (!activityActive)
			return true;

		return false;
	}

	protected boolean isNetAvail() {
		// If the connectivity lookup throws, the network is taken as available, so ads are still
		// tried.
		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			if (info != null && info.isConnected())
				return true;

			return false;
		} catch (Throwable T) {
		}

		return true;
	}

	protected boolean isWifiAvail() {
		// Any connection other than mobile counts, including no active network at all. It returns
		// false only for mobile or when the lookup throws.
		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			if (info != null) {
				if (info.getType() == ConnectivityManager.TYPE_MOBILE)
					return false;
			}

			return true;
		} catch (Throwable T) {
		}

		return false;
	}

	private void sendAudioBroadcast(Intent intent, boolean isOrdered) {
		// Ordered delivery is used for the play command and plain delivery for the pause command.
		if (isOrdered) {
			activity.sendOrderedBroadcast(intent, null);
		} else {
			activity.sendBroadcast(intent);
		}
	}

	private void restoreVolume() {
		// Undoes silence(). A player that was paused by broadcast and is still silent gets a play
		// command; otherwise the audio focus taken by silence is released.
		if (audio == null)
			return;

		if (musicPaused) {
			try {
				if (localMusic && !audio.isMusicActive()) {
					Intent i = new Intent("com.android.music.musicservicecommand");
					i.putExtra("command", "play");
					sendAudioBroadcast(i, true);
				} else
					// audio should always be non-null here
					if (audioListener != null)
						audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener);

				musicPaused = false;
			} catch (Throwable t) {
			}
		}

		// The volume is restored whenever silence() zeroed it, even if the game's sound was turned
		// on meanwhile.
		if (volumeSilenced) {
			try {
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
			} catch (Throwable t) {
			}
			volumeSilenced = false;
		}

		// Cleared so that the next silence() again respects the game's sound setting.
		forceSilence = false;
	}

	protected void updateSounds() {
		// Refreshes the cached flag from the host's sound setting.
		sounds = mwActivity.isSoundOn();
	}

	private void silence() {
		// Records the music volume, then returns if the game sound is on and muting is not forced.
		// Outside Unity with music playing, it broadcasts pause and waits 500 ms on the calling
		// thread. If the music stopped, it is done; otherwise it requests transient focus. With no
		// music, or under Unity, it zeroes the music stream.
		if (audio == null) {
			return;
		}

		try {
			prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Throwable t) {
		}

		if (!forceSilence) {
			sounds = mwActivity.isSoundOn();
			if (sounds) {
				musicPaused = false;
				volumeSilenced = false;
				return;
			}
		}

		try {
			if (!unity && audio.isMusicActive()) {
				localMusic = false;
				musicPaused = false;
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				sendAudioBroadcast(i, false);

				Thread.sleep(500);
				if (!audio.isMusicActive()) {
					localMusic = true;
					musicPaused = true;
					return;
				}

				audioListener = new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
					}
				};

				if (audio.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					musicPaused = true;
				}
			} else {
				try {
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				} catch (Throwable t) {
				}
				volumeSilenced = true;
			}
		} catch (Throwable t) {
		}
	}

	protected void silenceForDSP(String dsp, String domain) {
		// Forces muting for a listed DSP name, compared in lowercase, or for an exact listed
		// domain. Both cases apply only while the game sound is on.
		if (soundOffDSPs == null || soundOffDSPs.size() == 0)
			return;

		if (dsp == null)
			return;

		if (soundOffDSPs.get(dsp.toLowerCase()) != null && mwActivity.isSoundOn()) {
			forceSilence = true;
			silence();
			return;
		}

		if (domain == null)
			return;

		if (soundOffDSPs.get(domain) != null) {
			if (mwActivity.isSoundOn()) {
				forceSilence = true;
				silence();
			}
		}
	}

	protected void reportClick(MWAdNetAdapter source) {
		// Tells the host about the click. A null source means an internal ad, reported with the
		// name Internal. The MWX click counter is raised per ad format.
		try {
			internalClick = false;
			if (mwActivity instanceof MWAdEvents) {
				if (source == null) {
					internalClick = true;
					((MWAdEvents) mwActivity).adClick("Internal", "Internal", placement);
				} else {
					((MWAdEvents) mwActivity).adClick(source.sourceName, source.netName, placement);
				}
			}
			if (source != null) {
				if (source.rewarded) {
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_REWARDED);
				} else {
					if (source.banners) {
						MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
					} else if (source.nativeAds) {
						MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_NATIVE);
					} else {
						MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
					}
				}
			}
		} catch (Throwable T) {
		}
	}

	protected void adExpired(MWAdNetAdapter source) {
		// Only an expired backup is reloaded, one second later. Tier sources are handled by their
		// tiers.
		if (testMode) {
			return;
		}
		if (source == backupSource) {
			handler.postDelayed(RequestBackupTask, 1000);
		}
	}

	protected void offerwallCredits(int credits, int totalCredits) {
		// A report with both counts at zero is ignored. Otherwise the host is notified first, and
		// an event follows when event rules allow it.
		if (credits == 0 && totalCredits == 0)
			return;

		mwActivity.offerwallCredits(credits, totalCredits);

		try {
			if (swEvents == 0 && (eventList == null || eventList.size() == 0
					|| !eventList.contains("ad_offerwall_credit")))
				return;
			HashMap<String, Object> paramList = new HashMap<>();
			paramList.put("mwes_session_event", AD_OFFERWALL_CREDIT);
			paramList.put(AD_TYPE, verifySWType("offerwall"));
			paramList.put("credits", String.valueOf(credits));
			paramList.put("totalcredits", String.valueOf(totalCredits));

			addMWESEvent(paramList, AC2SWSERVICE);
		} catch (Throwable T) {
		}
	}

    protected void adDismissed(MWAdNetAdapter source, boolean timeout) {
        // Central dismissal handler. Unless timed out, it stamps the matching last-ad time and
        // records the click flag for MWX context. It ignores dismissals without a display call. It
        // then restores audio and notifies the host. A real dismissal also logs events and
        // schedules the next requests, while rewarded and offerwall sources refill their own
        // tiers.
        if (!timeout) {
            if (source == null) {
                // A null source is an internal ad. Internal videos update the rewarded time stamp,
                // the other internal ads update the interstitial one.
                if (internalVideoShowing)
                    lastAdTimeReward = SystemClock.uptimeMillis();
                else
                    lastAdTime = SystemClock.uptimeMillis();
            } else {
                if (!source.offerwall) {
                    if (source.rewarded)
                        lastAdTimeReward = SystemClock.uptimeMillis();
                    else
                        lastAdTime = SystemClock.uptimeMillis();
                }
            }
        }
        if (source != null) {
            if (source.clicked) {
                if (source.rewarded)
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 1);
                else
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 1);
            } else {
                if (source.rewarded)
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
                else
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
            }
        }
        if (!displayAdCalled) {
            if (source == null)
                logCriticalError("adDismissed without previous display call", null);
            else
                logCriticalError("adDismissed without previous display call source=" + source.sourceName, null);
            return;
        }
        displayAdCalled = false;
        restoreVolume();
        adWasDismissed = true;
        handler.postDelayed(NotifyDismissedTask, 50);
        clearCrashData();
        // A timeout stops here, with no events and no new requests.
        if (timeout) {
            return;
        }
        // After a demographic prompt, the stored answers are reloaded.
        if (demoAd > 0) {
            loadDemoData();
        }
        adDisplayEvent(source);
        if (source != null && source.offerwall) {
            addSWCloseEvent("offerwall", source);
        } else if (source != null && source.rewarded) {
            addSWImpressionEvent("rewarded", source);
        } else if (internalVideoShowing) {
            addSWImpressionEvent("rewarded", source);
        } else {
            addSWImpressionEvent("interstitial", source);
        }
        highestMWXBidPrice = 0.0;
        highestPrice = 0.0;
        secondPrice = 0.0;
        hasMWXBidderAd = false;
        internalVideoShowing = false;
        demoAd = 0;
        if (testMode) {
            return;
        }
        if (source == null)
            return;
        // A rewarded source asks its own tier for a new request after a delay, so the interstitial
        // rotation below is not touched.
        if (source.rewarded && source.activeTier != null) {
            source.activeTier.startRewardTierRequestDelay();
            return;
        }
        if (source.offerwall) {
            if (offerwallTier != null)
                offerwallTier.startRequests();
            return;
        }
        // Requeue delay derived from minAdTime. Example: 20000 gives 14000, minus 5000, so 9000
        // ms. 10000 gives 4000, minus 3000, so 1000 ms. 6000 gives 0, which is raised to 1000.
        int delay = minAdTime - 6000;
        if (delay > 5000)
            delay -= 5000;
        else if (delay > 3000)
            delay -= 3000;
        if (delay <= 0)
            delay = 1000;
        // The bidder tier is refreshed after every interstitial dismissal, even when another
        // source was the one shown.
        handler.postDelayed(StartBidderTierTask, delay);
        if (source.bidder && source.activeTier == bidderTier)
            return;
        if (source == backupSource) {
            handler.postDelayed(RequestBackupTask, delay);
            return;
        }
        try {
            // A source shared by several tiers has its state reset in each, so that each of them
            // can request it again.
            if (source.tiers != null && source.tiers.size() > 1) {
                for (MWAdNetTier tier : source.tiers) {
                    tier.clearAdapterState(source);
                }
            }
        } catch (final Throwable ignore) {
        }
        handler.postDelayed(StartTierTask, delay);
    }

    protected void adRewarded(MWAdNetAdapter source) {
        // Either reward outcome updates lastAdTimeReward, which counts toward minAdTimeReward.
        try {
            lastAdTimeReward = SystemClock.uptimeMillis();
            handler.postDelayed(NotifyRewardGoodTask, 60);
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    protected void adRewardedError(MWAdNetAdapter source) {
        try {
            lastAdTimeReward = SystemClock.uptimeMillis();
            handler.postDelayed(NotifyRewardBadTask, 60);
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    protected void requestError(MWAdNetAdapter source) {
        // The request event is logged before the test-mode branch, so tests produce events too.
        if (!source.offerwall) {
            if (source.rewarded) {
                addSWRequestEvent(true, "rewarded", source);
            } else {
                addSWRequestEvent(true, "interstitial", source);
            }
        }
        if (testMode) {
            if (testListener != null) {
                testListener.requestFailed(source.sourceName, source.requestErrorMsg);
            }
            return;
        }
        // Backups rotate to the next one after 2 s when there is more than one. A single backup is
        // retried after 15 s.
        if (source == backupSource) {
            log("backup request error");
            rapidAdInProgress = false;
            if (backups != null && backups.size() > 1) {
                backupIdx++;
                handler.postDelayed(RequestBackupTask, 2000);
            } else {
                handler.postDelayed(RequestBackupTask, 15000);
            }
            return;
        }
        // With an ISM source, errors are delayed 5 s through ISMErrorTask rather than going
        // straight to the tier.
        if (haveISM) {
            saveISMAdapter = source;
            handler.postDelayed(ISMErrorTask, 5000);
        } else if (source.activeTier != null) {
            source.activeTier.requestError(source);
        } else {
            log("activeTier is null adapter: " + source.sourceName);
        }
    }

    protected void requestSuccess(MWAdNetAdapter source) {
        // Test mode only informs the test listener; no display or rotation follows.
        if (!source.offerwall) {
            if (source.rewarded) {
                addSWRequestEvent(false, "rewarded", source);
            } else {
                addSWRequestEvent(false, "interstitial", source);
            }
        }
        if (testMode) {
            if (testListener != null) {
                testListener.requestSuccessfull(source.sourceName);
            }
            return;
        }
        if (source == backupSource) {
            log("backup request success");
            // The first backup load during a pending rapid ad triggers DisplayTask after 10 ms,
            // replacing any DisplayTask still scheduled.
            if (adsShown == 0 && rapidAdInProgress && rapidAdDelay > 0) {
                log("RapidAd display now");
                try {
                    handler.removeCallbacks(DisplayTask);
                } catch (final Throwable ignore) {
                }
                handler.postDelayed(DisplayTask, 10);
                return;
            }
            // RapidAdMiss means the backup loaded after an internal ad had already stood in during
            // rapid-ad startup.
            if (displayInternalCalled > 0 && rapidAdInProgress) {
                HashMap<String, String> eData = new HashMap<>();
                eData.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000L));
                if (adParams.getCountry() != null)
                    eData.put("Country", adParams.getCountry());
                else
                    eData.put("Country", "99");
                logEvent("RapidAdMiss", eData);
            }
            rapidAdInProgress = false;
            return;
        }
        if (source.activeTier != null) {
            source.activeTier.requestSuccess(source);
        } else {
            log("activeTier is null adapter: " + source.sourceName);
        }
        // Only the first non-rewarded tier load triggers the host callback.
        if (!firstInterstitialLoaded && !source.rewarded) {
            firstInterstitialLoaded = true;
            handler.postDelayed(FirstInterstitialTask, 20);
        }
    }

    public ArrayList<String> getSourceNames() {
        // Test tooling. It lists the usable, enabled non-banner, non-native sources, and always
        // adds the pseudo source InternalAd last.
        if (sources == null) {
            ArrayList<String> list = new ArrayList<>();
            list.add("InternalAd");
            return list;
        }
        ArrayList<String> list = new ArrayList<>();
        for (MWAdNetAdapter as : sources) {
            if (!as.unusable && as.enabled && !as.banners && !as.nativeAds) {
                list.add(as.sourceName);
            }
        }
        list.add("InternalAd");
        return list;
    }

    public boolean requestAdFromSource(String name) {
        // Test tooling. It returns false outside test mode. InternalAd succeeds at once unless
        // internal ads are disabled.
        if (!testMode)
            return false;
        if (name.equals("InternalAd")) {
            if (internalAds == 0)
                return false;
            if (testListener != null)
                testListener.requestSuccessfull("InternalAd");
            return true;
        }
        MWAdNetAdapter ad = sourcesByName.get(name);
        if (ad == null) {
            log("cannot find source");
            return false;
        }
        return ad.preRequest(null);
    }

    public boolean displayAdFromSource(String name) {
        // Test tooling. It shows a specific source, or an internal ad for the name InternalAd,
        // with placement set to Test. Audio is silenced first and restored if the display fails.
        if (!testMode) {
            return false;
        }
        adWasDismissed = false;
        adWasDisplayed = false;
        placement = "Test";
        displayAdCalled = true;
        if (name.equals("InternalAd")) {
            boolean internalDisplayed = displayInternal();
            if (internalDisplayed) {
                adsShown++;
                adWasDisplayed = true;
            }
            return internalDisplayed;
        }
        MWAdNetAdapter ad = sourcesByName.get(name);
        if (ad == null) {
            log("cannot find source");
            return false;
        }
        silence();
        if (ad.preDisplay(null)) {
            lastDisplayNet = ad.netName;
            adsShown++;
            realAds++;
            adWasDisplayed = true;
            return true;
        } else {
            restoreVolume();
        }
        return false;
    }

    private boolean displayBackup() {
        // Shows the backup's loaded ad. A rapid-ad startup logs RapidAd with Method 1 when it was
        // displayed by rapidAd(), and Method 2 when it was the first ad after rapid setup. Each
        // success advances the interstitial slot.
        if (backupSource != null && backupSource.preDisplay(null)) {
            if (backupSource == null)
                lastDisplayNet = "ERROR";
            else
                lastDisplayNet = backupSource.netName;
            if (rapidAdInProgress || (rapidAdInit && adsShown == 0)) {
                HashMap<String, String> eData = new HashMap<>();
                eData.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000L));
                if (adParams.getCountry() != null)
                    eData.put("Country", adParams.getCountry());
                else
                    eData.put("Country", "99");
                if (rapidAdInProgress)
                    eData.put("Method", "1");
                else
                    eData.put("Method", "2");
                log("RapidAd Event: " + eData.toString());
                logEvent("RapidAd", eData);
            }
            rapidAdInProgress = false;
            incNextSlot(AdTypes.INTERSTITIAL);
            return true;
        }
        return false;
    }

    protected void refreshBidderPrices() {
        // Asks the bidder tier to recompute its highest bidder. The false argument is passed
        // unchanged to findHighestBidder.
        if (bidderTier == null)
            return;
        bidderTier.findHighestBidder(false);
    }

    protected double getBidPrice() {
        if (bidderTier == null)
            return 0.0;
        return bidderTier.getAdPrice();
    }

    private boolean overrideOnPrice(MWAdNetTier tier) {
        // Compares the tier's price with the better of the backup and bidder prices. If the
        // outside price is higher, that ad is shown instead, with an auction event. Example: tier
        // 1.5, bidder 2.0, backup 1.0 shows the bidder ad. Tier 2.5 with the same others only logs
        // an auction the tier won. A zero price on either side skips the comparison.
        double backupPrice = 0.0;
        double highPrice = 0.0;
        double highMWX = 0.0;
        double highBidder = 0.0;
        if (backupSource != null)
            backupPrice = backupSource.getAdPrice();
        if (bidderTier != null)
            highPrice = bidderTier.getAdPrice();
        if (backupPrice == 0.0 && highPrice == 0.0)
            return false;
        if (highPrice > backupPrice) {
            highBidder = highPrice;
            backupPrice = highPrice;
        } else {
            highMWX = backupPrice;
        }
        double localPrice = tier.getAdPrice();
        log("overrideOnPrice tierPrice=" + localPrice + " highPrice=" + backupPrice);
        if (backupPrice != 0.0 && localPrice != 0.0) {
            if (backupPrice > localPrice) {
                if (highBidder > 0) {
                    log("overrideOnPrice try bidder");
                    addSWAuctionEvent(bidderTier.currentAdapter, tier.currentAdapter);
                    boolean displayed = bidderTier.display();
                    if (displayed) {
                        if (bidderTier.lastSourceDisplayed == null)
                            lastDisplayNet = "ERROR";
                        else
                            lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
                    }
                    return displayed;
                } else if (highMWX > 0) {
                    log("overrideOnPrice try backup");
                    addSWAuctionEvent(backupSource, tier.currentAdapter);
                    return displayBackup();
                }
            } else {
                if (highBidder != 0) {
                    addSWAuctionEvent(tier.currentAdapter, bidderTier.currentAdapter);
                } else if (highMWX != 0) {
                    addSWAuctionEvent(tier.currentAdapter, backupSource);
                }
            }
        }
        return false;
    }

    private boolean displayTiers() {
        // Walks the interstitial tiers in priority order. The first ready tier may be outbid
        // through overrideOnPrice before its own ad is shown.
        try {
            if (tiers != null) {
                for (MWAdNetTier tier : tiers) {
                    if (tier.isAdReadyToDisplay()) {
                        if (overrideOnPrice(tier))
                            return true;
                        if (tier.display()) {
                            if (tier.lastSourceDisplayed == null)
                                lastDisplayNet = "ERROR";
                            else
                                lastDisplayNet = tier.lastSourceDisplayed.netName;
                            return true;
                        }
                    }
                }
            }
        } catch (final Throwable ignore) {
        }
        return false;
    }

    private boolean tryBidderTier() {
        // Bidder fallback, tried after no interstitial tier displayed.
        if (bidderTier != null) {
            if (bidderTier.display()) {
                if (bidderTier.lastSourceDisplayed == null)
                    lastDisplayNet = "ERROR";
                else
                    lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
                return true;
            }
        }
        return false;
    }

    protected void handleRevenueTracking(AdTypes adType, double revenue) {
        // Keeps a per-format count and a running total. Doubles are stored as raw long bits, since
        // SharedPreferences has no double type. The revenue is divided by 1000 before it is added,
        // so 2.5 adds 0.0025.
        try {
            SharedPreferences sp = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String adsDisplayedKey = "ADS_DISPLAYED_" + adType.name();
            String adsRevenueKey = "ADS_REVENUE_" + adType.name();
            long tst = System.currentTimeMillis();
            double ecpm = revenue / 1000.0;
            log(adType.name() + ", " + tst + ", " + ecpm);
            int adsDisplayed = sp.getInt(adsDisplayedKey, 0);
            double adsRevenue = Double.longBitsToDouble(sp.getLong(adsRevenueKey, 0L));
            editor.putInt(adsDisplayedKey, adsDisplayed + 1);
            editor.putLong(adsRevenueKey, Double.doubleToRawLongBits(adsRevenue + ecpm));
            // The first revenue time is written once and never replaced.
            long tstval = sp.getLong("FIRST_REVENUE_DATE", 0);
            if (tstval == 0)
                editor.putLong("FIRST_REVENUE_DATE", System.currentTimeMillis());
            editor.apply();
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public int getTotalAdsDisplayed(AdTypes adType) {
        // A null type sums the counts of all four formats.
        try {
            SharedPreferences sp = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (adType != null) {
                String adsDisplayedKey = "ADS_DISPLAYED_" + adType.name();
                return sp.getInt(adsDisplayedKey, 0);
            }
            int rval = 0;
            for (AdTypes type : AdTypes.values()) {
                String adsDisplayedKey = "ADS_DISPLAYED_" + type.name();
                int adsDisplayed = sp.getInt(adsDisplayedKey, 0);
                rval += adsDisplayed;
            }
            return rval;
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    @SuppressWarnings("unused")
    public double getTotalAdsRevenue(AdTypes adType) {
        // A null type sums the revenue of all four formats, decoded from long bits the same way it
        // was stored.
        try {
            SharedPreferences sp = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (adType != null) {
                String adsRevenueKey = "ADS_REVENUE_" + adType.name();
                return Double.longBitsToDouble(sp.getLong(adsRevenueKey, 0L));
            }
            double rval = 0.0;
            for (AdTypes type : AdTypes.values()) {
                String adsRevenueKey = "ADS_REVENUE_" + type.name();
                double adsRevenue = Double.longBitsToDouble(sp.getLong(adsRevenueKey, 0L));
                rval += adsRevenue;
            }
            return rval;
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        return 0.0;
    }

    private void switchOrientation(int orientation) {
        // Only the legacy internal ad layout is reoriented: landscape puts its children in a row,
        // portrait stacks them.
        try {
            if (internalAdShowing) {
                LinearLayout layout = activity.findViewById(mwActivity.getInternalAdLayoutId());
                if (layout != null) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        layout.setOrientation(LinearLayout.VERTICAL);
                    }
                }
            }
        } catch (final Throwable ignore) {
        }
    }

    @SuppressWarnings("SameParameterValue")
    private boolean isInstalled(String pkg) {
        // Scans the full installed package list, which makes this a linear search each time.
        try {
            PackageManager pm = activity.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo p = packages.get(i);
                if (p.packageName != null && p.packageName.equals(pkg)) {
                    return true;
                }
            }
        } catch (final Throwable ignore) {
        }
        return false;
    }

    private boolean isAdBlocking() {
        // Searches /etc/hosts for either of two ad host names, then looks for installed blocker
        // apps, with the package scan skipped on one manufacturer. The first result is cached for
        // the controller's life.
        if (adBlockCalled)
            return adBlock;
        adBlockCalled = true;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("admob") || line.contains("mopub")) {
                    adBlock = true;
                    return adBlock;
                }
            }
        } catch (final Throwable t) {
        }
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("lenovo"))
                return false;
            for (String adbp : ADBLOCKEAPPS) {
                if (isInstalled(adbp)) {
                    adBlock = true;
                    return adBlock;
                }
            }
        } catch (final Throwable t) {
        }
        adBlock = false;
        return adBlock;
    }

    private void addEventParams(HashMap<String, String> eData) {
        // Slot is the number of the upcoming ad. The first ad carries Seconds since startup, and
        // later ones carry RealAds instead.
        eData.put("Slot", String.valueOf(adsShown + 1));
        if (adParams.getCountry() != null)
            eData.put("Country", adParams.getCountry());
        else
            eData.put("Country", "99");
        if (adsShown > 0) {
            eData.put("RealAds", String.valueOf(realAds));
        } else {
            eData.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000L));
        }
        eData.put("AdBlock", String.valueOf(isAdBlocking()));
        eData.put("Android", Build.VERSION.RELEASE);
        eData.put("AdParams", adParams.status);
    }

    protected boolean getInternalInfo() {
        // Asks the host for its next legacy internal ad, wrapping at getMaxInternalAds. It expects
        // at least 4 entries: image resource ID, click URL, a tracking URL and a backup URL. A
        // non-numeric image ID resets the rotation and fails.
        if (internalAdNbr >= mwActivity.getMaxInternalAds())
            internalAdNbr = 0;
        ArrayList<String> info = mwActivity.getInternalAdInfo(internalAdNbr);
        if (info != null && info.size() >= 4) {
            internalAdNbr++;
            try {
                currentInternalImageID = Integer.parseInt(info.get(0));
            } catch (final Throwable ignore) {
                internalAdNbr = 0;
                return false;
            }
            currentInternalURL = info.get(1);
            currentInternalKochavaURL = info.get(2);
            backupInternalURL = info.get(3);
            return true;
        }
        internalAdNbr = 0;
        return false;
    }

    /**
     * @return If true, internal ad displayed. If false, an ad was not shown.
     */
    private boolean displayNewStyleInternalAd() {

        try {
            // Shows the asset-defined internal ad at internalAdNbr, wrapping past the end. Tablet
            // creatives are used when the device counts as a tablet, and landscape falls back to
            // portrait.
            demoAd = 0;

            if (internalAdNbr >= internalCreative.size()) internalAdNbr = 0;

            String url = null;
            if(internalAdNbr <  internalCreative.size()){
                url= newInternalClickURL.get(internalAdNbr);
                currentInternalURL = url;
            }

            String creative = null;
            String lCreative = null;
            if (tablet) {
                if (internalCreativeTablet.size() > 0)
                    creative = internalCreativeTablet.get(internalAdNbr);
                if (internalCreativeTabletLandscape.size() > 0)
                    lCreative = internalCreativeTabletLandscape.get(internalAdNbr);
            } else {
                if (internalCreative.size() > 0) creative = internalCreative.get(internalAdNbr);
                if (internalCreativeLandscape.size() > 0)
                    lCreative = internalCreativeLandscape.get(internalAdNbr);
            }

            // An empty tablet creative falls back to the phone creative at the same index.
            if ((creative == null || creative.isEmpty())) creative = internalCreative.get(internalAdNbr);
            if ((lCreative == null || lCreative.isEmpty())) lCreative = creative;

            if (url == null) {
                log("no click url for internal ad");
                return false;
            }

            internalDisplayTime = System.currentTimeMillis();

            // Set before startActivity so that the lifecycle events the ad activity causes are
            // skipped.
            setNoStartStop();

            Intent newStyleIntent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
            newStyleIntent.putExtra("creative", creative);           // image for ad
            newStyleIntent.putExtra("lcreative", lCreative);         // landscape image for ad
            newStyleIntent.putExtra("clickurl", url);         // click url
            newStyleIntent.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));         // alternate click url
            newStyleIntent.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));         // kochava url
            newStyleIntent.putExtra("impurl", newInternalImpressionURL.get(internalAdNbr)); // impression url
            newStyleIntent.putExtra("advertisingid", deviceAdvertisingID);
            newStyleIntent.putExtra("demoad", demoAd);

            activity.startActivity(newStyleIntent);

            lastDisplayNet = "Internal";
            internalAdShowing = true;

            internalAdNbr++;

            // The event name records whether the internal ad was shown offline.
            if(!isNetAvail()) {
                try {
                    logEvent("IntAdNoNet");
                }
                catch (Throwable t){}
            }else {
                HashMap<String, String> ev = new HashMap<>();
                addEventParams(ev);
                logEvent("IntAd", ev);
            }

            // Showing counts as a new ad time, just as a network display does.
            lastAdTime = SystemClock.uptimeMillis();

            storeLastAdNet("Internal", "D");

            return true;
        }catch (Throwable t){
            t.printStackTrace();
            return false;
        }

    }

    public boolean displayInternalRewardedAd() {
        // Rotates through the internal videos and persists the index. Example: with 3 videos and a
        // stored index of 2, it shows index 0.
        log("displayInternalRewardedAd");
        displayAdCalled = true;
        internalClick = false;

        if (internalRewardedAds == 0) return false;
        if (internalVideoCreative == null || internalVideoCreative.size() <= 0) return false;

        try {
            internalVideoNbr++;

            if (internalVideoNbr >= internalVideoCreative.size()) internalVideoNbr = 0;

            String url = null;
            String creative = null;
            if (internalVideoNbr < internalVideoCreative.size()) {
                url = internalVideoClickURL.get(internalVideoNbr);
                creative = internalVideoCreative.get(internalVideoNbr);
                currentInternalURL = url;
            }

            // An empty creative or click URL refuses to display; this is logged as an error.
            if(creative == null || creative.isEmpty() || url.isEmpty()){
                log("error displaying internal rewarded video");
                return false;
            }

            internalDisplayTime = System.currentTimeMillis();

            setNoStartStop();

            Intent newStyleIntentVideo = new Intent(activity.getBaseContext(), MWInternalVideoActivity.class);
            newStyleIntentVideo.putExtra("creative", creative);         // video for ad
            newStyleIntentVideo.putExtra("clickurl", url);              // click url
            newStyleIntentVideo.putExtra("kochavaurl", internalVideoKochavaURL.get(internalVideoNbr));         // kochava url
            newStyleIntentVideo.putExtra("impurl", internalVideoImpressionURL.get(internalVideoNbr));      // impression url

            activity.startActivity(newStyleIntentVideo);

            //keep track internal videos shown when displaying
            internalVideoShown = true;
            lastDisplayNet = "InternalVideo";
            storeLastAdNet("InternalVideo", "D");
            adWasDisplayed = true;

            internalAdShowing = true;
            internalVideoShowing = true;
            // The internal video counts as a rewarded impression for slot depth.
            incNextSlot(AdTypes.REWARDED);

            SharedPreferences mwxAdNetPrefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mwxAdNetPrefs.edit();
            editor.putInt("internalVideoNbr", internalVideoNbr).apply();

            editor.apply();

            lastAdTime = SystemClock.uptimeMillis();

            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    private boolean showInternalDemo() {

        internalDisplayTime = System.currentTimeMillis();
        setNoStartStop();

        Intent demoAdIntent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
        demoAdIntent.putExtra("demoad", demoAd);

        activity.startActivity(demoAdIntent);

        internalAdShowing = true;

        internalAdNbr++;

        if(!isNetAvail()) {
            try {
                logEvent("IntAdNoNet");
            }
            catch (Throwable t){}
        }else {
            HashMap<String, String> ev = new HashMap<>();
            addEventParams(ev);
            logEvent("IntAd", ev);
        }

        lastAdTime = SystemClock.uptimeMillis();

        storeLastAdNet("Internal", "D");

        return true;
    }


    private boolean displayInternalDemo() {

        try {
            if (!allowDemoAds) return false;
            if (allowedDemoAsks < 1) return false;
            if (mwGender != null && mwAgeRange != null) return false;
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) return false;

            if (!isNetAvail()) return false;

            // Check if asking for gender or age
            if (mwGender == null && genderAskCount < allowedDemoAsks) {
                demoAd = 1;
                genderAskCount++;
                SharedPreferences mwxAdNetPrefs = activity
                        .getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mwxAdNetPrefs.edit();
                editor.putInt("MWGenderAskCount", genderAskCount);
                editor.commit();
                return showInternalDemo();
            }
            if (mwAgeRange == null && ageAskCount < allowedDemoAsks) {
                demoAd = 2;
                ++ageAskCount;
                SharedPreferences mwxAdNetPrefs = activity
                        .getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mwxAdNetPrefs.edit();
                editor.putInt("MWAgeAskCount", ageAskCount);
                editor.commit();
                return showInternalDemo();
            }

        } catch (Throwable e) {e.printStackTrace();}

        return false;


    }

    protected boolean displayInternal() {

        try {

            log("displayInternal");

            demoAd = 0;
            internalClick = false;
            displayInternalCalled++;

            if (internalAds == 0) return false;

            if (displayInternalDemo()){
                lastDisplayNet = "Internal Demo";
                incNextSlot(AdTypes.INTERSTITIAL);
                return true;
            }

            if (newStyleInternalAd) {
                boolean displayed = displayNewStyleInternalAd();
                if(displayed) incNextSlot(AdTypes.INTERSTITIAL);
                return displayed;
            }

            if (!getInternalInfo()) return false;

            // Only market details links are checked; the package name is everything after the
            // first equals sign.
            if (currentInternalURL.startsWith("market://details?id=")) {
                if (isInstalled(currentInternalURL.substring(currentInternalURL.indexOf("=") + 1))) {
                    lastAdTime = 0;
                    logEvent("IntAdHidden");
                    log("internal ad not shown, app is installed");
                    return false;
                }
            }

            internalDisplayTime = System.currentTimeMillis();
            internalAdShowing = true;

            activity.setContentView(mwActivity.getInternalAdLayout());

            ImageButton ib = getActivity().findViewById(mwActivity.getInternalAdButton());
              if (ib != null) {
                  ib.setImageResource(currentInternalImageID);
              }
              switchOrientation(getActivity().getResources().getConfiguration().orientation);


            lastDisplayNet = "Internal";

            if(!isNetAvail()) {
                try {
                    logEvent("IntAdNoNet");
                }
                catch (Throwable t){}
            }else {
                HashMap<String, String> ev = new HashMap<>();
                addEventParams(ev);
                logEvent("IntAd", ev);
            }

            lastAdTime = SystemClock.uptimeMillis();

            storeLastAdNet("Internal", "D");

            incNextSlot(AdTypes.INTERSTITIAL);

            return true;
        } catch (Throwable e) {
            try {
                // On any failure the host is asked to run its skip action, so a half-built
                // internal layout does not stay on screen.
                mwActivity.internalAdSkipAction(null);
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
            return false;
        }
    }

    public boolean getNative(Activity a, ACNativeAdRequest request) {

        try {
            if (nativeTier == null) return false;
            return nativeTier.getNative(a, request);
        } catch (Throwable e) {
            logCriticalError("Exception in getNative", e);
            return false;
        }
    }

    protected View getBanner(Activity a) {

        try {

            if (bannerTier == null) return null;
            return bannerTier.getBanner(a);

        } catch (Throwable e) {
            logCriticalError("Exception in getBanner", e);
        }

        return null;
    }

    protected void clearBanner() {
        try {
            if (bannerTier != null) {
                bannerTier.clearBanner();
            }
        } catch (Throwable e) {
            logCriticalError("Exception in clearBanner", e);
        }
    }

    public synchronized List<String> getRewardedTierNames() {

        LinkedHashMap<String, MWAdNetTier> tmpRewardedTiers = new LinkedHashMap<>();

        ArrayList<Integer> rewSort = new ArrayList<>();
        if (rewardedAdTiers != null) {
            for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
                rewSort.add(entry.getValue().priority);
            }
            Collections.sort(rewSort, Integer::compareTo);
            for (Integer p : rewSort){
                for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()){
                    if(entry.getValue().priority == p) tmpRewardedTiers.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return new ArrayList<>(tmpRewardedTiers.keySet());

    }

    // Forwards to the current controller instance, if any
    protected static void internalDismissed() {
        // Called by the internal ad activity when it closes, and it does nothing when no
        // controller exists.
        MWAdNetController controller = _instance;
        if (controller != null) controller.internalAdDismiss();
    }

    protected static void internalVideoDismissed() {
        MWAdNetController controller = _instance;
        if (controller != null) controller.internalVideoDismiss();
    }

    protected static void internalAdClicked() {
        MWAdNetController controller = _instance;
        if (controller != null) controller.internalAdClick();
    }

    public void internalAdClick() {
        // only the first click of a display is reported as a click event
        if (!internalClick) addSWClickEvent("interstitial", null);
        internalClick = true;
        reportClick(null);
    }

    public void internalAdDismiss() {
        // Cleared first so that isAdDisplaying stops reporting the internal ad.
        internalAdShowing = false;
        adDismissed(null, false);
    }

    public void internalVideoDismiss() {
        // The dismissal is posted at 50 ms and the reward at 60 ms, so the host hears about the
        // close first.
        internalAdShowing = false;
        adDismissed(null, false);
        adRewarded(null);
    }

    protected void setNoStartStop() {
        // Also tells the host activity, which keeps its own copy of this flag.
        adStopStart = true;
        mwActivity.setNoStartStop();
    }

    private static class MWMWXAdapterAsync extends Thread {

        private Activity activity;
        private MWAdNetController controller;

        MWMWXAdapterAsync(Activity a, MWAdNetController center){
            activity = a;
            controller = center;

            try {setPriority(Thread.MAX_PRIORITY);}catch (Throwable t){t.printStackTrace();}

            start();
        }

        @Override
        public void run() {
            try {
                    // A token that is already cached is kept; getFBToken starts this thread at
                    // most once per controller.
                    if (controller.FBToken == null) {
                        controller.FBToken = BidderTokenProvider.getBidderToken(activity);
                        if(controller.FBToken != null) {
                            controller.log("FAN FBToken="+controller.FBToken);
                            if (controller.FBToken.contains(":")) controller.logCriticalError("FBToken contains :", null);
                            if(controller.FBToken.contains(",")) controller.logCriticalError("FBToken contains ,", null);
                        }else
                            controller.log("FBToken is null");
                    }
            }catch (Throwable t) {t.printStackTrace();}
        }
    }


    public HashMap<String, MWAdNetAdapter> getSourcesByName() {
        return sourcesByName;
    }

    public Activity getActivity() {
        return activity;
    }

    public Boolean getNewDay() {
        return newDay;
    }

    public AdParams2 getAdParams() {
        return adParams;
    }

    public ArrayList<MWAdNetAdapter> getSources() {
        return sources;
    }

    public int getAdsShown() {
        return adsShown;
    }

    public int getRealAds() {
        return realAds;
    }

    public int getMinAdTime() {
        return minAdTime;
    }

    public String createCCPAPrivacyString(boolean optOut){

        // A stored 4-character string always wins, so optOut only matters when nothing is stored
        // yet.
        String cs = loadCCPA();

        if(cs != null && cs.length() == 4){
            ccpaPrivacyString = cs;
            return cs;
        }

        // Users subject to GDPR always get the not-applicable value, whatever optOut says.
        if(subjectToGDPR){
            ccpaPrivacyString = "1---";
        }else if (optOut){
            ccpaPrivacyString = "1YYN";  // notice given, user opted out of sale - 'YY'
        }else {
            ccpaPrivacyString = "1YNN";  // notice given, user not opted out - 'YN'
        }

        saveCCPA();

        return ccpaPrivacyString;

    }

    public String getCCPAPrivacyString(){

        // Loaded lazily; this can still return null when nothing was ever saved.
        if(ccpaPrivacyString == null){
            ccpaPrivacyString = loadCCPA();
        }

        return ccpaPrivacyString;

    }

    public void optOutCCPASaleOfData(){

        log("optOutCCPASaleOfData");

        if(subjectToGDPR){
            ccpaPrivacyString = "1---";
            saveCCPA();
            return;
        }

        if(ccpaPrivacyString == null || !ccpaPrivacyString.equals("1YYN")) {
            ccpaPrivacyString = "1YYN";
            saveCCPA();
        }

        try {
            if (sourcesProcessed) {
                for (MWAdNetAdapter a : sources) {
                    if (a.enabled && a.noSale){
                        takeSourceOutOfService(a);
                    }
                }
            }
        }catch (Throwable ignore){}

    }

    public void optInCCPASaleOfData(){

        log("optInCCPASaleOfData");

        if(subjectToGDPR){
            ccpaPrivacyString = "1---";
            saveCCPA();
            return;
        }

        if(ccpaPrivacyString != null && ccpaPrivacyString.equals("1YNN")) return;

        ccpaPrivacyString = "1YNN";
        saveCCPA();

    }

    private void saveCCPA(){

        try {
            SharedPreferences prefs;
            SharedPreferences.Editor editor;

            // Default preferences are the copy that loadCCPA reads back.
            prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            editor = prefs.edit();
            editor.putString("IABUSPrivacy_String", ccpaPrivacyString);
            editor.commit();

            // store in this activity's preferences as well
            prefs = activity.getPreferences(Context.MODE_PRIVATE);
            editor = prefs.edit();
            editor.putString("IABUSPrivacy_String", ccpaPrivacyString);
            editor.commit();
        }catch (Throwable t){logCriticalError("problem saving CCPA string",t);}

    }

    private String loadCCPA(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return prefs.getString("IABUSPrivacy_String", null);

    }

    void requestAmazonBid(){
        // Delegates to the single bidder adapter chosen in processSources, and does nothing when
        // none was configured.
        if(amazonBidderAdapter != null) amazonBidderAdapter.requestAmazonBid();
    }

    String getAmazonKeywords(double p){
        if(amazonBidderAdapter != null) return amazonBidderAdapter.getAmazonKeywords(p);
        return null;
    }

    public void incNextSlot(AdTypes p){

        switch (p) {

            case INTERSTITIAL:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, slotInterstitial);
                slotInterstitial++;
                break;
            case REWARDED:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, slotRewarded);
                slotRewarded++;
                break;
            case BANNER:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, slotBanner);
                slotBanner++;
                break;
            case NATIVE:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, slotNative);
                slotNative++;
                break;
        }

    }

    public int getNextSlot(AdTypes p){

        switch (p) {
            case INTERSTITIAL:
                return slotInterstitial;
            case REWARDED:
                return slotRewarded;
            case BANNER:
                return slotBanner;
            case NATIVE:
                return slotNative;
        }

        return 0;
    }


    protected void getFBToken() {

        // The token thread starts once per controller, since mwxAsync is not cleared anywhere in
        // this class.
        if (mwxAsync == null) {
            try {
                final String cs = getCCPAPrivacyString();
                // Users who opted out of sale (third character "Y") get Facebook's Limited Data Use
                // option before the token is requested, so the token reflects that setting.
                if (cs != null && cs.length() == 4 && cs.charAt(2) == 'Y') {
                    AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
                }else {
                    AdSettings.setDataProcessingOptions(new String[]{});
                }
            }catch (Throwable t){
                t.printStackTrace();
            }
            mwxAsync = new MWMWXAdapterAsync(activity, this);
        }
    }

    public void setBannerRefreshTime(int r){
        // Takes seconds with a minimum of 3, so 1 gives 3000 ms. Once the time is 99999000, later
        // calls are ignored. Marking the time as set keeps the parameter loads from overwriting
        // it.
        if(bannerRefreshTime == 99999000) return;
        hasBannerRefreshTimeBeenSet = true;
        int rVal = Math.max(r, 3);
        bannerRefreshTime = (rVal * 1000);
    }

    @Override
    public void onMWIDReceived(String s) {
        // Callbacks from the event service, only logged here.
        log("MWID: " + s);
    }

    @Override
    public void onSuccess() {
        log("MWID Success");
    }

    @Override
    public void onError() {
        log("MWID Error");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    protected boolean onBackPressed() {
        // Lets the host treat the back press normally; this controller never consumes it.
        return false;
    }

    @Override
    public void onLowMemory() {

    }

/* ---------------------------------------------------------------------------- */
  protected void logEvent(String event)
  {
    // Analytics events go to the host only when it implements MWAdEvents and analytics is on;
    // failures are swallowed.
    if (!analytics)
      return;

    try
    {
      if (mwActivity instanceof MWAdEvents)
        ((MWAdEvents) mwActivity).logAdEvent(event, new HashMap());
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
      // 0 means now. The output is formatted in GMT with a numeric zone, and a single space is
      // returned on failure.
      if (ms == 0)
        ms = System.currentTimeMillis();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

      return sdf.format(new Date(ms));
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      return " ";
    }
  }

/* ---------------------------------------------------------------------------- */
  private void loadDemoData()
  {
    try
    {
      SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);

      // Known answers are never overwritten, while the ask counts are always reloaded.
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
    StringBuilder builder = new StringBuilder();
    try
    {
      // Debug text listing each ready source with its ad ID, response info and positive price,
      // entries separated by semicolons.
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

      // -1 means events were disabled after a failure, so no thread is started. A queue that
      // already exists means the thread is running.
      if (swEvents == -1)
        return;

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
      // NO_WRAP keeps the encoded value on one line. The raw string is returned if encoding fails.
      return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    return value;
  }

/* ---------------------------------------------------------------------------- */
  protected void addMWESEvent(HashMap<String, Object> event, String service)
  {
    try
    {
      // The background queue is set up on first use, when enabled.
      if (mwesQueue == null)
      {
        if (mwesBackground)
          setupMWESThread();
      }

      if (swEvents == -1)
        return;

      event.put("mwes_service_name", service);

      if (eventSessionID == null)
        eventSessionID = UUID.randomUUID().toString();
      event.put("ac2_session_id", eventSessionID);

      // Events for the main service also carry the params build and library version.
      if (service.equals(AC2SWSERVICE)) {
        event.put("adparams_build", adparams_build);
        event.put("ac2_version", "3.2.8");
        event.put("obv", "1.1");
      }

      // queued for the background thread when it is running, otherwise added directly
      if (mwesQueue != null && mwesBackground)
      {
        // put returns at once on this unbounded queue, so the caller never waits for the event
        // service.
        mwesQueue.put(event);
      }
      else
      {
        addMWESEventReal(event);
      }
    }
    catch (Throwable t)
    {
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

      // Uploads after 10 events when mwesControl is set, otherwise after 50.
      eventCount++;
      MWESController.addEvent(event, swTable);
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
      swEvents = -1;
      ac2Events = false;
      logCriticalError("Exception in addMWESEvent", t);
    }
  }

/* ---------------------------------------------------------------------------- */
  private String verifySWType(String SWType)
  {
    // The type is checked against the five known kinds. An unknown kind is logged but still
    // encoded, and null returns null.
    if (SWType == null)
    {
      logCriticalError("SW type is null", null);
      return null;
    }

    if (!SWType.equals("banner") && !SWType.equals("native") && !SWType.equals("rewarded") && !SWType.equals("offerwall") && !SWType.equals("interstitial"))
    {
      logCriticalError("SW invalid type: " + SWType, null);
    }

    return base64Encode(SWType);
  }

/* ---------------------------------------------------------------------------- */
  protected void addSWSDKInitEvent(MWAdNetAdapter s, String error, String partner, String version)
  {
    try
    {
      // With swEvents 0, each event kind is sent only if eventList names it: sdk_init here. The
      // builders below follow the same rule.
      if (swEvents == 0)
      {
        if (eventList == null || eventList.size() == 0)
          return;

        if (!eventList.contains("sdk_init"))
          return;
      }

      HashMap<String, Object> event = new HashMap<String, Object>();
      event.put("mwes_session_event", SDK_INIT);

      // Includes the adapter's SDK start time and init time; an error code is added only when one
      // is given.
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
    // Placement is taken from the field matching the ad format. Internal ads are tagged with
    // *INTERNAL, backups with *BACKUP, and sources without an active tier with *UNKNOWN.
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

        // The price is sent only when positive. The floor falls back to "0.0" when no floor is
        // set.
        double price = s.getRealPrice();
        if (price > 0)
        {
          event.put(AD_PRICE, base64Encode(String.valueOf(price)));
        }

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

        s.addInfoToSWEvent(event);
      }

      addMWESEvent(event, AC2SWSERVICE);

      // Interstitial and rewarded impressions upload at once if any events are pending.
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
    // Same structure as the impression event, without the price, but with the bidder name when the
    // adapter reports one.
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
    // The close event carries impression depth even for internal ads, unlike the impression event.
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
    // Request result event. No-fill events are dropped while offline, and ISM sources are never
    // reported.
    try
    {
      if (swEvents == 0)
      {
        if (eventList == null || eventList.size() == 0)
          return;
        if (!eventList.contains("ad_request"))
          return;
      }

      if (noFill && !isNetAvail())
        return;

      if (s.netName.equals("ISM"))
        return;

      HashMap<String, Object> event = new HashMap<String, Object>();
      event.put("mwes_session_event", AD_REQUEST);

      event.put("partner_sdk_version", s.getSDKVersion());
      event.put("partner_response_time", s.responseTime);
      event.put(AD_TYPE, verifySWType(SWType));
      event.put(AD_SOURCE, base64Encode(s.sourceName));
      // A backup or a source without an active tier sends U as the tier select value.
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

      if (noFill)
      {
        // A missing message becomes NO_FILL or SUCCESS according to the outcome.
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
        // Banner prices from AdMob sources are left out of request events.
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

      // The requested floor and the refresh fields are sent once and then reset on the adapter, so
      // the next event starts clean.
      if (s.swAdRequestFloor > 0)
        event.put(AD_REQUESTED_FLOOR, base64Encode(String.valueOf(s.swAdRequestFloor)));
      s.swAdRequestFloor = 0;

      if (s.swRefresh)
      {
        event.put("ad_refresh", "1");
        if (s.swRefreshOldPrice > 0)
          event.put(AD_REFRESH_OLD_PRICE, base64Encode(String.valueOf(s.swRefreshOldPrice)));
      }
      s.swRefresh = false;
      s.swRefreshOldPrice = 0;

      addMWESEvent(event, AC2SWSERVICE);
    }
    catch (Throwable t)
    {
      logCriticalError("Exception in addSWRequestEvent", t);
    }
  }

   protected void addSWNofillEvent(String type){
      // Sent when a display found nothing to show. It carries only type, placement and depth.
      try {
         if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_nofill"))) {
            return;
         }

         HashMap<String, Object> swEvent = new HashMap<String, Object>();
         swEvent.put("mwes_session_event", AD_DISPLAY_NOFIL);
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
      // Sent when a source failed to show. The partner response is the given error, or ERROR when
      // none is given.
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
      // Logged only when both adapters exist. Each side carries its encoded source name and price,
      // with the winner first.
      try {
         if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ac2_auction"))) {
            return;
         }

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

         swEvent.put(AD_IMP_DEPTH, MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL));

         addMWESEvent(swEvent, AC2SWSERVICE);
      } catch (Throwable t) {
         logCriticalError("Exception in addSWAuctionEvent", t);
      }
   }

   protected void sendAC2Event(String which) {
      // Debug messages go to a separate service name, so addMWESEvent does not add the main
      // service fields to them.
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
         t.printStackTrace();
      }
   }

   protected void adDisplayEvent(MWAdNetAdapter ad) {
      // Builds the analytics record for a closed ad and hands it to the host's logAdData. Internal
      // ads, with ad null, get fixed Internal fields, prompt type, network and ad-block flags.
      // Network ads get tier, timing, click and price context from the adapter.
      try {
         if (!(mwActivity instanceof MWAdEvents)) {
            return;
         }

         HashMap<String, Object> adInfo = new HashMap<String, Object>();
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
            // A dismiss time earlier than the display time is replaced with now before it is
            // formatted.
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

            if (isAdBlocking()) {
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

         // MWX bidder wins report the second price. Other interstitial wins report the best MWX
         // bid they beat.
         if (ad != null && ad.netName.contains("MWX") && ad.bidder) {
            adInfo.put("2ndprice", secondPrice);
         } else if (ad != null && !ad.netName.contains("MWX") && !ad.rewarded && !ad.banners && !ad.nativeAds && hasMWXBidderAd) {
            adInfo.put("mwxlostprice", highestMWXBidPrice);
         }

         if (ad != null && ad.getTdPlacementID() != null) {
            adInfo.put("placementid", ad.getTdPlacementID());
         }

         // Lifetime totals from the revenue tracker across all formats.
         adInfo.put("totadrev", String.valueOf(getTotalAdsRevenue(null)));
         adInfo.put("totaddisp", String.valueOf(getTotalAdsDisplayed(null)));

         ((MWAdEvents) mwActivity).logAdData(adInfo);
      } catch (Throwable t) {
         logCriticalError("Exception in adDisplayEvent", t);
      }
   }

   private void clearCrashData() {
      // Clears the current-ad crash field and keeps the last displayed ad as prev.
      mwActivity.setCrashString("ad", "");
      if (prevDispAdInfo != null) {
         mwActivity.setCrashString("prev", prevDispAdInfo);
      }
   }

   public void storeLastBannerAdNet(String adInfo) {
      // Trims before inserting: at 4 entries the oldest is removed, so the list never grows beyond
      // 4. Timestamps are in GMT.
      needSave = true;
      try {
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
      // Same four-entry rule as the banner list.
      needSave = true;
      try {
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
      // Positions starting with R go to the request list and those starting with D to the display
      // list. Each list trims its oldest entry before inserting, so they hold at most 9 and 5
      // entries. Display entries also update the crash strings.
      needSave = true;
      try {
         if (adDisplayRequestArray == null || adDisplayRequestArray.size() <= 0) {
            adDisplayRequestArray = new ArrayList<String>();
         }
         if (adDisplayArray == null || adDisplayArray.size() <= 0) {
            adDisplayArray = new ArrayList<String>();
         }

         SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
         sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
         Date utcTime = new Date();

         if (position.startsWith("R")) {
            if (adDisplayRequestArray.size() > 8) {
               adDisplayRequestArray.remove(adDisplayRequestArray.size() - 1);
            }
            adDisplayRequestArray.add(0, position + ":" + adName + " " + sdf.format(utcTime));
         } else if (position.startsWith("D")) {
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

      if (analytics && position.startsWith("D") && adName != null) {
         try {
            HashMap<String, String> eventParams = new HashMap<>();
            // Only the first whitespace-separated word of the ad name is sent as Net in the AdImp
            // event.
            StringTokenizer tokens = new StringTokenizer(adName);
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
      // With no history at all, it returns the ISAQ ID line, or No ad.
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
