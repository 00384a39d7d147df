package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
    public static AdParams2 adParams;
    private static int slotBanner;
    private static int slotInterstitial;
    private static int slotNative;
    private static int slotRewarded;

    protected Activity activity;
    protected Handler handler;
    public boolean ready;
    protected boolean testMode;
    protected boolean analytics;
    protected boolean limitAdTracking;
    protected boolean limitAdTrackingSet;
    private boolean adNetInit;
    private boolean mwesControl;
    private boolean needSave;
    public int adsShown;
    public int rapidAdDelay;
    private int realAds;
    private int displayInternalCalled;
    private int eventCount;
    private String eventSessionID;
    private long startTime;
    private long reinitializePeriod;
    public StringBuffer configError;
    public StringBuffer criticalError;
    protected MWAmazonBidderAdapter amazonBidderAdapter;
    private ArrayList<String> adDisplayRequestArray;
    private ArrayList<String> adDisplayArray;
    private ArrayList<String> lastBannerAdNet;
    private ArrayList<String> lastNativeAdNet;

    // Ad Sources
    private static int activateLimit = 3500; // ms
    private String paramsName;
    protected boolean gotParams;
    protected HashMap<String, String> disabledNets;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    private ArrayList<MWAdNetAdapter> sources;
    private ArrayList<MWAdNetAdapter> activateRemoveSources;
    protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
    private int activateSourcesPosition;
    private boolean sourcesProcessed;

    protected boolean unity;

    private boolean _startRequestProcess = false;

    public void activateSources() {
        long start = System.currentTimeMillis();
        MWAdNetController.this.log("activateSources");

        // no sources set up yet
        if (sources == null) {
            ready = true;
            return;
        }

        MWAdNetAdapter source;
        // Resumes from activateSourcesPosition so a pass that ran past activateLimit (3500 ms)
        // continues where it stopped when ActivateOnUITask reposts, rather than restarting every
        // source.
        for (int x = activateSourcesPosition; x < sources.size(); x++) {
            source = null;
            try {
                source = sources.get(x);
            } catch (Throwable ignored) {}

            // A source that fails the start check is skipped but still advances the position, so
            // it is never retried within this pass.
            if (shouldStartSource(source)) {
                boolean started = false;
                try {
                    // An already started source only advances the position
                    if (source.enabled) {
                        activateSourcesPosition++;

                        // Each source counts toward the time budget even when already enabled;
                        // past 3500 ms the rest of the list is deferred 25 ms so the UI thread is
                        // not held.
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
                    logCriticalError("startNet exception", ex);
                }

                // Sources whose startNet returned false or threw are collected and only taken out
                // of service after the loop, so the sources list is not changed while it is being
                // walked.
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
            activateSourcesPosition++;

            if (System.currentTimeMillis() - start >= activateLimit) {
                MWAdNetController.this.log("activateSources delay");
                handler.postDelayed(ActivateOnUITask, 25L);
                return;
            }
        }

        // Removal is deferred to the final pass; a pass that returns early for the time budget
        // keeps activateRemoveSources so the entries gathered so far survive into the next pass.
        if (activateRemoveSources != null) {
            for (MWAdNetAdapter sourceRemove : activateRemoveSources) {
                takeSourceOutOfService(sourceRemove);
            }
        }

        // start requests on a 25 ms tick
        if (!testMode) {
            _startRequestProcess = true;
            if (bidderTier != null) {
                handler.postDelayed(StartBidderTierTask, 20L);
            }
            handler.postDelayed(RequestBackupTask, 25L);
            handler.postDelayed(StartTierTask, 25L);
            if (rewardedTier != null) {
                handler.postDelayed(StartRewardTierTask, 1000L);
            }

            if (rewardedTiersThatHaveCalledActivate != null) {
                // Iterates over a copy because activateReward may change
                // rewardedTiersThatHaveCalledActivate.
                ArrayList<String> stringList = new ArrayList<String>(rewardedTiersThatHaveCalledActivate);
                for (String tierName : stringList) {
                    activateReward(tierName);
                }
            }
            if (offerwallTier != null) {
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
                        // "99" stands in for the country when params have none, so the event
                        // always carries a Country key.
                        map.put("Country", "99");
                    }

                    map.put("OS", Build.VERSION.RELEASE);
                    map.put("Device", Build.MODEL);
                    logEvent("AdLimit", map);
                }
            } catch (Throwable ignored) {}
        }

        // Reset only after a full pass so the next activation, such as after a params change,
        // starts from the first source.
        activateSourcesPosition = 0;
        activateRemoveSources = null;
        MWAdNetController.this.log("activateSources finished");
    }
    
    /**
     * Posted through the handler but run on the UI thread; removing pending copies first means
     * several posts collapse into one activation.
     */
    private Runnable ActivateOnUITask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(ActivateOnUITask);
            } catch (Throwable ignored) {}
            
            activity.runOnUiThread(ActivateTask);
        }
    };
    
    // set once the tier start has been retried
    private boolean retriedTiers;
    protected ArrayList<MWAdNetTier> tiers;
    protected MWAdNetTier bannerTier;
    protected MWAdNetTier nativeTier;
    protected MWAdNetBidderTier bidderTier;
    protected MWAdNetTier offerwallTier;
    protected MWAdNetTier rewardedTier;
    protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
    protected List<String> rewardedTiersThatHaveCalledActivate;
    protected ArrayList<MWAdNetAdapter> backups;
    protected MWAdNetAdapter backupSource;
    protected int backupIdx;
    private Runnable RequestBackupTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(RequestBackupTask);
            } catch (Throwable ignored) {}
            
            requestBackup();
        }
    };
    
    /**
     * Keeps at most one backup ad loading: it returns while the current backup is enabled and
     * either ready or still requesting, otherwise it picks backups[backupIdx], wrapping the index
     * to 0 once it runs past the end.
     */
    private void requestBackup() {
        if (testMode) return;

        MWAdNetController.this.log("requestBackup");

        if (backupSource != null && backupSource.enabled && (backupSource.isAdReady() || backupSource.requestInProgress)) {
            return;
        }
        if (ready && backups != null && backups.size() > 0) {
            if (backupIdx >= backups.size()) {
                backupIdx = 0;
            }
            backupSource = (MWAdNetAdapter)backups.get(backupIdx);
        }

        if (backupSource != null && backupSource.enabled && !backupSource.isAdReady() && !backupSource.requestInProgress) {
            backupSource.preRequest(null);
        }
    }
    
    private Runnable StartTierTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(StartTierTask);
            } catch (Throwable ignored) {}
            
            startTierProcessing();
        }
    };

    /**
     * Starts only the first tier whose startRequests succeeds; later tiers are reached through
     * tierFinished. If none start, it retries once after 5000 ms, and retriedTiers keeps it from
     * looping.
     */
    private boolean startTierProcessing() {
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

    /**
     * The bidder, rewarded, banner and native tiers are excluded from this chain. For any other
     * tier it moves to the next index, wrapping to tier 0, and tries at most tiers.size() tiers.
     * For example, with 3 tiers, finishing index 2 tries 0, then 1, then 2.
     */
    protected void tierFinished(MWAdNetTier from) {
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
                    // Only rewarded tiers are flagged activated here; startTierProcessing flags
                    // whichever tier it starts.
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

    /**
     * Disables the source, records it, and detaches it from every tier and from the backup
     * rotation. Any exception is logged as critical and is not thrown on.
     */
    protected void takeSourceOutOfService(MWAdNetAdapter source) {
        try {
            MWAdNetController.this.log("takeSourceOutOfService: " + source.sourceName);
            source.enabled = false;
            if (sourcesOutOfService == null) sourcesOutOfService = new ArrayList<MWAdNetAdapter>();
            sourcesOutOfService.add(source);

            if (source.tiers != null) {
                // The count is captured beforehand because removeAdapter is expected to shrink
                // source.tiers. The size check stops the loop early if it shrinks faster than
                // that.
                int count = source.tiers.size();
                for (int x = 0; x < count; x++) {
                    if (source.tiers.size() > 0) {
                        // removeAdapter shrinks the list, so always take the first entry
                        MWAdNetTier t = (MWAdNetTier)source.tiers.get(0);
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
        
    /**
     * Re-reads params, then schedules a fresh activation from position 0 so sources are
     * reactivated under the new params.
     */
    private void finishParamsChanged() {
        log("finishParamsChanged");

        initNewDay();
        processParams();
        
        activateRemoveSources = null;
        activateSourcesPosition = 0;

        handler.postDelayed(ActivateOnUITask, 25);

        adNetInit = true;
    }
    
    private Runnable ParamTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(ParamTask);
            } catch (Throwable ignored) {}
            
            paramsChanged();
        }
    };
    
    @Override
    public void paramsChanged() {
        // Handles the first params notification only; reinitialize clears gotParams so the next
        // one is processed again.
        if (gotParams) return;
        
        // The crash flag is cleared once params arrive.
        setCrashFlag(0);
        gotParams = true;

        // When limit-ad-tracking is not yet known it is resolved on a background thread through
        // DelayParamsTask. If the thread cannot be started, processing continues at once.
        if (!limitAdTrackingSet) {
            try {
                new Thread(DelayParamsTask).start();
            } catch (Exception ex) {
                ex.printStackTrace();
                finishParamsChanged();
            }
        } else {
            finishParamsChanged();
        }
    }

    /**
     * The lookups below need sourcesByName to be set; reinitialize sets it to null until params
     * are processed again.
     */
    public String getAdResponseInfoFromSource(String netName) {
        MWAdNetAdapter source;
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
        // A fixed "Unavailable" is returned for an unknown net name rather than null.
        return "Unavailable";
    }
    
    public String getExtInfoFromSource(String netName) {
        MWAdNetAdapter source;
        source = sourcesByName.get(netName);
        if (source != null) {
            try {
                if (source.adapterParams != null) {
                    // Pretty-printed with an indent of 2; a failure while serialising falls
                    // through to "(None)".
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
    private boolean onStartSeen;
    private long stopTime;

    /**
     * Saves the last ad nets only when something changed since the last save.
     */
    protected void adcDestroy(Activity activity) {
        if (needSave) saveLastAdNets();
    }

    /**
     * stopTime is recorded even during an adStopStart cycle, because shouldReinitialize measures
     * time in the background from it.
     */
    protected void adcPause() {
        this.stopTime = System.currentTimeMillis();

        if (adStopStart) {
            return;
        }
        log("onPause");

        if (sources == null) return;

        // Sources whose onPause throws are collected and taken out of service after the loop, so
        // one bad adapter does not stop the others from pausing.
        ArrayList<MWAdNetAdapter> bad = null;
        int x;
        MWAdNetAdapter source;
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

    /**
     * A pending adStopStart cycle is consumed here and both of its flags are reset, skipping the
     * normal resume work.
     */
    protected void adcResume() {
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

    /**
     * Reinitializes only if the app has been stopped and a nonzero period is set, and the time
     * since stop exceeds that period. For example, with a period of 600000 and a stop 700000 ms
     * ago, it returns true.
     */
    private boolean shouldReinitialize() {
        if (this.stopTime == 0) {
            return false;
        }
        if (reinitializePeriod == 0) {
            return false;
        }
        long diff = System.currentTimeMillis() - this.stopTime;
        return diff > reinitializePeriod;
    }

    /**
     * Drops all source and tier state and zeroes counters and slots, then builds fresh AdParams2.
     * Existing listeners and the listener timeout carry over so subscribers keep receiving
     * changes.
     */
    private void reinitialize() {
        try {
            // With null, every pending callback and message on the handler is removed, including
            // activation and tier tasks queued from the old state.
            handler.removeCallbacks(null);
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
        MWXSettings.startSessionSent = false;

        // The banner is cleared before bannerTier is dropped, since no reference to it remains
        // afterward.
        try {
            if (bannerTier != null) {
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
        initRapidAds();

        AdParams2 oldParams = adParams;
        adParams = new AdParams2(activity, paramsName);
        if (oldParams != null) {
            adParams.setListeners(oldParams.getListeners());
            if (oldParams.listenerTimeoutValue > 0) {
                adParams.setListenerTimeout(oldParams.listenerTimeoutValue);
            }
        } else {
            // On the first build, only this controller is registered as a listener.
            adParams.addListener((ParamListener) this);
        }

        // If params are already available, processing begins after 100 ms; otherwise a 5000 ms
        // fallback is scheduled.
        if (adParams.ready) {
            handler.postDelayed(ParamTask, 100);
        } else {
            handler.postDelayed(ParamTask, 5000);
        }

        // Each reinitialize starts a new event session id, and the impression depth for every ad
        // type is reset to 0.
        eventSessionID = UUID.randomUUID().toString();

        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
    }

    /**
     * During an adStopStart cycle this only notes that a start was seen; onStop uses that to end
     * the cycle.
     */
    private void onStart() {
        if (adStopStart) {
            onStartSeen = true;
            return;
        }
        log("onStart");

        if (sources == null) {
            return;
        }

        if (shouldReinitialize()) {
            log("need to reinitialize");

            // Limit-ad-tracking is checked again before reinitializing so the new params pass sees
            // the current setting.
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

    /**
     * An adStopStart stop is ignored until the matching start has been seen; after that the flags
     * reset and normal stop handling runs.
     */
    private void onStop() {
        stopTime = System.currentTimeMillis();

        if (adStopStart) {
            if (!onStartSeen) {
                return;
            }
            adStopStart = false;
            onStartSeen = false;
        }
        log("onStop");

        // Ad nets are saved before the sources check, so history is kept even when no sources are
        // set up.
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

            // Pending events are uploaded only when this controller controls event upload, and the
            // per-session event count resets.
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

            // needSave is cleared before commit; if commit fails, the data is not retried until
            // something marks it dirty again.
            needSave = false;
            editor.commit();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads up to 8 banner and native keys even though saving writes at most 3. The banner and
     * native lists must already exist, because an exception here stops loading and is only
     * printed.
     */
    private void loadLastAdNets() {
        try {
            adDisplayRequestArray = new ArrayList<>();
            adDisplayArray = new ArrayList<>();

            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            if (prefs == null) return;

            int count = 8;
            String value;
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

    /**
     * Status is written with commit so it is on disk before the method returns.
     */
    private void setCrashFlag(int status) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CrashFlag", status);
            editor.commit();
        } catch (Throwable ignored) {}
    }

    /**
     * Returns 0 when the flag was never set or prefs cannot be read.
     */
    private int getCrashFlag() {
        int crashed = 0;
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            if (prefs == null) return 0;
            crashed = prefs.getInt("CrashFlag", 0);
        } catch (Throwable ignored) {}
        return crashed;
    }
}
