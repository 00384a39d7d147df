/*
 * Loads, shows and reports one rewarded full-screen ad per instance. A load starts in one of two
 * ways. loadAd builds a request from the stored parameters and runs it through
 * DefaultRequestHandler, while loadAdPayload turns a JSON payload's headers into a
 * DefaultAdResponse. Both routes hand the response to a full-screen bidder when its flags name
 * one, and otherwise load the HTML into an MraidInterstitialViewController. Callbacks from the
 * controller and from bidders converge on onLoaded, onShown, onClick, onDismissed and onFailed,
 * which fire trackers, drive the OM manager and forward to the listener. adReady and the pending
 * reward fields are the state these callbacks share, and some updates are made under the instance
 * lock.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rewardable extends MWXRewardable implements MraidInterstitialListener, MWFullScreenBidderListener {
    private final Context context;
    /**
     * Every callback checks this for null, and cleanup clears it, so after cleanup no listener
     * calls are made.
     */
    private MWXRewardableListener listener;
    private MraidInterstitialViewController mraidInterstitialViewController;
    private String adUnitId;
    private String hostname;
    private MWXFullScreenBidder fullScreenBidder;
    private Map<String, String> parameters;
    private DefaultRequestHandler requestHandler;
    private AdResponse adResponse;
    /**
     * Pending reward, where null means none. It is set by a bridge or bidder reward event or by
     * the load-time default, then granted and cleared in onDismissed.
     */
    private String rewardType;
    private String rewardAmount;
    private boolean video;
    /**
     * Set to this in loadAd so the response callback can hand the outer instance to a bidder's
     * init.
     */
    private Rewardable loadInstance;
    /**
     * True from onLoaded until a dismissal, failure or cleanup resets it; it gates only the HTML
     * show path.
     */
    private boolean adReady;
    MWX2OMManager omManager;

    /**
     * Static map shared by all instances and keyed by ad unit id; exists reads it, and
     * getRewardable neither reads nor writes it.
     */
    private static class Singleton {
        private static final Map<String, Rewardable> rewardableMap = new HashMap<String, Rewardable>();
    }

    /**
     * Stores the given context in the global MWXSettings.context, then returns a fresh instance on
     * every call, so two calls with the same ad unit id give independent objects.
     */
    public static Rewardable getRewardable(Context context, String adUnitId, Map<String, String> parameters) {
        MWXSettings.context = context;
        return new Rewardable(context, adUnitId, parameters);
    }

    public static boolean exists(String adUnitId) {
        return Singleton.rewardableMap.containsKey(adUnitId);
    }


    /**
     * Keeps only the application context so the instance does not hold an Activity, while the OM
     * manager is built from the context as passed.
     */
    public Rewardable(Context context, String adUnitId, Map<String, String> parameters) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.parameters = parameters;

        omManager = new MWX2OMManager(context);
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void setListener(MWXRewardableListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isAdReady() {

        return adReady;

    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }





    /**
     * Any throwable from request setup is printed and swallowed, so callers learn of failure only
     * through the listener.
     */
    @Override
    public void loadAd() {
        try {
            loadAd(null);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Posts the load to the activity's UI thread, so the controller created during the load is
     * built on that thread.
     */
    @Override
    public void loadAdFromActivity(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();

            }
        });
    }



    /**
     * Each array element must be an object, and only its first key is read. For example,
     * [{"X-Adtype":"html"},{"X-CreativeId":"7"}] becomes {X-Adtype=html, X-CreativeId=7}. A
     * repeated key keeps the last value. A JSONException stops the loop and returns the entries
     * gathered so far, while a non-object element or an empty object throws out to the caller.
     */
    private HashMap convertjsonArrayToMap(JSONArray jsonarray) {


        HashMap<String, String> headers = new HashMap<String, String>();

        try {
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = (JSONObject) jsonarray.get(i);
                String key = jsonobject.keys().next();
                String value = jsonobject.getString(key);
                headers.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return headers;
    }
    /**
     * Maps a missing header to the empty string so callers can call equals on the result without a
     * null check.
     */
    private String getMapValue(HashMap<String, String> map, String key) {

        String returnVal = "";
        String val = map.get(key);

        if (val != null)
            returnVal = val;

        return returnVal;
    }


    /**
     * Requires fullScreenBidder to be set first; processPayload runs on the activity's UI thread.
     * A null activity throws inside the try and is only printed, so the bidder is never asked to
     * process.
     */
    public void loadBidderPayload(Activity activity) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fullScreenBidder.processPayload();
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }


    /**
     * Reads a payload shaped as {"ads":[{"headers":[...],"payload":"..."}]}, and only the first ad
     * is used. Flag headers count as true only when exactly "1", so an absent header means false.
     * Any parse error goes to onFailed, which destroys the controller and notifies the listener. A
     * controller left by an earlier load is reused.
     */
    @Override
    public void loadAdPayload (String payload) {
        try {
            if (mraidInterstitialViewController == null) {
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            }

            JSONObject jObj = new JSONObject(payload);
            DefaultAdResponse adResponse = new DefaultAdResponse();
            JSONArray jsonArray = jObj.getJSONArray("ads");
            JSONObject response = jsonArray.getJSONObject(0);
            JSONArray headerArray = response.getJSONArray("headers");
            HashMap<String, String> headerMap = convertjsonArrayToMap(headerArray);

            adResponse.setUrl("");

            adResponse.setClickTrackingUrl(getMapValue(headerMap, "X-Clickthrough"));
            adResponse.setImpressionTrackingUrl(getMapValue(headerMap, "X-Imptracker"));
            adResponse.setMWX2TrackerUrl(getMapValue(headerMap, "X-MWX-Tracker"));
            adResponse.setMWX2FailUrl(getMapValue(headerMap, "X-Failurl"));
            adResponse.setMWX2AdTimeout(getMapValue(headerMap, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_REWARDED);

            adResponse.setAdType(getMapValue(headerMap, "X-Adtype"));

            if (getMapValue(headerMap, "X-Precacherequired").equals("1")){
                adResponse.setPrecacheRequired(true);
            }
            else{
                adResponse.setPrecacheRequired(false);
            }


            if (getMapValue(headerMap, "X-Vastvideoplayer").equals("1")) {
                adResponse.setVASTVideoPlayer(true);
            } else {
                adResponse.setVASTVideoPlayer(false);
            }

            adResponse.setMWXNativeBrowserClick(getMapValue(headerMap, "MWX-Native-Browser-Click"));

            // Either of two custom-event class names sends the response down the bidder path, and
            // the class data is kept as custom data.
            if (getMapValue(headerMap, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") || getMapValue(headerMap, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
                adResponse.setFANAd(true);
                adResponse.setCustomData(getMapValue(headerMap, "X-Custom-Event-Class-Data"));
            } else {
                adResponse.setFANAd(false);
            }
            adResponse.setCreativeId(getMapValue(headerMap, "X-CreativeId"));
            adResponse.setRewardedCurrencyData(getMapValue(headerMap, "x-rewarded-currencies"));

            if (getMapValue(headerMap, "X-MWX-Enable-Om-Viewability").equals("1")){

                adResponse.setOMEnabled(true);
            }else{
                adResponse.setOMEnabled(false);
            }

            adResponse.setOMVendorValues(getMapValue(headerMap, "X-MWX-Om-Vendor-Values"));

            if (getMapValue(headerMap, "X-Precacherequired").equals("1")){
                adResponse.setPrecacheRequired(true);
            }
            else{
                adResponse.setPrecacheRequired(false);
            }

            adResponse.setResponse(response.optString("payload"));
            processAd(adResponse);
        } catch (Throwable throwable) {
            onFailed(mraidInterstitialViewController);
            throwable.printStackTrace();
        }
    }

    /**
     * Below KitKat the load fails at once through onFailed. Otherwise a new request is built and
     * started under the instance lock, and its result arrives later through the handler callbacks
     * rather than as a return value.
     */
    @Override
    public void loadAd(Map<String, String> extraParams) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
        } else {
            synchronized (Rewardable.this) {
                // An earlier handler that is still set only produces an error log; it is replaced,
                // not cancelled.
                if (requestHandler != null) {
                    Log.e("MWX2", "rewardable requestHandler is not null");
                }
                // Flattens parameters into comma-joined key:value pairs, so {age=30, g=m} gives
                // "age:30,g:m". The comma is added only once the builder is non-empty, and pair
                // order follows the map's iteration order.
                StringBuilder params = new StringBuilder();
                if (parameters != null) {
                    for (String key : parameters.keySet()) {
                        params.append(String.format(Locale.US, "%s%s:%s", params.length() > 0 ? "," : "", key, parameters.get(key)));
                    }
                }
                AdRequestUrlBuilder builder = new AdRequestUrlBuilder(context, hostname, adUnitId, params.toString());
                builder.setExtraParams(extraParams);

                loadInstance = this;

                // Each load gets a fresh controller flagged as rewarded, replacing any earlier
                // one; the HTML path in the callback needs it to be non-null.
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
                mraidInterstitialViewController.rewarded=true;

                requestHandler = new DefaultRequestHandler(builder, new AdResponseHandler() {
                    @Override
                    public void processResponse(AdResponse adResponse) {
                        try {
                            Log.d("MWX2", String.format(Locale.US, "requested rewarded ad %s", adResponse.getUrl()));
                            Rewardable.this.adResponse = adResponse;
                            video = adResponse.getVASTVideoPlayer();

                            // HTML ads that are neither VAST video nor bidder-handled get a
                            // default reward of 1 "Dollar" at load time, so onDismissed grants it
                            // even without a reward event.
                            if (!video && !adResponse.isFANAd() && !adResponse.isUnityAd() && !adResponse.isVungleAd() && !adResponse.isGoogleAd()){
                                rewardType = "Dollar";
                                rewardAmount = "1";
                            }

                            // Cleared first so a bidder from an earlier response is not reused.
                            // The checks run in order, so the first matching flag picks the
                            // bidder.
                            fullScreenBidder = null;
                            if (adResponse.isFANAd()) {
                                fullScreenBidder = new MWXFANFullScreen();
                            } else if (adResponse.isUnityAd()) {
                                fullScreenBidder = new MWXUnityFullScreen();
                            } else if (adResponse.isVungleAd()) {
                                fullScreenBidder = new MWXVungleFullScreen();
                            } else if (adResponse.isGoogleAd()) {
                                fullScreenBidder = new MWXGoogleFullScreen();
                            }

                            // A bidder takes over here: it is initialised with the inherited
                            // unityActivity and the response body, its payload is processed on
                            // that activity's UI thread, and the HTML path is skipped.
                            if (fullScreenBidder != null) {
                                fullScreenBidder.init(loadInstance, unityActivity, adResponse.getResponse(), adResponse.getPlacement(), true);
                                loadBidderPayload(unityActivity);
                                return;
                            }

                            Uri uri = Uri.parse(adResponse.getUrl());
                            if (mraidInterstitialViewController == null) {
                                Log.d("MWX2", "mraidInterstitialViewController is null");
                                return;
                            }

                            mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());

                            mraidInterstitialViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US, "%s://%s%s", uri.getScheme(), uri.getHost(), uri.getPort() == -1 ? "" : ":" + uri.getPort()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired());
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }

                    @Override
                    public void processError(AdResponse adResponse) {
                        Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
                        Rewardable.this.onFailed(mraidInterstitialViewController);
                    }
                }, MWXContextualParamsUtil.AdType.MWX_REWARDED);
                // Cleared before the request runs, so getAdResponse returns null until a response
                // arrives.
                adResponse = null;

                requestHandler.setBidderInfo(bidderInfo);

                requestHandler.execute(RequestData.getInstance(context));
            }
        }
    }


    /**
     * The bidder gets its own cleanup first. Then every reference is dropped, so later callbacks
     * skip OM steps because omManager is null, and isAdReady returns false.
     */
    @Override
    public void cleanup() {
        if (fullScreenBidder != null) {
            fullScreenBidder.cleanup();
            fullScreenBidder = null;
        }
        mraidInterstitialViewController = null;
        listener = null;
        requestHandler = null;
        adResponse = null;
        omManager = null;
        adReady = false;
    }

    @Override
    public AdResponse getAdResponse(){
        return adResponse;
    }
    /**
     * Runs under the instance lock. With a bidder, a successful display counts as an impression
     * and a failed one as a dismissal. Without a bidder, the HTML controller is shown only when
     * adReady; otherwise the call does nothing.
     */
    @Override
    public void showAd() {
        synchronized (Rewardable.this) {
            if (fullScreenBidder != null) {
                if (fullScreenBidder.display()) {
                    impression();
                } else {
                    dismissed();
                }
            } else {

                if (adReady) {
                    mraidInterstitialViewController.show();
                }
            }
        }

    }
    /**
     * Same branching as showAd, but run on the activity's UI thread without the lock;
     * fullScreenBidder is read again when the posted task runs.
     */
    public void showAdFromActivity(Activity activity) {
        if(fullScreenBidder != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fullScreenBidder.display()) {
                        impression();
                    } else {
                        dismissed();
                    }
                }
            });
        }else {
            if (adReady) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mraidInterstitialViewController.show();

                    }

                });
            }
        }
     }

    /**
     * Tail of the payload path, with the same bidder selection and HTML loading as the request
     * callback. It sets no reward default and leaves the video field unchanged, so rewards on this
     * path come only from bridge or bidder reward events.
     */
    private void processAd(AdResponse adResponse) {
        try {

            Log.d("MWX2", String.format(Locale.US, "requested rewarded ad %s", adResponse.getUrl()));
            this.adResponse = adResponse;

            Uri uri = Uri.parse(adResponse.getUrl());
            fullScreenBidder = null;
            if (adResponse.isFANAd()) {
                fullScreenBidder = new MWXFANFullScreen();
            } else if (adResponse.isUnityAd()) {
                fullScreenBidder = new MWXUnityFullScreen();
            } else if (adResponse.isVungleAd()) {
                fullScreenBidder = new MWXVungleFullScreen();
            } else if (adResponse.isGoogleAd()) {
                fullScreenBidder = new MWXGoogleFullScreen();
            }

            if (fullScreenBidder != null) {
                fullScreenBidder.init(this, unityActivity, adResponse.getResponse(), adResponse.getPlacement(), true);
                loadBidderPayload(unityActivity);
                return;
            }

            if (mraidInterstitialViewController == null) {
                Log.d("MWX2", "mraidInterstitialViewController is null");
                return;
            }

            mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());

            mraidInterstitialViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US, "%s://%s%s", uri.getScheme(), uri.getHost(), uri.getPort() == -1 ? "" : ":" + uri.getPort()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    // MraidInterstitialListener

    @Override
    public void onLoaded(MraidInterstitialViewController mraidViewController) {
        // Reached from the HTML controller and, through fullScreenLoadSuccess, from bidders. It
        // stops the fail timer, marks the ad ready and notifies the listener before any OM setup
        // is done.
        try {
            synchronized (Rewardable.this) {
                if (mraidInterstitialViewController != null) {
                    mraidInterstitialViewController.stopFailTimer();
                }
                adReady = true;
                if (listener != null) {
                    listener.onRewardableLoaded(this);
                }

                // OM setup needs the controller's web view and close button, so without a
                // controller only the load notification happens.
                if (mraidInterstitialViewController == null) return;

                // OM runs only when the response enables it and cleanup has not released the
                // manager. VAST responses get a video session and others a display session, both
                // bound to the controller's web view and close button.
                if (adResponse != null && adResponse.getMWX2EnableOMViewability() && omManager != null){
                    omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                    omManager.setVendorValues(adResponse.getOMVendorValues());
                    omManager.setAdType(adResponse.getAdType());
                    omManager.activate();
                    if (adResponse.getVASTVideoPlayer()){
                        omManager.createVideoSession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton(), "7.0.2.28");
                        omManager.startVideoSession();
                    }else{
                        omManager.createDisplaySession(mraidInterstitialViewController.getWebView(), "7.0.2.28");
                        omManager.startDisplaySession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton());
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }



    }

    @Override
    public void onFailed(MraidInterstitialViewController mraidViewController) {
        // Stopping the timer is best effort, and any error is ignored so the failure still reaches
        // the listener. The argument is ignored in favour of the field.
        try{
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.stopFailTimer();
            }

        }catch(Throwable ignored) { }


        // Below KitKat the stored state is left as it is and only the listener is told; otherwise
        // the controller is destroyed and the load state reset under the lock before notifying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if(listener != null) {
                listener.onRewardableFailed(this);
            }
        } else {
            synchronized (Rewardable.this) {
                if (mraidInterstitialViewController != null) {
                    mraidInterstitialViewController.destroy();
                    mraidInterstitialViewController = null;
                }
                requestHandler = null;
                adResponse = null;
                adReady = false;

                if(listener != null) {
                    listener.onRewardableFailed(this);
                }
            }
        }
    }

    @Override
    public void onShow(MraidInterstitialViewController mraidViewController) {
        if (listener != null) {
            listener.onRewardableShow(this);
        }
    }

    /**
     * Reached from the controller and, through impression, after a successful bidder display. The
     * impression tracker and OM impression fire only when a response is present, but the listener
     * is told in any case.
     */
    @Override
    public void onShown(MraidInterstitialViewController mraidViewController) {
        if (adResponse != null) {
            final String url = adResponse.getImpressionTrackingUrl();
            TrackerRequestHandler.track(url, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {

                @Override
                public void processTrackerResponse(String text) {
                    Log.d("MWX2", String.format(Locale.US, "logged impression %s", url));
                }

                @Override
                public void processTrackerError(Throwable throwable) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", url));
                }
            });
            // Records a native impression event for VAST video and a web impression otherwise; it
            // is skipped after cleanup.
            if (omManager != null){
                if(adResponse.getVASTVideoPlayer()){
                    omManager.recordNativeImpressionEvent();
                }else{
                    omManager.recordWebImpressionEvent();
                }

            }
            // For VAST responses, stores click type 0 and skip 1 in the static state of
            // MWXContextualParamsUtil.
            if(adResponse.getVASTVideoPlayer()) {
                MWXContextualParamsUtil.setLastVastClickType(0);
                MWXContextualParamsUtil.setLastVastSkip(1);
            }

        }

        if (listener != null) {
            listener.onRewardableShown(this);
        }
    }

    /**
     * Sends the click tracker without waiting for it; a tracker failure is only logged and does
     * not hold back the listener call.
     */
    @Override
    public void onClick(MraidInterstitialViewController mraidViewController) {
        if (adResponse != null) {
            final String url = adResponse.getClickTrackingUrl();
            TrackerRequestHandler.track(url, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {

                @Override
                public void processTrackerResponse(String text) {
                }

                @Override
                public void processTrackerError(Throwable throwable) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", url));
                }
            });
        }
        if(listener != null) {
            listener.onRewardableClicked(this);
        }
    }

    /**
     * Resets the load state under the lock but notifies no one; the listener hears of the close
     * only in onDismissed.
     */
    @Override
    public void onDismiss(MraidInterstitialViewController mraidViewController) {
        synchronized (Rewardable.this) {
            adReady = false;
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
        }
    }

    /**
     * Runs for controller dismissals and, through dismissed, for a bidder dismissal, a bidder
     * display error or a display returning false. The pending reward is cleared after use, so a
     * second dismissal grants nothing.
     */
    @Override
    public void onDismissed(MraidInterstitialViewController mraidViewController) {
        adReady = false;
        if(listener != null) {
            listener.onRewardableDismissed(this);
            // Only an earned reward is granted: a video or bidder sets it when it is earned.
            if (rewardType != null) listener.onRewardableRewardUser(this, new MWXReward(rewardType, rewardAmount));
        }
        rewardType = null;
        rewardAmount = null;

        if (mraidInterstitialViewController != null) {
            mraidInterstitialViewController.destroy();
            mraidInterstitialViewController = null;
        }
        requestHandler = null;
        adResponse = null;
    }

    /**
     * Two actions toggle the close button on the calling controller. MNReward grants a reward at
     * once from the "type" and "amount" params, and a missing key gives a null value. MWX2Reward
     * defers the grant to dismissal, and unknown actions are ignored.
     */
    @Override
    public void onBridge(MraidInterstitialViewController mraidViewController, String action, Map<String, String> params) {
        if (action.equals("MNHideClose")) {
            mraidViewController.hideCloseButton();
        } else if (action.equals("MNUnhideClose")) {
            mraidViewController.showCloseButton();
        } else if (action.equals("MNReward")) {
            if (params != null) {
                if(listener != null) {
                    listener.onRewardableRewardUser(this, new MWXReward(params.get("type"), params.get("amount")));
                }
            }
        } else if (action.equals("MWX2Reward")) {

            // Clears the controller's rewarded flag once the reward is earned.
            if (mraidViewController != null) {
                mraidViewController.rewarded = false;
            }

            // Requires adResponse to be set. An empty or missing currency falls back to "Dollar"
            // and an empty amount to "1", so type "" with amount "5" gives Dollar 5.
            rewardType = adResponse.getRewardedCurrencyType();
            rewardAmount = adResponse.getRewardedCurrencyAmount();

            if (rewardType == null || rewardType.isEmpty()){
                rewardType = "Dollar";
            }
            if (rewardAmount == null || rewardAmount.isEmpty()){
                rewardAmount = "1";
            }

        }
    }

    /**
     * These adapters pass null, which onShown, onClick and onDismissed never read, so bidder
     * events and showAd reuse the controller listener logic.
     */
    public void impression() {
        onShown(null);
    }

    public void click() {
        onClick(null);
    }

    public void dismissed() {
        onDismissed(null);
    }

    /**
     * With no response, it logs and returns, so the listener is not told. Otherwise a non-empty
     * fail URL is fired without handling its result, and then onFailed resets the state and
     * notifies.
     */
    public void fail() {
        try {

            if (adResponse == null){
                Log.e("MWX2", "adResponse is null handling fail");
                return;
            }

            String failUrl = adResponse.getMWX2FailUrl();

            if (failUrl != null && !failUrl.isEmpty()){
                TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerError(Throwable throwable) {

                    }

                    @Override
                    public void processTrackerResponse(String string) {

                    }
                });
            }

            onFailed(null);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    // MWFullScreenBidderListener

    @Override
    public void fullScreenDismiss() {
        try {
            dismissed();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void fullScreenClick() {
        try {
            click();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Bidder load errors go through fail, so the fail URL is requested; the description is not
     * used.
     */
    @Override
    public void fullScreenLoadError(String errorDescription) {
        fail();
    }

    /**
     * Passes the current controller field, which onLoaded ignores in favour of the field itself.
     */
    @Override
    public void fullScreenLoadSuccess() {
        onLoaded(mraidInterstitialViewController);
    }

    /**
     * A display error is treated as a dismissal, so any pending reward is still granted.
     */
    @Override
    public void fullScreenDisplayError(String errorDescription) {
        try {
            dismissed();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Takes the currency from the response when one is present, otherwise keeps any pending
     * values. Whatever is still empty falls back to "Dollar" for the type and "1" for the amount.
     */
    @Override
    public void fullScreenReward() {

        if (adResponse != null){
            rewardType = adResponse.getRewardedCurrencyType();
            rewardAmount = adResponse.getRewardedCurrencyAmount();
        }

        if (rewardType == null || rewardType.isEmpty()){
            rewardType = "Dollar";
        }
        if (rewardAmount == null || rewardAmount.isEmpty()){
            rewardAmount = "1";
        }
    }

}
