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

public class MWAdNetController implements ParamListener,
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks, MWCallback {

    static public boolean logging;
    String appName;
    String appURL;
    protected MWActivity mwActivity;
    public StringBuffer configError;
    public StringBuffer criticalError;
    public boolean ready;
    public int rapidAdDelay;
    public String currentInternalURL;
    public String currentInternalKochavaURL;
    public int adsShown;
    public String backupInternalURL;
    public String deviceAdvertisingID;
    public static boolean AndroidGo;
    public static AdParams2 adParams;
    protected static boolean tablet;
    protected static boolean dtInitialized;
    protected static boolean AmazonInitialised;
    protected static MWAdNetController _instance;
    protected String FBToken;
    protected static String isaqID;
    protected int adDelayTime;
    protected String version;
    protected Activity activity;
    protected AdTestListener2 testListener;
    protected boolean gotParams;
    protected AudioManager audio;
    protected Random rand;
    protected long lastAdTime;
    protected long lastAdTimeReward;
    private int minAdTimeReward;
    protected boolean noSupportAlert;
    protected boolean admobBackgroundInit;
    protected boolean admobInitialized;
    protected boolean consentObtained;
    protected long consentDate;
    protected boolean subjectToGDPR;
    protected boolean testMode;
    protected boolean verifyMode;
    protected String addConsentString;
    protected String tcfString;
    protected String carrierName;
    protected boolean AppLovinActive;
    protected boolean MAXActive;
    protected boolean admobIntBlocked;
    protected boolean admobRwdBlocked;
    protected boolean unityBidding;
    protected boolean googleBidding;
    protected boolean rvBidding;
    protected boolean vungleBidding;
    protected boolean supportV4;
    protected boolean supportV7;
    protected boolean supportV7Recycler;
    protected boolean sounds;
    private boolean hasMWXBidderAd;
    protected boolean ismSegment;
    protected boolean analytics;
    protected boolean internalAdShowing;
    protected boolean internalVideoShowing;
    protected boolean admobHybrid;
    protected boolean adWasDisplayed;
    protected boolean admobStarted;
    protected boolean unity;
    protected String unityVersion;
    protected int unityDisplayTimeout;
    protected int bannerRefreshTime;
    protected int bmBidderDelay;
    protected int bmMargin;
    private boolean adNetInit;
    protected boolean haveISM;
    protected HashMap<String, String> disabledNets;
    protected int deadmanTime;
    protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
    protected ArrayList<MWAdNetTier> tiers;
    protected MWAdNetTier offerwallTier;
    protected MWAdNetTier rewardedTier;
    protected MWAdNetTier bannerTier;
    protected MWAdNetTier nativeTier;
    protected MWAdNetBidderTier bidderTier;
    protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
    protected List<String> rewardedTiersThatHaveCalledActivate;
    protected MWAdNetAdapter backupSource;
    protected ArrayList<MWAdNetAdapter> backups;
    protected int backupIdx;
    protected MWAmazonBidderAdapter amazonBidderAdapter;
    protected boolean limitAdTracking;
    protected boolean limitAdTrackingSet;
    protected String placement;
    protected String placementBanner;
    protected String placementNative;
    protected String mwAgeRange;
    protected String mwGender;
    private static String AC2SWSERVICE = "ac2_events";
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
    private static int activateLimit = 3500;
    public static final String ccpaKey = "us_privacy";
    public static final String ccpaLocalKey = "IABUSPrivacy_String";
    public static final String ccpaNotSet = "1---";
    public static final String ccpaOptIn = "1YNN";
    public static final String ccpaOptOut = "1YYN";
    private static int slotBanner;
    private static int slotInterstitial;
    private static int slotNative;
    private static int slotRewarded;
    private static final String RapidAdInfoFile = "MWRapidAdInfo";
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
    protected boolean alwaysFinishActivitiesOptionEnabled;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    private ArrayList<MWAdNetAdapter> sources;
    protected Handler handler;

    private String ccpaPrivacyString = null;
    private boolean _canActivateReward = false;
    private boolean _startRequestProcess = false;
    private boolean firstInterstitialLoaded = false;

    private Runnable TrackingEnabledTask = new Runnable() {
        @Override
        public void run() {
            try {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                // Set in both branches so DelayParamsTask stops waiting even when the
                // advertising-ID lookup throws; after a failure limitAdTracking keeps its earlier
                // value.
                limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled();
                limitAdTrackingSet = true;
            } catch (Throwable e) {
                limitAdTrackingSet = true;
                e.printStackTrace();
            }
        }
    };

    private Runnable ParamTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Clearing any other pending copy of this task means the constructor's 100 ms or
                // 5000 ms post and any later post run paramsChanged only once.
                handler.removeCallbacks(MWAdNetController.this.ParamTask);
            } catch (Throwable e) {
            }
            paramsChanged();
        }
    };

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

    private Runnable ActivateOnUITask = new Runnable() {
        @Override
        public void run() {
            try {
                // Drops duplicate posts so the UI activation runs once, then hops to the UI thread
                // because activateSources runs from ActivateTask, which must not run on the
                // handler's thread directly.
                handler.removeCallbacks(MWAdNetController.this.ActivateOnUITask);
            } catch (Throwable e) {
            }
            // ActivateTask is queued, not run here, so it executes on the UI thread even when this
            // runnable fires elsewhere.
            activity.runOnUiThread(ActivateTask);
        }
    };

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

    private Runnable StartRewardTierTask = new Runnable() {
        @Override
        public void run() {
            // The rewarded tier is looked up again at run time, not captured at post time, so a
            // tier swapped in after posting is the one started.
            rewardedTier = retrieveRewardedTier(null);
            try {
                handler.removeCallbacks(MWAdNetController.this.StartRewardTierTask);
            } catch (Throwable e) {
            }
            // A tier is marked activated only when rewards may be activated and startRequests
            // reports success; a failed start leaves the flag clear so a later run can try again.
            if (rewardedTier != null && _canActivateReward
                    && rewardedTier.startRequests()) {
                rewardedTier.activated = true;
            }
        }
    };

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

    private Runnable DelayParamsTask = new Runnable() {
        @Override
        public void run() {
            // Wait up to about one second for the limit ad tracking check
            int i = 0;
            try {
                // Polls every 50 ms and gives up after 21 checks, about 1.05 seconds, so a hung
                // advertising-ID lookup cannot stall finishParamsChanged forever.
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
            // finishParamsChanged always runs, whether the tracking flag arrived, the wait ran
            // out, or the sleep was interrupted.
            finishParamsChanged();
        }
    };

    private Runnable MWESTask = new Runnable() {
        @Override
        public void run() {
            try {
                log("MWESTask");
                // Consumes events forever on its own thread; take() blocks while the queue is
                // empty, so this loop only ends through an exception.
                while (true) {
                    HashMap<String, Object> map = mwesQueue.take();
                    addMWESEventReal(map);
                }
            } catch (Throwable e) {
                // Once the consumer dies nothing drains the queue, so event sending is switched
                // off here rather than left to pile up.
                swEvents = -1;
                ac2Events = false;
                logCriticalError("Exception in MWESTask", e);
            }
        }
    };

    private Runnable DisplayTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.DisplayTask);
            } catch (Throwable e) {
            }
            // Only a successful display stamps lastAdTime, which the minimum gap between ads is
            // measured from; a failed display is reported as an immediate dismissal so the caller
            // is not left waiting.
            if (privateDisplayAd(true)) {
                // uptimeMillis does not move while the device sleeps, so the gap between ads
                // counts only awake time.
                lastAdTime = SystemClock.uptimeMillis();
                adWasDisplayed = true;
                mwActivity.adWasDisplayed();
            } else {
                adWasDisplayed = false;
                adDismissed(null, true);
            }
        }
    };

    private Runnable NotifyDismissedTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The host callback always runs on the UI thread, whichever thread posted this
                // task.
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

    private Runnable NotifyRewardGoodTask = new Runnable() {
        @Override
        public void run() {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 0 reports a completed reward; NotifyRewardBadTask passes 1 for a
                            // failed one.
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
    public Activity currentActivity;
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

    private Runnable ISMErrorTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.ISMErrorTask);
            } catch (Throwable e) {
            }
            // saveISMAdapter is read when this task runs, so the error goes to whichever adapter
            // was saved last, and to nothing when none is saved.
            if (saveISMAdapter != null) {
                if (saveISMAdapter.activeTier != null) {
                    saveISMAdapter.activeTier.requestError(saveISMAdapter);
                } else {
                    log("activeTier is null adapter: " + saveISMAdapter.sourceName);
                }
            }
        }
    };

    private Runnable FirstInterstitialTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(MWAdNetController.this.FirstInterstitialTask);
            } catch (Throwable e) {
            }
            // A failing host callback is swallowed so the first-interstitial notice can never
            // break ad loading.
            try {
                mwActivity.firstInterstitialLoaded();
            } catch (Throwable e) {
            }
        }
    };
    private ArrayList<MWAdNetAdapter> activateRemoveSources;
    private int activateSourcesPosition;
    private boolean activityActive;
    private boolean adWasDismissed;
    private long reinitializePeriod;
    private boolean volumeSilenced;
    private boolean musicPaused;
    private boolean localMusic;
    private int prevVolume;
    private boolean newDay;
    private boolean forceSilence;
    private boolean adStopStart;
    private int realAds;
    private boolean displayAdCalled;
    private int internalAdNbr;
    private int currentInternalImageID;
    private int displayInternalCalled;
    private boolean internalClick;
    private int internalRewardedAds;
    protected boolean internalVideoShown;
    private int internalVideoNbr;
    private long startTime;
    private long stopTime;
    private ArrayList<String> internalCreativeTabletLandscape;
    private ArrayList<String> internalCreativeLandscape;
    private ArrayList<String> internalCreativeTablet;
    private ArrayList<String> internalCreative;
    private ArrayList<String> internalVideoCreative;
    private ArrayList<String> internalVideoImpressionURL;
    private ArrayList<String> internalVideoClickURL;
    private ArrayList<String> internalVideoKochavaURL;
    private ArrayList<String> newInternalImpressionURL;
    private ArrayList<String> newInternalClickURL;
    private ArrayList<String> newInternalAltClickURL;
    private ArrayList<String> newInternalKochavaURL;
    private long internalDisplayTime;
    private boolean adBlock;
    private boolean adBlockCalled;
    private boolean newStyleInternalAd;
    private int swEvents;
    private List<String> eventList;
    private int eventCount;
    private boolean ac2Events;
    private String swTable;
    private String eventSessionID;
    private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
    private MWMWXAdapterAsync mwxAsync;
    private boolean mwesBackground;
    private boolean mwesControl;
    private boolean MWX2;
    private String adparams_build;
    private boolean alertOnErrors;
    private double highestPrice;
    private double secondPrice;
    private double highestMWXBidPrice;
    private boolean hasBannerRefreshTimeBeenSet;
    private ArrayList<String> adDisplayRequestArray;
    private ArrayList<String> adDisplayArray;
    private ArrayList<String> lastBannerAdNet;
    private ArrayList<String> lastNativeAdNet;
    private String lastDisplayNet;
    private String prevDispAdInfo;
    private MWAdNetAdapter saveISMAdapter;
    private int minAdTime;
    private int internalAds;
    private String paramsName;
    private boolean sourcesProcessed;
    private boolean allowDemoAds;
    private int allowedDemoAsks;
    private int demoAd;
    private int ageAskCount;
    private int genderAskCount;
    private boolean aqInit;
    private String isaq;
    private boolean needSave;
    private boolean onStartSeen;
    private boolean rapidAdInProgress;
    private boolean rapidAdInit;
    private boolean retriedTiers;
    private HashMap<String, String> soundOffDSPs;
    private Object audioListener;

    public MWAdNetController(final MWActivity a_mwact,
                             final String a_jsonurl, AdTestListener2 a_listener,
                             boolean a_consent, boolean a_subjectToGDPR) {
        // The newest controller replaces the static instance; an older one stays reachable only
        // through references held elsewhere.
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

        // Passing a test listener turns on test mode, and test mode always turns on logging.
        if (testListener != null) {
            testMode = true;
        }

        if (testMode) {
            logging = true;
        }

        checkLimitAdTracking();

        verifyMode = false;
        allowDemoAds = false;
        paramsName = a_jsonurl;
        mwActivity = a_mwact;
        activity = mwActivity.getActivity();
        activityActive = true;
        currentActivity = activity;

        // An invalid activity is only logged as a critical error; construction carries on with the
        // same reference.
        if (activity == null || !(activity instanceof Activity)) {
            logCriticalError(
                    "getActivity returned an invalid Activity object", null);
        }

        if (consentObtained) {
            initConsentDate();
        }

        minAdTime = 15000;
        internalAds = 1;

        tablet = isTablet();

        handler = new Handler();

        slotInterstitial = 1;
        slotRewarded = 1;
        slotBanner = 1;
        slotNative = 1;
        MWAdNetAdapter.amazonConfigured = false;
        alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();

        // Rapid ads are only set up while the crash flag is clear
        if (getCrashFlag() == 0) {
            setCrashFlag(1);
            initRapidAds();
        }

        AdParams2.userAgent = "3.2.8";
        // AdParams2 is static and shared across controllers. One still alive cannot be restarted,
        // so it is replaced; a finished one is reused with a fresh handler on this thread and
        // started again; any failure falls back to a new object.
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

        // Params that are already loaded are handled after 100 ms; otherwise the controller waits
        // 5 seconds, and the listener registered above can still trigger params handling sooner.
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

        // The timer starts here, after params setup, so it can begin slightly later than
        // startTime.
        MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
        MWXContextualParamsUtil.setIsUnity(unity);
        MWXSettings.countryISOCode = adParams.getCountry();

        loadLastAdNets();
        loadDemoData();
        setupLifecycleCallbacks();
        initNewStyleInternalAds();
        initInternalVideoAds();

        // Both privacy values are read once at construction; later changes to stored consent are
        // not picked up here.
        createCCPAPrivacyString(false);
        getTCFString();
    }

    /**
     * The verify-mode constructor: test mode always on, static app IDs cleared, and ActivateTask
     * never activates sources, so only params loading and the ready flag run.
     */
    public MWAdNetController(final MWActivity a_mwact,
                             final String a_jsonurl, Boolean a_tabletMode,
                             AdParams2 a_adParams) {
        _instance = this;
        startTime = System.currentTimeMillis();
        alertOnErrors = false;
        testMode = true;
        checkLimitAdTracking();
        adparams_build = "0";
        verifyMode = true;
        clearForVerify();

        supportV4 = true;
        supportV7 = true;
        supportV7Recycler = true;

        // Unboxing a null Boolean throws, so callers must pass a value for tablet mode.
        tablet = a_tabletMode;
        mwActivity = a_mwact;
        activity = mwActivity.getActivity();
        activityActive = true;
        handler = new Handler();
        MWAdNetAdapter.amazonConfigured = false;
        // A supplied AdParams2 is used as is, without the alive or restart checks the normal
        // constructor makes.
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
        return adParams.totalDiskSpaceMB;
    }

    long getAvailableDiskSpace() {
        return adParams.availableDiskSpaceMB;
    }

    private void getTCFString() {
        try {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(activity.getApplicationContext());
            String tcString = sharedPreferences.getString("IABTCF_TCString", "");
            // A stored string of one character or less is ignored and the field keeps its old
            // value; MWX settings are only updated for users under GDPR.
            if (tcString != null && tcString.length() > 1) {
                tcfString = tcString;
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
        // Verify mode clears these static IDs so values left by an earlier controller in the same
        // process are not reused.
        MWIronSourceAdapter.isAppID = null;
        MWVungleAdapter.vungleAppID = null;
        MWUnityAdapter.unityAppID = null;
        MWAmazonAdapter.amAppID = null;
    }
}
