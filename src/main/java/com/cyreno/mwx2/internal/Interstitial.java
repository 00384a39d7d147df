/*
 * Loads and shows one interstitial ad through one of two entry points. loadAd sends a network
 * request whose result reaches processAd, while loadAdPayload parses a supplied JSON payload into
 * a DefaultAdResponse and also ends in processAd. processAd either hands the response to a
 * network-specific full-screen bidder or loads its HTML into an MRAID view controller. Both
 * renderers report back through the same callbacks (onLoaded, onFailed, onShown, onClick,
 * onDismiss), which fire tracker URLs, drive the OM manager and notify the
 * MWXInterstitialListener. adResponse, the controller, the bidder and adReady are shared across
 * these paths, partly under synchronized(this), and showAd only acts once a bidder exists or
 * onLoaded has set adReady.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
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

/**
 * Implements both listener interfaces, so the MRAID and bidder paths feed the same callback
 * methods below.
 */
public class Interstitial extends MWXInterstitial implements MraidInterstitialListener, MWFullScreenBidderListener {
    private final Context context;
    private String adUnitId;
    private Map<String,String> parameters;
    private String hostname;
    private MWXInterstitialListener listener;
    private MraidInterstitialViewController mraidInterstitialViewController;
    private DefaultRequestHandler requestHandler;
    private AdResponse adResponse;
    private MWXFullScreenBidder fullScreenBidder;
    /**
     * Set true only in onLoaded; cleared by onFailed, onDismiss, onDismissed and cleanup, and
     * checked by showAd before showing the MRAID controller.
     */
    private boolean adReady;
    /**
     * Created with the caller's context in the constructor and nulled by cleanup, which is why
     * each use below checks it for null first.
     */
    MWX2OMManager omManager;

    public static Interstitial getInterstitial(Context context, String adUnitId, Map<String,String> parameters) {
        // The static setting receives the caller's context as passed, while the instance itself
        // keeps only the application context.
        MWXSettings.context = context;
        return new Interstitial(context, adUnitId, parameters);
    }

    public Interstitial(Context context, String adUnitId, Map<String,String> parameters) {
        // Holding the application context keeps the caller's Activity out of this object's fields.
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
    public void setListener(MWXInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isAdReady() {
        // A missing response overrides the flag, so after loadAd clears adResponse this returns
        // false even though adReady has not been reset yet.
        if ( adResponse == null ) {
            return false;
        }
        return adReady;
    }

    @Override
    public void cleanup() {
        if ( fullScreenBidder != null ) {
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

    public Map<String,String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void loadAd() {
        // Any Throwable from request setup is printed and swallowed, so callers never see an
        // exception from this overload.
        try {
            loadAd(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void loadAdFromActivity(Activity activity) {
        // Loading is posted to the Activity's UI thread, so this call can return before the
        // request has been built.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    /**
     * Requires fullScreenBidder to have been set by processAd; the try covers posting the
     * Runnable, not exceptions thrown inside run().
     */
    public void loadBidderPayload(Activity activity) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fullScreenBidder.processPayload();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Maps [{"X-A":"1"},{"X-B":"2"}] to {X-A=1, X-B=2}. Only the first key of each object is read,
     * a repeated key overwrites the earlier value, and a JSONException stops the loop and returns
     * the entries gathered so far.
     */
    private HashMap convertjsonArrayToMap(JSONArray jsonArray){
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject obj = null;
        try {
            for(int i=0; i<jsonArray.length(); i++)
            {
                obj = (JSONObject) jsonArray.get(i);
                String key = obj.keys().next();
                map.put(key, obj.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Absent headers come back as "", so the equals checks and setters in loadAdPayload never
     * receive null.
     */
    private String getMapValue( HashMap<String,String> map, String key) {
        String value = map.get(key);
        if ( value == null ) {
            value = "";
        }
        return value;
    }

    /**
     * Builds a response without a network request from the first element of "ads", its "headers"
     * array and its "payload" string; an existing controller is reused here, whereas loadAd always
     * creates a new one.
     */
    public void loadAdPayload(String payload) {
        try {
            if ( mraidInterstitialViewController == null ) {
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            }
            // A parse problem such as a missing "ads" key, an empty array or a non-object header
            // entry lands in the catch, which reports failure through onFailed.
            JSONObject adResponseJson = new JSONObject(payload);
            DefaultAdResponse adResponse = new DefaultAdResponse();

            JSONArray ads = adResponseJson.getJSONArray("ads");
            JSONObject ad = ads.getJSONObject(0);
            JSONArray array = ad.getJSONArray("headers");
            HashMap map = convertjsonArrayToMap(array);
            // A supplied payload has no request URL, and processAd parses this empty value for the
            // host of the HTML base URL.
            adResponse.setUrl("");
            adResponse.setClickTrackingUrl(getMapValue(map, "X-Clickthrough"));
            adResponse.setImpressionTrackingUrl(getMapValue(map, "X-Imptracker"));
            adResponse.setMWX2TrackerUrl(getMapValue(map, "X-MWX-Tracker"));
            adResponse.setMWX2FailUrl(getMapValue(map, "X-Failurl"));
            adResponse.setMWX2AdTimeout(getMapValue(map, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            adResponse.setAdType(getMapValue(map, "X-Adtype"));

            // Only the exact string "1" turns a flag on; any other value, including an absent
            // header, leaves it false.
            if (getMapValue(map, "X-Precacherequired").equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }

            if (getMapValue(map, "X-Vastvideoplayer").equals("1")) {
                adResponse.setVASTVideoPlayer(true);
            } else {
                adResponse.setVASTVideoPlayer(false);
            }

            adResponse.setMWXNativeBrowserClick(getMapValue(map, "MWX-Native-Browser-Click"));

            // Either of the two class names marks the response as the first bidder network, which
            // makes processAd take its first bidder branch; custom data is stored only in that
            // case.
            if (getMapValue(map, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    getMapValue(map, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
                adResponse.setFANAd(true);
                adResponse.setCustomData(getMapValue(map, "X-Custom-Event-Class-Data"));
            } else {
                adResponse.setFANAd(false);
            }

            adResponse.setCreativeId(getMapValue(map, "X-CreativeId"));

            adResponse.setRewardedCurrencyData(getMapValue(map, "x-rewarded-currencies"));

            if (getMapValue(map, "X-MWX-Enable-Om-Viewability").equals("1")) {
                adResponse.setOMEnabled(true);
            } else {
                adResponse.setOMEnabled(false);
            }
            adResponse.setOMVendorValues(getMapValue(map, "X-MWX-Om-Vendor-Values"));

            if (getMapValue(map, "X-Precacherequired").equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }

            // optString yields "" when "payload" is absent, so a missing creative reaches
            // processAd as an empty string instead of failing the parse.
            adResponse.setResponse(ad.optString("payload"));
            processAd(adResponse);
        } catch (Throwable t) {
            onFailed(mraidInterstitialViewController);
            t.printStackTrace();
        }
    }

    private void processAd(AdResponse adResponse) {
        try {
            Log.d("MWX2", String.format(Locale.US, "requested interstitial ad %s", adResponse.getUrl()));

            // The response is stored before the renderer is chosen so that later callbacks
            // (onLoaded, onShown, onClick, fail) can read its tracker URLs and flags.
            this.adResponse = adResponse;
            Uri url = Uri.parse(adResponse.getUrl());

            // Network checks run in this order, and the first match picks the bidder; a response
            // for none of them drops the bidder of an earlier one.
            fullScreenBidder = null;
            if (adResponse.isFANAd()) {
                // facebook network
                fullScreenBidder = new MWXFANFullScreen();
            } else if (adResponse.isUnityAd()) {
                fullScreenBidder = new MWXUnityFullScreen();
            } else if (adResponse.isVungleAd()) {
                fullScreenBidder = new MWXVungleFullScreen();
            }
            else if (adResponse.isGoogleAd()) {
                fullScreenBidder = new MWXGoogleFullScreen();
            }

            if (fullScreenBidder != null) {
                // The bidder gets this object as its listener, so its load result returns through
                // fullScreenLoadSuccess or fullScreenLoadError; processing of the payload is then
                // posted to unityActivity's UI thread.
                fullScreenBidder.init(this, unityActivity, adResponse.getResponse(), adResponse.getPlacement(), false);
                loadBidderPayload(unityActivity);
            }
            else {
                // do we have a controller still?
                if (mraidInterstitialViewController == null)
                {
                    // The field is null once onFailed, onDismiss or cleanup has run; the response
                    // then stays stored, but nothing is rendered and the listener is not told.
                    Log.d("MWX2", "mraidInterstitialViewController is null");
                }
                else {
                    // load the html
                    mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
                    mraidInterstitialViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US, "%s://%s", "https", url.getHost()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired());
                }
            }
        } catch (Throwable t) {
            // Exceptions here are only printed; no failure callback reaches the listener from this
            // path.
            t.printStackTrace();
        }
    }

    /**
     * Base handler whose methods only log; loadAd passes an anonymous subclass that overrides both
     * methods.
     */
    private class InterstitialAdResponseHandler implements AdResponseHandler {
        @Override
        public void processResponse(AdResponse adResponse) {
            Log.e("MWX2", "failed to overrride processResponse");
        }

        @Override
        public void processError(AdResponse adResponse) {
            Log.e("MWX2", "failed to overrride processError");
        }
    }

    @Override
    public void loadAd(Map<String,String> extraParams) {
        // Below KitKat the load fails at once, and onFailed on that branch only notifies the
        // listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
            return;
        }
        synchronized (this) {
            // A handler from an earlier load is only logged and is then replaced below.
            if ( requestHandler != null ) {
                Log.e("MWX2", "interstitial requestHandler is not null");
            }
            // Flattens parameters to "k1:v1,k2:v2", adding the comma only once sb is non-empty, so
            // {a=1, b=2} gives a:1,b:2 in the map's iteration order.
            StringBuilder sb = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    sb.append(String.format(Locale.US, "%s%s:%s", (sb.length() > 0 ? "," : ""), key, parameters.get(key)));
                }
            }
            AdRequestUrlBuilder builder = new AdRequestUrlBuilder(context, hostname,
                    adUnitId, sb.toString());
            builder.setExtraParams(extraParams);
            // Each request gets a new controller, and processAd later loads the returned HTML into
            // whichever controller the field holds at that moment.
            mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            requestHandler = new DefaultRequestHandler(builder, new InterstitialAdResponseHandler() {
                @Override
                public void processResponse(AdResponse adResponse) {
                    processAd(adResponse);
                }

                @Override
                public void processError(AdResponse adResponse) {
                    Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
                    // onFailed destroys the controller, clears the load state and notifies the
                    // listener.
                    onFailed(mraidInterstitialViewController);
                }
            }, MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            // Clearing the old response keeps isAdReady false until processAd stores the new one.
            adResponse = null;

            // bidderInfo is attached before execute, and the result arrives in the processResponse
            // or processError override above.
            requestHandler.setBidderInfo(bidderInfo);
            requestHandler.execute(RequestData.getInstance(context));
        }
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    @Override
    public void showAd() {
        synchronized (this) {
            // A bidder takes priority over the MRAID path. If display() returns false, the ad is
            // handled as a dismissal so the listener still receives onInterstitialDismissed.
            if (fullScreenBidder != null) {
                if (fullScreenBidder.display()) {
                    impression();
                } else {
                    dismissed();
                }
            } else if (adReady) {
                mraidInterstitialViewController.show();
            }
        }
    }

    /**
     * Makes the same choice as showAd, but runs the display on the Activity's UI thread and
     * without taking the lock.
     */
    public void showAdFromActivity(final Activity activity) {
        if ( fullScreenBidder != null ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( fullScreenBidder.display() ) {
                        impression();
                    } else {
                        dismissed();
                    }
                }
            });
        } else if ( adReady ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mraidInterstitialViewController.show();
                }
            });
        }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    @Override
    public void onLoaded(MraidInterstitialViewController mraidInterstitialViewController) {
        synchronized (this) {
            // Also reached from fullScreenLoadSuccess with the field, so a bidder load is reported
            // to the listener only while a controller still exists.
            if (this.mraidInterstitialViewController == null) {
                return;
            }
            this.mraidInterstitialViewController.stopFailTimer();

            adReady = true;
            if (listener != null) {
                listener.onInterstitialLoaded(this);
            }
        }
        // OM setup runs outside the lock, after the listener has been told, and only when the
        // response enables OM viewability. VAST-video responses get a video session that includes
        // the close button, and other responses get a display session.
        if ( adResponse != null  && adResponse.getMWX2EnableOMViewability()) {

            if (omManager != null) {
                omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                omManager.setVendorValues(adResponse.getOMVendorValues());
                omManager.setAdType(adResponse.getAdType());

                omManager.activate();

                if (adResponse.getVASTVideoPlayer()) {
                    omManager.createVideoSession(this.mraidInterstitialViewController.getWebView(),
                            this.mraidInterstitialViewController.getCloseButton(), "7.0.2.28");
                    omManager.startVideoSession();
                }
                else {
                    omManager.createDisplaySession(this.mraidInterstitialViewController.getWebView(), "7.0.2.28");
                    omManager.startDisplaySession(this.mraidInterstitialViewController.getWebView(), this.mraidInterstitialViewController.getCloseButton());
                }
            }
        }
    }

    @Override
    public void onFailed(MraidInterstitialViewController mraidInterstitialViewController) {
        // The parameter is ignored in favour of the field, and errors from stopFailTimer are
        // swallowed so the listener still hears of the failure.
        try {
            if (this.mraidInterstitialViewController != null) {
                this.mraidInterstitialViewController.stopFailTimer();
            }
        } catch (Throwable ignored) {
        }

        // Nothing was created below KitKat, so the failure only reaches the listener.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            if (listener != null) {
                listener.onInterstitialFailed(this);
            }
            return;
        }
        synchronized (this) {
            // Destroys the controller and clears all load state, so isAdReady becomes false and a
            // later loadAd starts from scratch.
            if ( this.mraidInterstitialViewController != null ) {
                this.mraidInterstitialViewController.destroy();
                this.mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
            adReady = false;
            if (listener != null ) {
                listener.onInterstitialFailed(this);
            }
        }
    }

    @Override
    public void onShow(MraidInterstitialViewController mraidInterstitialViewController) {
        if (listener != null) {
            listener.onInterstitialShow(this);
        }
    }

    @Override
    public void onShown(MraidInterstitialViewController mraidInterstitialViewController) {
        // Being off the main thread is only logged; tracking below still runs.
        if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            Log.d("MWX2", "onShown not on main thread");
        }
        if (adResponse != null) {
            final String impressionUrl = adResponse.getImpressionTrackingUrl();
            // The impression tracker is fire-and-forget, and a failed request is only logged.
            TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String responseStr) {
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                }
            });

            // The OM impression kind follows the response: a native event for VAST video and a web
            // event otherwise.
            if (omManager != null) {
                if (adResponse.getVASTVideoPlayer()) {
                    omManager.recordNativeImpressionEvent();
                } else {
                    omManager.recordWebImpressionEvent();
                }
            }
            if (adResponse.getVASTVideoPlayer()) {
                // These values go to static MWXContextualParamsUtil state, so they are shared
                // beyond this instance.
                MWXContextualParamsUtil.setLastVastClickType(0);
                MWXContextualParamsUtil.setLastVastSkip(1);
            }
        }

        // The field, not the parameter: impression() passes null for bidder impressions.
        if (listener != null && this.mraidInterstitialViewController != null) {
            listener.onInterstitialShown(this);
        }
    }

    @Override
    public void onClick(MraidInterstitialViewController mraidInterstitialViewController) {
        // The click tracker fires whenever a response exists, even when no listener is notified
        // below.
        if (adResponse != null) {
            final String clickTrackingUrl = adResponse.getClickTrackingUrl();
            TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String responseStr) {
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                }
            });
        }
        // Checks the field rather than the parameter, so bidder clicks, which pass null, still
        // reach the listener while a controller exists.
        if (listener != null && this.mraidInterstitialViewController != null) {
            listener.onInterstitialClicked(this);
        }
    }

    @Override
    public void onDismiss(MraidInterstitialViewController mraidInterstitialViewController) {
        // Sends the dismiss tracker, then tears down under the lock. dismissed() runs this
        // teardown before onDismissed notifies the listener.
        if (adResponse != null && adResponse.getMWX2TrackerUrl() != null) {
            final String mwx2TrackerUrl = adResponse.getMWX2TrackerUrl();
            TrackerRequestHandler.track(mwx2TrackerUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String responseStr) {

                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to dismiss %s", mwx2TrackerUrl));
                }
            });
        }
        synchronized (this) {
            adReady = false;
            if (this.mraidInterstitialViewController != null) {
                this.mraidInterstitialViewController.destroy();
                this.mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
        }
    }

    @Override
    public void onDismissed(MraidInterstitialViewController mraidInterstitialViewController) {
        adReady = false;
        if (listener != null) {
            listener.onInterstitialDismissed(Interstitial.this);
        }
    }

    @Override
    public void onBridge(MraidInterstitialViewController mraidInterstitialViewController, String command, Map<String, String> params) {
        // Only these two commands are acted on, using the controller that raised them; any other
        // command is ignored.
        if ( command.equals("MNHideClose")) {
            mraidInterstitialViewController.hideCloseButton();
        } else if ( command.equals("MNUnhideClose")) {
            mraidInterstitialViewController.showCloseButton();
        }
    }

    @Override
    public void impression() {
        onShown(null);
    }

    @Override
    public void click() {
        onClick(null);
    }

    @Override
    public void dismissed() {
        onDismiss(null);
        onDismissed(null);
    }

    @Override
    public void fail( String errorMsg) {
        try {
            // Without a response there is no fail URL and onFailed is skipped, so the listener is
            // not told in this case.
            if ( adResponse == null ) {
                Log.e("MWX2", "adResponse is null handling fail");
                return;
            }
            String url = adResponse.getMWX2FailUrl();
            if ( url != null && !url.isEmpty() ) {
                if ( errorMsg != null ) {
                    url += "&failreason=" + Uri.encode(errorMsg);
                }
                TrackerRequestHandler.track(url, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerResponse(String response) {
                    }

                    @Override
                    public void processTrackerError(Throwable e) {
                        Log.e("MWX2", "Error sending fail url: " + e.toString());
                    }
                });
            }
            // The listener is notified whether or not a fail URL was sent.
            onFailed(null);
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
    }

    @Override
    public void fullScreenDismiss() {
        try {
            dismissed();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void fullScreenClick() {
        try {
            click();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void fullScreenLoadError( String errorMessage ) {
        fail(errorMessage);
    }

    @Override
    public void fullScreenLoadSuccess() {
        onLoaded(mraidInterstitialViewController);
    }

    @Override
    public void fullScreenDisplayError( String errorMessage ) {
        try {
            dismissed();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void fullScreenReward() {
    }
}
