package com.cyreno.mwx2.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.iab.omid.library.mobilityware.Omid;
import com.iab.omid.library.mobilityware.adsession.AdEvents;
import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.AdSessionConfiguration;
import com.iab.omid.library.mobilityware.adsession.AdSessionContext;
import com.iab.omid.library.mobilityware.adsession.CreativeType;
import com.iab.omid.library.mobilityware.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.mobilityware.adsession.ImpressionType;
import com.iab.omid.library.mobilityware.adsession.Owner;
import com.iab.omid.library.mobilityware.adsession.Partner;
import com.iab.omid.library.mobilityware.adsession.VerificationScriptResource;
import com.iab.omid.library.mobilityware.adsession.media.InteractionType;
import com.iab.omid.library.mobilityware.adsession.media.MediaEvents;
import com.iab.omid.library.mobilityware.adsession.media.Position;
import com.iab.omid.library.mobilityware.adsession.media.VastProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Wraps the OM SDK measurement sessions for one ad, HTML display or native video; every public
 * step is a no-op unless isEnabled() holds.
 */
public class MWX2OMManager {
  private static final String OM_JS_URL = "https://om.sdkhost.example/v1.3/Service/omsdk-v1.js";
  private static final int DEFAULT_SKIP_TIME = 5;
  private static boolean enableOMFromOptions = true;
  private static final String TAG = MWX2OMManager.class.getSimpleName();
  /**
   * Shared by all instances: the SDK is activated once per process, and later instances reuse the
   * result.
   */
  private static boolean sActivated;
  /**
   * Filled asynchronously by downloadJavascript; video sessions cannot be created while it is null
   * or empty.
   */
  static String omidJS = null;
  private Context context;
  private AdSessionContext webAdSessionContext = null;
  private AdSessionConfiguration webAdSessionConfiguration = null;
  private AdSessionContext videoAdSessionContext = null;
  private AdSession webAdSession = null;
  private AdSession videoAdSession = null;
  private AdEvents adEvents;
  private VastProperties vProps = null;
  private MediaEvents mediaEvents = null;

  private String vendorValues;
  private String adType;
  private boolean isEnabled = false;
  private boolean firstQuartileViewed = false;
  private boolean midpointViewed = false;
  private boolean thirdQuartileViewed = false;
  private boolean hasStarted;
  private boolean isPaused;
  private boolean isComplete;
  private SettingsContentObserver settingsContentObserver;


  MWX2OMManager(Context context) {
    this.context = context;
  }


  public static void setEnableOMFromOptions(boolean enable) {
    MWX2OMManager.enableOMFromOptions = enable;
  }

  /**
   * Sets the om enabled.
   *
   * @param enabled the new om enabled
   */
  void setOmEnabled(boolean enabled) {
    this.isEnabled = enabled;
  }

  boolean activate() {
    try {
      // Once activation succeeds it is not retried; after a failure the next call tries again.
      if (!sActivated) {
        Omid.activate(this.context.getApplicationContext());
        sActivated = Omid.isActive();
        logEvent("activate", sActivated);
      }
    } catch (Exception e) {
      sActivated = false;
      logEvent("activate", false);
    }

    return sActivated;
  }

  public void setAdType(String adType) {
    this.adType = adType;
  }

  void setVendorValues(String vendorValues) {
    this.vendorValues = vendorValues;
  }

  public void createDisplaySession(WebView webView, String sdkVersion) {
    if (!isEnabled()) {
      return;
    }

    if (sActivated) {
      try {
        // Create the HTML session context, passing in the partner name and version.

        webAdSessionContext = AdSessionContext.createHtmlAdSessionContext(
            Partner.createPartner("CyreNo", sdkVersion), webView, "");

        // Configure the display session: impressions are owned natively, there are no media events.

        webAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.HTML_DISPLAY, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE,
            false);
        logEvent("createDisplaySession", true);
      } catch (Exception e) {
        // Any failure turns measurement off for this instance, so later calls return early and do
        // not act on a half-built session.
        this.isEnabled = false;
        logEvent("createDisplaySession", false);
      }
    }

  }

  /**
   * Start display session.
   *
   * @param webView the web view
   */
  void startDisplaySession(WebView webView, ImageButton ibClose) {
    if (!isEnabled()) {
      return;
    }

    try {
      // The session is created once and reused, so calling start again registers the view on the
      // same session.
      if (webAdSession == null) {
        webAdSession = AdSession.createAdSession(webAdSessionConfiguration, webAdSessionContext);
      }
      // The close button is declared as a friendly obstruction so it does not count against the
      // ad's measured viewability.
      if (ibClose != null) {
        webAdSession.addFriendlyObstruction(ibClose, FriendlyObstructionPurpose.CLOSE_AD, null);
      }
      webAdSession.registerAdView(webView);
      webAdSession.start();
      logEvent("startDisplaySession", true);

    } catch (Exception e) {
      this.isEnabled = false;
      logEvent("startDisplaySession", false);
    }
  }

  /**
   * Record web impression event.
   */
  void recordWebImpressionEvent() {
    if (!isEnabled()) {
      return;
    }

    try {
      // With no started display session the success is still logged, but no events are sent.
      if (webAdSession != null) {
        // Create AdEvents.
        AdEvents adEvents = AdEvents.createAdEvents(webAdSession);
        adEvents.loaded();
        adEvents.impressionOccurred();
      }
      logEvent("recordWebImpressionEvent", true);
    } catch (Exception e) {
      logEvent("recordWebImpressionEvent", false);
    }
  }

  /**
   * End display session.
   */
  public void endDisplaySession() {
    if (!isEnabled()) {
      return;
    }

    try {
      if (webAdSession != null) {
        webAdSession.finish();
        webAdSession = null;
        logEvent("endDisplaySession", true);
      }
    } catch (Exception e) {
      logEvent("endDisplaySession", false);
    }
  }

  /**
   * Creates the session for a video ad, using a native session context.
   *
   * @param videoPlayer The view holding the video player
   */
  public void createVideoSession(View videoPlayer, ImageButton ibClose, String sdkVersion) {
    if (!isEnabled()) {
      return;
    }

    // Video measurement needs vendor JSON; a null or empty value disables this instance rather
    // than creating a session.
    if (sActivated &&(vendorValues != null && !vendorValues.isEmpty())) {
      try {
        Partner partner = Partner.createPartner("CyreNo", sdkVersion);

        List<VerificationScriptResource> scripts = new ArrayList<>();
        JSONObject vendor = new JSONObject(vendorValues);

        // vendorKey and vendorURL are required, and a missing one throws and disables measurement;
        // params falls back to "{}".
        String vendorKey = vendor.getString("vendorKey");
        String params = "{}";
        try {
          params = vendor.getString("params");
        } catch (Throwable t) {
          // allow no params
        }
        String vendorURL = vendor.getString("vendorURL");

        // The verification script is added only for URLs containing this marker; otherwise the
        // session has no scripts.
        if (vendorURL.contains("validation-verification")) {
          VerificationScriptResource scriptRes =
              VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey,
                  new URL(vendorURL), params);
          scripts.add(scriptRes);
        }

        // Without the downloaded script no context is built, and the null context check below
        // skips session creation without disabling.
        if (omidJS != null && !omidJS.isEmpty()) {
          videoAdSessionContext = AdSessionContext.createNativeAdSessionContext(partner, omidJS, scripts, null);
        }

        AdSessionConfiguration config = AdSessionConfiguration
            .createAdSessionConfiguration(CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER,
                Owner.NATIVE, Owner.NATIVE, false);

        if (videoAdSession == null && videoAdSessionContext != null) {
          videoAdSession = AdSession.createAdSession(config, videoAdSessionContext);

          videoAdSession.registerAdView(videoPlayer);
          videoAdSession.addFriendlyObstruction(ibClose, FriendlyObstructionPurpose.CLOSE_AD, null);

          // Rewarded video is declared non-skippable; other types are skippable after
          // DEFAULT_SKIP_TIME seconds.
          if (adType.equals("rewarded_video")) {
            this.vProps = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
          } else {
            this.vProps =
                VastProperties.createVastPropertiesForSkippableMedia(DEFAULT_SKIP_TIME, true,
                    Position.STANDALONE);
          }

          this.mediaEvents = MediaEvents.createMediaEvents(videoAdSession);
          logEvent("createVideoSession", true);
        }
      } catch (Exception e) {
        logEvent("createVideoSession", false);
        this.isEnabled = false;
      }
    } else {
      this.isEnabled = false;
      logEvent("createVideoSession - Invalid vendorValues", false);
    }
  }


  /**
   * Start video session.
   */
  void startVideoSession() {
    if (!isEnabled()) {
      return;
    }

    try {
      // Quartile flags are cleared so a restarted session reports each quartile again.
      this.firstQuartileViewed = false;
      this.midpointViewed = false;
      this.thirdQuartileViewed = false;

      // This throws if no video session was created; the catch then disables measurement before
      // an observer is registered.
      videoAdSession.start();

      // Observing all system settings means any settings change, not only volume, sends a volume
      // event. A second start replaces the observer of the first.
      if (settingsContentObserver != null) {
        this.context.getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
      }
      settingsContentObserver = new SettingsContentObserver(new Handler());
      this.context.getApplicationContext().getContentResolver().registerContentObserver(
          Settings.System.CONTENT_URI, true, settingsContentObserver);
      logEvent("startVideoSession", true);
    } catch (Exception e) {
      this.isEnabled = false;
      logEvent("startVideoSession", false);
    }
  }


  /**
   * Record native impression event.
   */
  void recordNativeImpressionEvent() {
    if (!isEnabled()) {
      return;
    }

    try {
      if (videoAdSession != null) {
        adEvents = AdEvents.createAdEvents(videoAdSession);
        adEvents.impressionOccurred();
      }
      logEvent("recordNativeImpressionEvent", true);
    } catch (Exception e) {
      logEvent("recordNativeImpressionEvent", false);
    }
  }

  /**
   * Fire event for adjusting the media volume.
   */
  private void fireEventAdjustVolume() {
    if (!isEnabled()) {
      return;
    }

    try {
      if (this.mediaEvents != null) {
        // The reported volume is fixed at 1.0, whatever the actual device volume.
        this.mediaEvents.volumeChange(1.0f); //Always send 1.0f.
      }
    } catch (Exception t) {
      t.printStackTrace();
    }
  }

  /**
   * Fire video event.
   *
   * @param event the event
   */
  public void fireVideoEvent(VideoEvent event) {
    if (!isEnabled()) {
      return;
    }

    if (this.mediaEvents != null) {
      try {
        switch (event) {
          case AD_LOADED:
            this.mediaEvents.loaded(this.vProps);
            break;
          case AD_STARTED:
            this.hasStarted = true;
            // Clearing completion on start lets a replay report skip again.
            this.isComplete = false;  //just in case we replay a video.
            this.mediaEvents.start(1, 1);
            break;
          case AD_FIRST_QUARTILE:
            // Each quartile is sent at most once per session, even if the player reports it
            // repeatedly.
            if (!this.firstQuartileViewed) {
              this.mediaEvents.firstQuartile();
              this.firstQuartileViewed = true;
            }
            break;
          case AD_MIDPOINT:
            if (!this.midpointViewed) {
              this.mediaEvents.midpoint();
              this.midpointViewed = true;
            }
            break;
          case AD_THIRD_QUARTILE:
            if (!this.thirdQuartileViewed) {
              this.mediaEvents.thirdQuartile();
              this.thirdQuartileViewed = true;
            }
            break;
          case AD_COMPLETE:
            this.isComplete = true;
            this.mediaEvents.complete();
            break;
          case AD_PAUSED:
            // Pauses after the third quartile are not reported, and consecutive pauses send only
            // one event.
            if (!this.isPaused && !this.thirdQuartileViewed) {
              this.mediaEvents.pause();
              this.isPaused = true;
            }
            break;
          case AD_RESUMED:
            if (this.isPaused) {
              this.mediaEvents.resume();
              this.isPaused = false;
            } else {
              // A resume without a prior pause counts as the start if none was sent yet.
              if (!this.hasStarted) {
                // Recursive call; the hasStarted check above stops it from looping.
                this.fireVideoEvent(VideoEvent.AD_STARTED);
              }
            }
            break;
          case AD_SKIPPED:
            // A skip after completion is dropped.
            if (!this.isComplete) { //skipped event should never be fired after complete is sent.
              this.mediaEvents.skipped();
            }
            break;
          case AD_CLICKED:
            this.mediaEvents.adUserInteraction(InteractionType.CLICK);
            break;
          case AD_VOLUME_CHANGED:
            fireEventAdjustVolume();
            break;
          default:
            Log.d(TAG, "Unexpected video event: " + event.getEventName());
        }
        logEvent("fireVideoEvent: " + event.getEventName(), true);
      } catch (Exception e) {
        logEvent("fireVideoEvent: " + event.getEventName() + " : " + e.getMessage(), false);
      }
    }
  }

  /**
   * End video session.
   */
  public void endVideoSession() {
    if (!isEnabled()) {
      return;
    }

    try {
      if (videoAdSession != null) {
        // startVideoSession registers the observer only once a session has started.
        videoAdSession.finish();

        videoAdSession = null;
        adEvents = null;
        mediaEvents = null;

        this.firstQuartileViewed = false;
        this.midpointViewed = false;
        this.thirdQuartileViewed = false;

        this.context.getApplicationContext().getContentResolver()
            .unregisterContentObserver(settingsContentObserver);
        logEvent("endVideoSession", true);
      }
    } catch (Exception e) {
      logEvent("endVideoSession", false);
    }
  }

  /**
   * Log event.
   *
   * @param event the event
   * @param success the success
   */
  private void logEvent(String event, boolean success) {
    String msg = success ? "SUCCESSFUL" : "FAILED";
    Log.d(TAG, String.format(Locale.US, "%s: %s.", event, msg));
  }

  /**
   * Checks if is enabled.
   *
   * @return true, if is enabled
   */
  public boolean isEnabled() {
    // All three conditions must hold: the global option, this instance's flag, and process-wide
    // SDK activation.
    return enableOMFromOptions && this.isEnabled && sActivated;
  }

  /**
   * Starts downloading the OM SDK script unless it is already loaded.
   */
  static void downloadJavascript() {
    // Skips the download when the script is already present; a download still in flight does not
    // stop a second one.
    if (omidJS == null || omidJS.isEmpty()) {
      new GetJavascriptFromNetworkTask().execute();
    }
  }

  /**
   * Watches system settings and reports volume changes to the video session.
   */
  public class SettingsContentObserver extends ContentObserver {

    SettingsContentObserver(Handler handler) {
      super(handler);
    }

    @Override
    public boolean deliverSelfNotifications() {
      return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      // Volume events are sent only while measurement is still enabled.
      if (isEnabled()) {
        fireEventAdjustVolume();
      }
    }
  }

  /**
   * The Enum VideoEvent.
   */
  public enum VideoEvent {
    // Fired when the ad is loaded and ready to start.
    AD_LOADED(1, "LoadedEvent"),
    // Fired when the ad starts to play.
    AD_STARTED(2, "StartedEvent"),
    // Fired when the ad's current time has reached 25%.
    AD_FIRST_QUARTILE(3, "FirstQuartileEvent"),
    // Fired when the ad's current time has reached 50%.
    AD_MIDPOINT(4, "MidpointEvent"),
    // Fired when the ad's current time has reached 75%.
    AD_THIRD_QUARTILE(5, "ThirdQuartileEvent"),
    // Called when the ad has reached the end of the loop.
    AD_COMPLETE(6, "CompleteEvent"),
    // Called when the video ad is paused.
    AD_PAUSED(7, "PausedEvent"),
    // Called when the user resumed the video ad.
    AD_RESUMED(8, "ResumeEvent"),
    // Called when the ad has skipped.
    AD_SKIPPED(9, "SkippedEvent"),
    // Called when ad is clicked.
    AD_CLICKED(10, "ClickEvent"),
    // Fired when the ad's volume has changed
    AD_VOLUME_CHANGED(11, "VolumeChangeEvent");

    private Integer id;
    private String eventName;

    VideoEvent(Integer id, String eventName) {
      this.id = id;
      this.eventName = eventName;
    }

    public String getEventName() {
      return eventName;
    }

    public Integer getId() {
      return id;
    }
  }

  /**
   * Downloads the OM SDK script and stores it in omidJS.
   */
  static class GetJavascriptFromNetworkTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
      try {
        URL url = new URL(OM_JS_URL);
        HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        StringBuilder omJS = new StringBuilder();

        BufferedReader reader =
            new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

        String line;
        try {
          while ((line = reader.readLine()) != null) {
            // readLine strips line breaks; they are put back so a // comment ends at its line.
            omJS.append(line).append('\n');
          }
        } finally {
          reader.close();
          urlConnection.disconnect();
        }
        return omJS.toString();
      } catch (Exception e) {
        Log.d("MBW", "Failed to download Omid JS", e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      // A failed download stores null, which leaves the script missing and lets a later
      // downloadJavascript call retry.
      omidJS = result;
    }
  }

}
