package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.LinearLayout;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("all")
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {

    @SuppressWarnings("unused")
    public enum AdTypes {
        INTERSTITIAL,
        REWARDED,
        BANNER,
        NATIVE
    }

    public static AdParams2 adParams;
    public String currentInternalURL;
    public String currentInternalKochavaURL;
    public String backupInternalURL;
    protected long lastAdTime;
    protected long lastAdTimeReward;
    public int rapidAdDelay;
    public int adsShown;
    private long startTime;
    protected boolean testMode;
    protected AdTestListener2 testListener;
    protected ArrayList<MWAdNetTier> tiers;
    protected boolean adWasDisplayed;
    protected String placement;
    protected boolean internalVideoShowing;
    protected MWAdNetBidderTier bidderTier;
    protected int backupIdx;
    protected MWAdNetAdapter backupSource;
    protected boolean internalAdShowing;
    protected Activity activity;
    protected Handler handler;
    protected ArrayList<MWAdNetAdapter> backups;
    protected boolean haveISM;
    private boolean firstInterstitialLoaded = false;
    protected MWAdNetTier offerwallTier;
    private ArrayList<MWAdNetAdapter> sources;
    private boolean adBlock;
    private boolean adBlockCalled;
    private int internalAds;
    private boolean rapidAdInProgress;
    private boolean rapidAdInit;
    private String lastDisplayNet;
    private MWAdNetAdapter saveISMAdapter;
    private boolean adWasDismissed;
    private int realAds;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    private boolean displayAdCalled;
    private int demoAd;
    private double secondPrice;
    private double highestPrice;
    private double highestMWXBidPrice;
    private int minAdTime;
    private boolean hasMWXBidderAd;
    private int displayInternalCalled;
    private int currentInternalImageID;
    private int internalAdNbr;
    /**
     * Each task removes any pending copy of itself first, so a run triggered early does not run
     * again from an older post.
     */
    private Runnable RequestBackupTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(RequestBackupTask);
            } catch (final Throwable ignore) {
            }
            requestBackup();
        }
    };
    private Runnable StartTierTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(StartTierTask);
            } catch (final Throwable ignore) {
            }
            startTierProcessing();
        }
    };
    protected MWActivity mwActivity;

    protected void adDismissed(MWAdNetAdapter source, boolean timeout) {
        // Last-ad times are only stamped on a real dismissal; a null source means the internal ad,
        // which counts as rewarded while internalVideoShowing is set. Offerwall dismissals never
        // stamp either time.
        if (!timeout) {
            if (source == null) {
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
        // A dismiss with no matching display call is logged and ignored, so volume, timers and
        // dismissal notification only run once per shown ad.
        if (!displayAdCalled) {
            if (source == null)
                logCriticalError("adDismissed without previous display call", null);
            else
                logCriticalError("adDismissed without previous display call source=" + source.sourceName, null);
            return;
        }
        // Cleared before anything else so a second dismiss for the same ad hits the early return
        // above.
        displayAdCalled = false;
        restoreVolume();
        adWasDismissed = true;
        handler.postDelayed(NotifyDismissedTask, 50);
        clearCrashData();
        // A timed-out dismissal still restores volume and notifies listeners, but records no
        // impression, leaves last-ad times unchanged and schedules no new requests.
        if (timeout) {
            return;
        }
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
        // Auction prices and the internal video flag are reset after each shown ad so the next
        // display starts from zero.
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
        // Rewarded and offerwall sources restart their own request cycles and skip the
        // interstitial bidder, backup and tier scheduling below.
        if (source.rewarded && source.activeTier != null) {
            source.activeTier.startRewardTierRequestDelay();
            return;
        }
        if (source.offerwall) {
            if (offerwallTier != null)
                offerwallTier.startRequests();
            return;
        }
        // The follow-up request delay is derived from minAdTime, e.g. 12000 gives 6000, minus 5000
        // gives 1000; 10000 gives 4000, minus 3000 gives 1000; 7000 gives 1000 unchanged. Values
        // at or below 6000 fall back to 1000 ms.
        int delay = minAdTime - 6000;
        if (delay > 5000)
            delay -= 5000;
        else if (delay > 3000)
            delay -= 3000;
        if (delay <= 0)
            delay = 1000;
        handler.postDelayed(StartBidderTierTask, delay);
        // The bidder tier was restarted above, so a bidder ad shown from that tier needs no tier
        // restart.
        if (source.bidder && source.activeTier == bidderTier)
            return;
        if (source == backupSource) {
            handler.postDelayed(RequestBackupTask, delay);
            return;
        }
        try {
            // Adapter state is only cleared when the source is shared by more than one tier.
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
        // Backup errors retry after 2 s with the next backup when more than one exists, otherwise
        // the same backup after 15 s. Rapid-ad mode ends on any backup error.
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
        // With ISM present the error is handed on after 5 s through ISMErrorTask; only one adapter
        // is held, so a later error within that window replaces the earlier one.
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
            // A backup loaded before any ad has been shown is displayed at once when rapid ad is
            // still pending; the pending DisplayTask is removed first so it runs only once.
            if (adsShown == 0 && rapidAdInProgress && rapidAdDelay > 0) {
                log("RapidAd display now");
                try {
                    handler.removeCallbacks(DisplayTask);
                } catch (final Throwable ignore) {
                }
                handler.postDelayed(DisplayTask, 10);
                return;
            }
            // The backup loaded too late for an internal ad already displayed, so a miss is logged
            // with the seconds since startTime.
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
        // FirstInterstitialTask is posted only for the first non-rewarded tier load for the life
        // of this object.
        if (!firstInterstitialLoaded && !source.rewarded) {
            firstInterstitialLoaded = true;
            handler.postDelayed(FirstInterstitialTask, 20);
        }
    }

    /**
     * InternalAd is always listed last, even when no sources are configured.
     */
    public ArrayList<String> getSourceNames() {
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

    /**
     * Test-mode only; outside test mode no request is made and false is returned.
     */
    public boolean requestAdFromSource(String name) {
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

    /**
     * Test-mode only. Volume is silenced before the adapter shows and restored if it fails to
     * show.
     */
    public boolean displayAdFromSource(String name) {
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

    /**
     * On success the interstitial slot counter advances and a RapidAd event is logged when the ad
     * answers a rapid-ad request or is the first ad shown after rapid-ad init (Method 1 or 2).
     */
    private boolean displayBackup() {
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
        if (bidderTier == null)
            return;
        bidderTier.findHighestBidder(false);
    }

    protected double getBidPrice() {
        if (bidderTier == null)
            return 0.0;
        return bidderTier.getAdPrice();
    }

    /**
     * Compares the tier's price with the best of the bidder tier and the backup source; a bidder
     * wins ties against the backup only when strictly higher. Example: bidder 2.0, backup 1.5,
     * tier 1.0 shows the bidder. Nothing is overridden when either side is 0.
     */
    private boolean overrideOnPrice(MWAdNetTier tier) {
        double backupPrice = 0.0;
        double highPrice = 0.0;
        double highMWX = 0.0;
        double highBidder = 0.0;
        if (backupSource != null)
            backupPrice = backupSource.getAdPrice();
        if (bidderTier != null)
            highPrice = bidderTier.getAdPrice();
        // No outside price, so the tier displays normally.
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

    /**
     * Tiers are tried in list order; the first ready tier that displays, or is outbid and
     * displaced, ends the search.
     */
    private boolean displayTiers() {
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

    /**
     * Revenue is stored as the raw bits of a double in a long preference because the preferences
     * have no double type. Each call adds revenue / 1000, e.g. 2.5 adds 0.0025, and counts one
     * display.
     */
    protected void handleRevenueTracking(AdTypes adType, double revenue) {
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
            // FIRST_REVENUE_DATE is written only once, on the first tracked revenue.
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
        try {
            SharedPreferences sp = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (adType != null) {
                String adsDisplayedKey = "ADS_DISPLAYED_" + adType.name();
                return sp.getInt(adsDisplayedKey, 0);
            }
            int rval = 0;
            for (AdTypes atYPE : AdTypes.values()) {
                String adsDisplayedKey = "ADS_DISPLAYED_" + atYPE.name();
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
        try {
            SharedPreferences sp = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (adType != null) {
                String adsRevenueKey = "ADS_REVENUE_" + adType.name();
                return Double.longBitsToDouble(sp.getLong(adsRevenueKey, 0L));
            }
            double rval = 0.0;
            for (AdTypes atYPE : AdTypes.values()) {
                String adsRevenueKey = "ADS_REVENUE_" + atYPE.name();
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
        try {
            if (internalAdShowing) {
                LinearLayout layout = (LinearLayout) activity.findViewById(mwActivity.getInternalAdLayoutId());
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

    /**
     * The result is cached after the first call, including a false result, so the hosts file and
     * package list are read at most once.
     */
    private boolean isAdBLocking() {
        if (adBlockCalled)
            return adBlock;
        try {
            adBlockCalled = true;
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String line;
            while ((line = br.readLine()) != null) {
                // Returning here leaves the reader open; the stream is only closed when no
                // matching line is found.
                if (line.contains("admob") || line.contains("mopub")) {
                    adBlock = true;
                    return adBlock;
                }
            }
            br.close();
        } catch (final Throwable t) {
        }
        try {
            // Lenovo devices skip the installed-app check and report no ad block, without caching
            // that result.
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
        // Slot is one-based: the ad about to be shown, e.g. 3 after two ads.
        eData.put("Slot", String.valueOf(adsShown + 1));
        if (adParams.getCountry() != null)
            eData.put("Country", adParams.getCountry());
        else
            eData.put("Country", "99");
        // Before the first ad the seconds since start are reported instead of the real-ad count.
        if (adsShown > 0) {
            eData.put("RealAds", String.valueOf(realAds));
        } else {
            eData.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000L));
        }
        eData.put("AdBlock", String.valueOf(isAdBLocking()));
        eData.put("Android", Build.VERSION.RELEASE);
        eData.put("AdParams", adParams.status);
    }

    protected boolean getInternalInfo() {
        // Internal ads are cycled in order, wrapping to 0 at getMaxInternalAds.
        if (internalAdNbr >= mwActivity.getMaxInternalAds())
            internalAdNbr = 0;
        ArrayList<String> info = mwActivity.getInternalAdInfo(internalAdNbr);
        // The info needs at least four entries: image id, URL, Kochava URL and backup URL. A
        // missing or unparsable id restarts the cycle at 0 and returns false.
        if (info != null && info.size() >= 4) {
            internalAdNbr++;
            try {
                String temp = info.get(0);
                currentInternalImageID = Integer.parseInt(temp);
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
}
