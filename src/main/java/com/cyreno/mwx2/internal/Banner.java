/*
 * Loads and shows one banner ad, either by requesting it from the ad server through loadAd or by
 * parsing a server payload handed to loadAdPayload. Both paths end in
 * BannerResponseHandler.processResponse, which stores the AdResponse and then either reports a
 * precache to the listener or calls realProcessResponse; precacheLoad later finishes a precached
 * ad the same way. realProcessResponse passes some kinds of ad to a bidder object and loads the
 * rest as HTML into the MRAID controller, whose callbacks fire the impression and click trackers
 * and notify the listener. With a positive refresh interval, a handler thread repeats the same
 * request every interval, postponing while the banner is expanded, until clearBanner stops it.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidBannerListener;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends MWXBanner implements MraidBannerListener {

    /**
     * The only message code the refresh handler acts on; any other code is returned unhandled.
     */
    private static final int REFRESH_AD = 2;

    private Map<String, String> parameters;
    private String adUnitId;
    /**
     * Read by loadAd when it builds the request URL, so setHostname takes effect only for requests
     * started after it is called.
     */
    private String hostname = "https://api.prod.adserver.example/ads/adserver/m/ad";

    /**
     * Seconds between refreshes; zero or less turns refresh off. It is multiplied by 1000 for the
     * handler delay, so 30 gives 30000 ms.
     */
    private int autoRefreshInterval;
    private MWXBannerListener listener;
    private MraidBannerViewController mraidBannerViewController;
    /**
     * Set true only in onLoaded; cleared when a request starts and on any failure.
     */
    private boolean adReady;
    /**
     * Limits click tracking to the first click of each ad; loadAd and loadAdPayload reset it for
     * the next ad.
     */
    private boolean clicked;

    private final Context context;
    /**
     * Atomic because the refresh thread reads it while the controller's expand and collapse
     * callbacks write it.
     */
    private AtomicBoolean expanded;
    /**
     * The current ad. It is null from the start of a request until its response arrives, and after
     * a failure; realProcessResponse needs it to be non-null.
     */
    private AdResponse adResponse;

    private HandlerThread refreshHandlerThread;
    private Handler refreshHandler;

    private MWX2OMManager omManager;

    /**
     * Only precacheAd writes this, so once set it also applies to every later load of this banner,
     * including refreshes.
     */
    private boolean precache;
    /**
     * Kept so that clearBanner can clear whichever bidder realProcessResponse created last.
     */
    private MWX2BannerBidder bannerBidder;

    /**
     * Sets the shared MWXSettings.context before constructing, so that code reading it afterwards
     * sees this context.
     */
    public static Banner getBanner(Context context, String adUnitId, int autoRefreshInterval, Map<String, String> parameters) {
        MWXSettings.context = context;
        return new Banner(context, adUnitId, autoRefreshInterval, parameters);
    }

    public Banner(Context context, String adUnitId, int autoRefreshInterval, Map<String, String> parameters) {
        super(context);
        this.context = context;
        this.adUnitId = adUnitId;
        this.autoRefreshInterval = autoRefreshInterval;
        this.parameters = parameters;

        expanded = new AtomicBoolean();
        omManager = new MWX2OMManager(context);

        // The refresh thread starts with a positive interval; startAdRequest starts it when the
        // interval is raised later through setAutoRefreshInterval.
        if (autoRefreshInterval > 0) {
            startRefreshIntervalThread();
        }
    }

    @Override
    public void allowClicks() {
        if (mraidBannerViewController != null) {
            // Applies only to the current controller; startAdRequest and loadAdPayload each build
            // a new controller, so the flag is not carried over to the next ad.
            mraidBannerViewController.allowClicks = true;
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public void setListener(MWXBannerListener listener) {
        this.listener = listener;
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    @Override
    public void setAutoRefreshInterval(int autoRefreshInterval) {
        this.autoRefreshInterval = autoRefreshInterval;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void precacheAd() {
        // The flag must be set before loading so that processResponse stops at onPrecacheLoaded;
        // the caller then calls precacheLoad to render the stored ad.
        precache = true;
        loadAd(null);
    }

    @Override
    public void precacheLoad() {
        // Call only after onPrecacheLoaded, when a response is stored; realProcessResponse
        // dereferences adResponse.
        realProcessResponse();
    }

    // Each header entry is a single-key object; only its first key is taken.
    private HashMap convertjsonArrayToMap(JSONArray headerArray) {
        HashMap<String, String> hMap = new HashMap();
        try {
            for (int i = 0; i < headerArray.length(); i++) {
                JSONObject json_data = (JSONObject) headerArray.get(i);
                // An empty entry object makes next() throw NoSuchElementException, which is not a
                // JSONException, so it escapes to loadAdPayload's catch and ends in onFailed. A
                // JSONException instead stops the loop and returns the entries read so far.
                String key = json_data.keys().next();
                hMap.put(key, json_data.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hMap;
    }

    /**
     * Turns a missing header into "", so the equals checks below never meet null; an absent
     * X-Precacherequired reads as "" and therefore as false.
     */
    private String getMapValue(HashMap<String, String> hashMap, String key) {
        String value =  hashMap.get(key);
        if (value == null) value = "";
        return value;
    }

    @Override
    public void loadAdPayload(String payload) {
        try {
            clicked = false;
            // Expected shape: an "ads" array whose first element holds a "headers" array of
            // single-key objects and a "payload" string. Only element 0 is used.
            JSONObject json = new JSONObject(payload);
            DefaultAdResponse adResponse = new DefaultAdResponse();
            //Process JSONArray to obtain JSONObject
            JSONArray jArr = json.getJSONArray("ads");
            JSONObject json_data = jArr.getJSONObject(0);

            HashMap<String, String> hMap = convertjsonArrayToMap(json_data.getJSONArray("headers"));
            adResponse.setUrl("");
            adResponse.setClickTrackingUrl(getMapValue(hMap, "X-Clickthrough"));
            adResponse.setImpressionTrackingUrl(getMapValue(hMap, "X-Imptracker"));
            adResponse.setMWX2TrackerUrl(getMapValue(hMap, "X-MWX-Tracker"));
            adResponse.setMWX2FailUrl(getMapValue(hMap, "X-Failurl"));
            // Parsed with the banner defaults, so a missing or non-numeric header gives 25000 ms.
            adResponse.setMWX2AdTimeout(getMapValue(hMap, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_BANNER);
            adResponse.setAdType(getMapValue(hMap, "X-Adtype"));
            adResponse.setMWXNativeBrowserClick(getMapValue(hMap, "MWX-Native-Browser-Click"));

            // Either of the two class names marks the response for the bidder path, and its class
            // data supplies the placement id. Any other value leaves the HTML path.
            if ((getMapValue(hMap, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial")) || (getMapValue(hMap, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial"))) {
                adResponse.setFANAd(true);
                adResponse.setCustomData(getMapValue(hMap, "X-Custom-Event-Class-Data"));
            } else {
                adResponse.setFANAd(false);
            }

            adResponse.setCreativeId(getMapValue(hMap, "X-CreativeId"));

            adResponse.setRewardedCurrencyData(getMapValue(hMap, "x-rewarded-currencies"));

            // setOMEnabled sets the same flag that onLoaded reads through getMWX2EnableOMViewability.
            if ((getMapValue(hMap, "X-MWX-Enable-Om-Viewability").equals("1"))) {
                adResponse.setOMEnabled(true);
            } else {
                adResponse.setOMEnabled(false);
            }

            adResponse.setOMVendorValues(getMapValue(hMap, "X-MWX-Om-Vendor-Values"));

            // Only the exact string "1" enables it; "true" or "" both give false.
            if (getMapValue(hMap, "X-Precacherequired").equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }

            // optString yields "" when the ad has no payload, so the HTML load receives an empty
            // document instead of null.
            adResponse.setResponse(json_data.optString("payload"));
            // The new controller replaces the field, so realProcessResponse renders through it.
            mraidBannerViewController = new MraidBannerViewController(this, context, this);
            mraidBannerViewController.setOmManager(omManager);
            BannerResponseHandler bannerResponseHandler = new BannerResponseHandler(mraidBannerViewController);
            // Runs synchronously, so the precache notice or the render starts before loadAdPayload
            // returns.
            bannerResponseHandler.processResponse(adResponse);
        } catch (Throwable t) {
            t.printStackTrace();
            // Any parse or setup error is reported with a null controller, which clears adResponse
            // but destroys nothing.
            onFailed(null);
        }
    }

    @Override
    public void loadAd(Map<String, String> extraParams) {
        
        // Below KitKat no request is made and the listener gets onBannerFailed at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
            return;
        }

        clicked = false;

        // Locks the banner while parameters, hostname and the controller are read and replaced,
        // the same lock onLoaded and onFailed take.
        synchronized (this) {
            StringBuilder parameterBuilder = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    // Joins entries as key:value with commas, adding a comma only once the builder
                    // is non-empty; {age=25, g=m} gives "age:25,g:m" in the map's iteration order.
                    parameterBuilder.append(String.format(Locale.US, "%s%s:%s", parameterBuilder.length() > 0 ? "," : "", key, parameters.get(key)));
                }
            }
            AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, parameterBuilder.toString());
            adRequestUrlBuilder.setExtraParams(extraParams);
            startAdRequest(adRequestUrlBuilder);
        }
    }

    /**
     * Holds the controller that was current when its request started, so a failure destroys that
     * controller even if a newer one has replaced the field.
     */
    private class BannerResponseHandler implements AdResponseHandler {
        private final MraidBannerViewController mraidBannerViewController;

        public BannerResponseHandler(MraidBannerViewController mraidBannerViewController) {
            this.mraidBannerViewController = mraidBannerViewController;
        }

        @Override
        public void processResponse(AdResponse adResponse) {
            try {
                // Stored first because realProcessResponse, and later precacheLoad, read the field
                // rather than the argument.
                Banner.this.adResponse = adResponse;
                if(precache){
                    if(listener != null){
                        listener.onPrecacheLoaded(Banner.this);
                    }
                }
                else {
                    realProcessResponse();
                }
            }catch(Throwable t){
                t.printStackTrace();
                onFailed(mraidBannerViewController);
            }
        }

        @Override
        public void processError(AdResponse adResponse) {
            Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
            if(precache){
                // On the precache path a failure mirrors onFailed but reports onPrecacheFailed
                // instead of onBannerFailed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    if(listener != null) listener.onPrecacheFailed(Banner.this);
                }
                else {
                    synchronized (this) {
                        if (mraidBannerViewController != null) mraidBannerViewController.destroy();
                        Banner.this.adResponse = null;
                        adReady = false;
                        if (listener != null) listener.onPrecacheFailed(Banner.this);
                    }
                }
            }
            else {
                onFailed(mraidBannerViewController);
            }
        }
    }

    @Override
    public void onLoaded(MraidBannerViewController controller) {
        synchronized (this) {
            // Bidder loads pass a null controller, so they skip both this timer stop and the OM
            // session below.
            if (controller != null) controller.stopFailTimer();
            adReady = true;
            // The impression tracker fires only when the header gave a non-empty URL; getMapValue
            // turns a missing header into "".
            if ((adResponse != null) && (!adResponse.getImpressionTrackingUrl().isEmpty())) {
                final String impressionUrl =  adResponse.getImpressionTrackingUrl();
                TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerResponse(String response) {
                    }

                    @Override
                    public void processTrackerError(Throwable error) {
                        Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                    }
                });
            }

            // Measured through the controller's web view, so a bidder load (null controller) has
            // no OM session.
            if ((controller != null) && (adResponse != null) && adResponse.getMWX2EnableOMViewability() && (omManager != null)) {
                // The order matters: enable, activate, create the session on the controller's web
                // view, start it, and only then record the impression.
                omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                omManager.activate();
                omManager.createDisplaySession(controller.getWebView(), "7.0.2.28");
                omManager.startDisplaySession(controller.getWebView(), null);
                omManager.recordWebImpressionEvent();
            }
            if (listener != null) {
                listener.onBannerLoaded(Banner.this);
            }
        }
    }

    @Override
    public void onFailed(MraidBannerViewController controller) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) listener.onBannerFailed(this);
        }
        else {
            synchronized (this) {
                // Destroys the failed controller and clears the response so that a later
                // precacheLoad cannot render the failed ad.
                if (controller != null) controller.destroy();
                adResponse = null;
                adReady = false;
                if (listener != null) listener.onBannerFailed(this);
            }
        }
    }

    @Override
    public void onClicked(MraidBannerViewController controller) {
        // A second click on the same ad notifies nobody; only loading the next ad resets this
        // flag.
        if (clicked) return;
        clicked = true;

        if (adResponse != null) {
            final String clickTrackingUrl = adResponse.getClickTrackingUrl();
            // Bidder clicks also arrive here, through bidderClicked with a null controller, and
            // are tracked in the same way.
            TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                }
            });
        }
        if (listener != null) {
            listener.onBannerClicked(this);
        }
    }

    @Override
    public void onExpanded(MraidBannerViewController controller) {
        // While this is true the refresh handler postpones requests instead of replacing the
        // expanded ad.
        expanded.getAndSet(true);
        if (listener != null) listener.onBannerExpanded(this);
    }

    @Override
    public void onCollapsed(MraidBannerViewController controller) {
        expanded.getAndSet(false);
        if (listener != null) listener.onBannerCollapsed(this);
    }

    @Override
    public void onBridge(MraidBannerViewController mraidBannerViewController, String command, Map<String, String> params) {
        // Only these two bridge commands are acted on; any other command is ignored.
        if (command.equals("MNHideClose")) {
            mraidBannerViewController.hideCloseButton();
        } else if (command.equals("MNUnhideClose")) {
            mraidBannerViewController.showCloseButton();
        }
    }

    @Override
    public boolean equals(Object object) {
        // Equality rests on the ad unit id alone, matching hashCode, so two banners for the same
        // ad unit count as equal.
        if (this == object) return true;
        if (object instanceof Banner) {
            Banner banner = (Banner) object;
            return adUnitId.equals(banner.adUnitId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return adUnitId.hashCode();
    }

    private void startRefreshIntervalThread() {
        // The handler runs on its own looper, so refresh requests are started from this thread,
        // not from the caller's thread.
        refreshHandlerThread = new HandlerThread("Ad Refresh Interval Thread");
        refreshHandlerThread.start();
        refreshHandler = new Handler(refreshHandlerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message m) {
                if (m.what == REFRESH_AD) {
                    final AdRequestUrlBuilder adRequestUrlBuilder = (AdRequestUrlBuilder) m.obj;
                    // While expanded the same builder is sent again one interval later. With 30 s
                    // and a banner expanded from 25 s to 70 s, the checks at 30 and 60 re-post,
                    // and the request goes out at 90.
                    if (!expanded.get()) {
                        // startAdRequest posts the next refresh message itself, which keeps the
                        // chain going.
                        startAdRequest(adRequestUrlBuilder);
                    } else {
                        Message message = refreshHandler.obtainMessage(REFRESH_AD);
                        message.obj = adRequestUrlBuilder;
                        refreshHandler.sendMessageDelayed(message, autoRefreshInterval * 1000);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void stopRefreshIntervalThread() {
        if (refreshHandler != null) {
            // Drops every pending refresh. Nulling the handler lets startAdRequest start a new
            // thread if refresh is still on.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
        if (refreshHandlerThread != null) {
            // quitSafely still delivers messages already due before the looper stops.
            refreshHandlerThread.quitSafely();
        }
    }

    private void startAdRequest(AdRequestUrlBuilder adRequestUrlBuilder) {
        // Errors while destroying the old controller are swallowed so that the new request still
        // goes out.
        if (mraidBannerViewController != null) {
            try {
                mraidBannerViewController.destroy();
                mraidBannerViewController = null;
            } catch (Throwable ignored) {
            }
        }
        mraidBannerViewController = new MraidBannerViewController(this, context, this);
        mraidBannerViewController.setOmManager(omManager);
        // Cleared before the request so that callbacks for the new ad do not see the previous
        // response.
        adReady = false;
        adResponse = null;

        DefaultRequestHandler requestHandler = new DefaultRequestHandler(adRequestUrlBuilder, new BannerResponseHandler(mraidBannerViewController), MWXContextualParamsUtil.AdType.MWX_BANNER);
        requestHandler.setBidderInfo(bidderInfo);
        requestHandler.execute(RequestData.getInstance(context));
        // Posts the next refresh whether or not this request succeeds. The constructor may already
        // have started the thread, so it is started here only when no handler exists.
        if (autoRefreshInterval > 0) {
            if (refreshHandler == null) startRefreshIntervalThread();
            Message message = refreshHandler.obtainMessage(REFRESH_AD);
            message.obj = adRequestUrlBuilder;
            refreshHandler.sendMessageDelayed(message, autoRefreshInterval * 1000);
        }
    }

    private void realProcessResponse() {

        // The three bidder checks run in a fixed order and the first match wins. The bidder gets
        // the raw payload and placement and reports back through bidderLoaded, bidderError and
        // bidderClicked.
        if (adResponse.isGoogleAd()) {
            bannerBidder = new MWX2GoogleBanner();
            bannerBidder.init(this, adResponse.getResponse(), adResponse.getPlacement());
            bannerBidder.processPayload();
            return;
        }

        if (adResponse.isVungleAd()) {
            bannerBidder = new MWX2VungleBanner();
            bannerBidder.init(this, adResponse.getResponse(), adResponse.getPlacement());
            bannerBidder.processPayload();
            return;
        }

        if (adResponse.isFANAd()) {
            bannerBidder = new MWX2FANBanner();
            bannerBidder.init(this, adResponse.getResponse(), adResponse.getPlacement());
            bannerBidder.processPayload();
            return;
        }

        Uri adUri = Uri.parse(adResponse.getUrl());
        mraidBannerViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
        mraidBannerViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US, "%s://%s%s", adUri.getScheme(), adUri.getHost(), adUri.getPort() == -1 ? "" : ":" + adUri.getPort()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout());
    }

    /**
     * Bidder callbacks pass a null controller, so onLoaded skips the fail timer and OM, and
     * onFailed destroys nothing.
     */
    protected void bidderLoaded() {onLoaded(null);}

    protected void bidderError(String error) {onFailed(null);}

    protected void bidderClicked(){onClicked(null);}

    @Override
    public void clearBanner() {
        // Clears the bidder, if one was created, and then stops the refresh thread so that no
        // further requests go out.
        if (bannerBidder != null) {
            bannerBidder.clearBanner();
        }
        stopRefreshIntervalThread();
    }
}
