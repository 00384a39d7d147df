package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MWAdNetController implements ParamListener,
        Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback
{
    public enum AdTypes {
        INTERSTITIAL, REWARDED, BANNER, NATIVE
    }

    private static int slotInterstitial;
    private static int slotRewarded;
    private static int slotBanner;
    private static int slotNative;
    protected static boolean tablet;
    public static AdParams2 adParams;
    protected static MWAdNetController _instance;
    private boolean newDay;
    public int adsShown;
    private int realAds;
    protected long lastAdTime;
    private long internalDisplayTime;
    private int minAdTime;
    public String currentInternalURL;
    public String deviceAdvertisingID;
    protected boolean adWasDisplayed;
    private int internalAds;
    private int internalAdNbr;
    private int genderAskCount;
    private int ageAskCount;
    private boolean newStyleInternalAd;
    private boolean internalClick;
    protected boolean internalAdShowing;
    protected MWAdNetTier bannerTier;
    protected MWAdNetTier nativeTier;
    protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
    protected Activity activity;
    protected MWActivity mwActivity;
    private ArrayList<String> internalCreative;
    private ArrayList<String> internalCreativeLandscape;
    private ArrayList<String> internalCreativeTablet;
    private ArrayList<String> internalCreativeTabletLandscape;
    private ArrayList<String> newInternalClickURL;
    private ArrayList<String> newInternalAltClickURL;
    private ArrayList<String> newInternalKochavaURL;
    private ArrayList<String> newInternalImpressionURL;
    protected String mwGender;
    protected String mwAgeRange;
    protected int bannerRefreshTime;
    private boolean hasBannerRefreshTimeBeenSet;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    private ArrayList<MWAdNetAdapter> sources;
    private boolean sourcesProcessed;

    private int allowedDemoAsks;
    private int demoAd;
    private int currentInternalImageID;
    private String lastDisplayNet;
    private boolean adStopStart;

    private int displayInternalCalled;
    private boolean displayAdCalled;

    private ArrayList<String> internalVideoCreative;
    private ArrayList<String> internalVideoClickURL;
    private ArrayList<String> internalVideoImpressionURL;
    private ArrayList<String> internalVideoKochavaURL;
    private int internalRewardedAds;
    private int internalVideoNbr;
    protected boolean internalVideoShowing;
    protected boolean internalVideoShown;

    protected String FBToken;

    private MWMWXAdapterAsync mwxAsync;

    protected MWAmazonBidderAdapter amazonBidderAdapter;

    private String ccpaPrivacyString = null;
    protected boolean subjectToGDPR;

    private boolean allowDemoAds;

    /**
     * @return If true, internal ad displayed. If false, an ad was not shown.
     */
    private boolean displayNewStyleInternalAd() {

        try {
            demoAd = 0;

            // Wraps the rotating index back to the first creative once it passes the end of the
            // list, so repeated displays cycle through the creatives in order.
            if (internalAdNbr >= internalCreative.size()) internalAdNbr = 0;

            String url = null;
            if(internalAdNbr <  internalCreative.size()){
                url= newInternalClickURL.get(internalAdNbr);
                currentInternalURL = url;
            }

            String creative = null;
            String lCreative = null;
            // The tablet and landscape lists are indexed with the same number as internalCreative,
            // so they must stay the same length as it or stay empty.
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

            // The tablet and landscape lists are optional; when the chosen list is empty or holds
            // an empty entry, the phone portrait creative at the same index is used instead.
            if ((creative == null || creative.isEmpty())) creative = internalCreative.get(internalAdNbr);
            // With no landscape image, the portrait image is reused, so the ad activity always
            // receives both extras.
            if ((lCreative == null || lCreative.isEmpty())) lCreative = creative;

            if (url == null) {
                log("no click url for internal ad");
                return false;
            }

            internalDisplayTime = System.currentTimeMillis();

            // Sets the start/stop suppression flag before the ad activity is launched, so the host
            // activity leaving the foreground for the ad is handled as an ad display.
            setNoStartStop();

            Intent newStyleIntent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
            newStyleIntent.putExtra("creative", creative);           // image for ad
            newStyleIntent.putExtra("lcreative", lCreative);         // landscape image for ad
            newStyleIntent.putExtra("clickurl", url);         // click url
            // The alternate click, kochava and impression lists are indexed with the same number
            // as the creatives, so each must hold an entry for every creative.
            newStyleIntent.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));         // alternate click url
            newStyleIntent.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));         // kochava url
            newStyleIntent.putExtra("impurl", newInternalImpressionURL.get(internalAdNbr)); // impression url
            newStyleIntent.putExtra("advertisingid", deviceAdvertisingID);
            newStyleIntent.putExtra("demoad", demoAd);

            activity.startActivity(newStyleIntent);

            lastDisplayNet = "Internal";
            internalAdShowing = true;

            // Advances the index only after a successful launch, so the next display shows the
            // following creative.
            internalAdNbr++;

            if(!isNetAvail()) {
                try {
                    logEvent("IntAdNoNet");
                }
                catch (Throwable t){}
            }else {
                HashMap<String, Object> ev = new HashMap<>();
                addEventParams(ev);
                logEvent("IntAd", ev);
            }

            // Uses uptime rather than wall-clock time, so the gap since the last ad is unaffected
            // by clock changes while the device is running.
            lastAdTime = SystemClock.uptimeMillis();

            storeLastAdNet("Internal", "D");

            return true;
        }catch (Throwable t){
            t.printStackTrace();
            return false;
        }

    }

    /**
     * Shows the next internal rewarded video. The reward is granted only when the video activity
     * is dismissed, through internalVideoDismiss.
     */
    public boolean displayInternalRewardedAd() {
        log("displayInternalRewardedAd");
        displayAdCalled = true;
        internalClick = false;

        if (internalRewardedAds == 0) return false;
        if (internalVideoCreative == null || internalVideoCreative.size() <= 0) return false;

        try {
            // Increments before the bounds check, so the index saved from the previous display
            // points to the video already shown and the next one is chosen. For example, with 3
            // videos and a stored index of 2, this display plays index 0.
            internalVideoNbr++;

            if (internalVideoNbr >= internalVideoCreative.size()) internalVideoNbr = 0;

            String url = null;
            String creative = null;
            if (internalVideoNbr < internalVideoCreative.size()) {
                url = internalVideoClickURL.get(internalVideoNbr);
                creative = internalVideoCreative.get(internalVideoNbr);
                currentInternalURL = url;
            }

            // The click URL is read from the same index as the creative, so internalVideoClickURL
            // must be at least as long as internalVideoCreative.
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
            incNextSlot(AdTypes.REWARDED);

            SharedPreferences mwxAdNetPrefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mwxAdNetPrefs.edit();
            // Persists the index, so the rotation carries on from the same place after a restart.
            editor.putInt("internalVideoNbr", internalVideoNbr).apply();

            editor.apply();

            lastAdTime = SystemClock.uptimeMillis();

            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    /**
     * Launches the internal ad activity with only the demoad extra; a value of 1 asks for gender
     * and 2 asks for age. It also advances internalAdNbr, so the regular internal rotation skips
     * one creative.
     */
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
            HashMap<String, Object> ev = new HashMap<>();
            addEventParams(ev);
            logEvent("IntAd", ev);
        }

        lastAdTime = SystemClock.uptimeMillis();

        storeLastAdNet("Internal", "D");

        return true;
    }


    /**
     * Shows a demographic question instead of an internal ad while gender or age is still unknown
     * and the ask limit has not been reached. Gender is always asked first.
     */
    private boolean displayInternalDemo() {

        try {
            if (!allowDemoAds) return false;
            if (allowedDemoAsks < 1) return false;
            if (mwGender != null && mwAgeRange != null) return false;
            // No demographic question is shown on that API level.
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
                // Saves the ask count before the question is shown, so each attempt counts against
                // the limit even if the display fails.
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

    /**
     * Chooses among the demographic question, the new-style internal ad and the old-style layout
     * ad, in that order. The interstitial slot advances only when something was shown.
     */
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
                boolean cr = displayNewStyleInternalAd();
                if(cr) incNextSlot(AdTypes.INTERSTITIAL);
                return cr;
            }

            if (!getInternalInfo()) return false;

            // Hides Play Store ads for apps that are already installed. Resetting lastAdTime means
            // this skip does not count as an ad for timing purposes.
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

            // The old-style ad replaces the host activity's content view. On any failure,
            // internalAdSkipAction is called to restore the activity's normal state.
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
                HashMap<String, Object> ev = new HashMap<>();
                addEventParams(ev);
                logEvent("IntAd", ev);
            }

            lastAdTime = SystemClock.uptimeMillis();

            storeLastAdNet("Internal", "D");

            incNextSlot(AdTypes.INTERSTITIAL);

            return true;
        } catch (Throwable e) {
            try {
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

    /**
     * Returns the rewarded tier names sorted by ascending priority. Tiers that share a priority
     * are added once per matching sorted entry, but the map keeps only one key each, so the list
     * has no duplicates. Names of equal priority keep their map order.
     */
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

    /**
     * internalClick is reset each time a new internal ad is displayed, so only the first click per
     * display logs the interstitial click event. reportClick still runs on every click.
     */
    public void internalAdClick() {
        // only the first click of a display is reported as a click event
        if (!internalClick) addSWClickEvent("interstitial", null);
        internalClick = true;
        reportClick(null);
    }

    public void internalAdDismiss() {
        internalAdShowing = false;
        adDismissed(null, false);
    }

    /**
     * Dismissing the video grants the reward unconditionally, whether or not the video was
     * finished.
     */
    public void internalVideoDismiss() {
        internalAdShowing = false;
        adDismissed(null, false);
        adRewarded(null);
    }

    protected void setNoStartStop() {
        adStopStart = true;
        mwActivity.setNoStartStop();
    }

    /**
     * Fetches the Facebook bidder token on a separate thread, which starts as soon as it is
     * constructed. The token is stored on the controller only if none is set yet.
     */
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
                    if (controller.FBToken == null) {
                        controller.FBToken = BidderTokenProvider.getBidderToken(activity);
                        if(controller.FBToken != null) {
                            controller.log("FAN FBToken="+controller.FBToken);
                            // A colon or comma in the token is reported as critical, since either
                            // character could break a delimited format that carries the token.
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

    /**
     * A 4-character value already stored takes precedence over optOut. Otherwise GDPR users get
     * "1---", meaning not applicable, and everyone else gets a Y or N sale opt-out at the third
     * position.
     */
    public String createCCPAPrivacyString(boolean optOut){

        String cs = loadCCPA();

        if(cs != null && cs.length() == 4){
            ccpaPrivacyString = cs;
            return cs;
        }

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

        // Rewrites storage only when the value changes. Adapters flagged noSale are taken out of
        // service only after the sources have been processed.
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

            prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            editor = prefs.edit();
            // Stored under the key defined by the IAB US privacy standard, in the default shared
            // preferences, where ad SDKs can read it.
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
        if(amazonBidderAdapter != null) amazonBidderAdapter.requestAmazonBid();
    }

    String getAmazonKeywords(double p){
        if(amazonBidderAdapter != null) return amazonBidderAdapter.getAmazonKeywords(p);
        return null;
    }

    /**
     * Sends the current slot number as the impression depth, then advances it. The first ad of
     * each type therefore reports a depth of 0. The counters are static and shared across
     * controller instances.
     */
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

        if (mwxAsync == null) {
            try {
                final String cs = getCCPAPrivacyString();
                // Users who opted out of sale get Facebook's Limited Data Use option before the
                // token is requested, so the token reflects that setting.
                if (cs != null && cs.length() == 4 && cs.equals("1YYN")) {
                    AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
                }else {
                    AdSettings.setDataProcessingOptions(new String[]{});
                }
            }catch (Throwable t){
                t.printStackTrace();
            }
            // Created only once; later calls do nothing even if the token fetch failed.
            mwxAsync = new MWMWXAdapterAsync(activity, this);
        }
    }

    public void setBannerRefreshTime(int r){
        // Once the refresh time is set to this value, later calls cannot change it.
        if(bannerRefreshTime == 99999000) return;
        hasBannerRefreshTimeBeenSet = true;
        // The value is given in seconds, with a floor of 3, and stored in milliseconds. For
        // example, 1 becomes 3000 and 30 becomes 30000.
        int rVal = Math.max(r, 3);
        bannerRefreshTime = (rVal * 1000);
    }

    @Override
    public void onMWIDReceived(String s) {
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
        return false;
    }

    @Override
    public void onLowMemory() {

    }


}
