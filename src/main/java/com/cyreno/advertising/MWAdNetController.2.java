package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import com.cyreno.mwes.mwes.MWCallback;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks,
        ComponentCallbacks, MWCallback
{
    public static boolean logging;                            // enable/disable logging

    protected Activity              activity;                 // parent activity
    protected Handler               handler;                  // handler on main UI thread
 
    protected boolean 				testMode;				  // true if we're to display test ads

    protected boolean				supportV4;				  // true if we have support library V4

    protected boolean				supportV7Recycler;		  // true if we have support library V7 recyclers	

    protected boolean				noSupportAlert;			  // true to inhibit alert on missing support libraries

	private boolean 				alertOnErrors;			  // true to display error messages to the user - set with param control

    protected boolean 		        limitAdTrackingSet;		  // true if we've already tried setting limit ad tracking

    protected HashMap<String,String> disabledNets;            // systems disabled for this app

    public StringBuffer criticalError;                        // all critical errors line up end-to-end when not in test mode - no alerts - print these out

    public StringBuffer configError;                          // all config errors line up end-to-end when not in test mode - no alerts - print these out

	protected MWAdNetAdapter				backupSource;			// the general backup if no tiers are defined
	protected ArrayList<MWAdNetAdapter>    backups;

    // Amazon Bidder
    protected MWAmazonBidderAdapter amazonBidderAdapter;    // simulated adapter for Amazon Bidder calls
	
	protected int 					deadmanTime;			// timeout before we give up on retry periods, endAd, and paintAd

    // locale functions

    protected String    carrierName;                        // cellular service provider
    protected boolean   subjectToGDPR;                      // the subject to GDPR flag
    protected boolean   consentObtained;                    // true if consent gdpr consent has been obtained for this app, false if not
    protected long      consentDate;                        // consent timestamp
    private boolean 	                    allowDemoAds;			            // true if we can use demographic-based ads, false if not

    public int rapidAdDelay;                                    // milisecond delay before we show the first ad
    private boolean rapidAdInit;                                // true if we've initialized for rapid ads

    // internal ad data - newer style

    private boolean newStyleInternalAd;                         // true if we're to use the new style ads

    private ArrayList<String> internalCreative;                 // the creative json element
    private ArrayList<String> internalCreativeLandscape;        // the creative json element for Landscape mode
    private ArrayList<String> internalCreativeTablet;           // the creative json element for tablets
    private ArrayList<String> internalCreativeTabletLandscape;  // the creative for Landscape mode tablets

    private ArrayList<String> newInternalClickURL;              // the clickurl json element
    private ArrayList<String> newInternalAltClickURL;           // the altclickurl json element
    private ArrayList<String> newInternalKochavaURL;          // the kochavaurl json element
    private ArrayList<String> newInternalImpressionURL;

    // internal video ad data

    private ArrayList<String>   internalVideoCreative;        // internal video creative
    private ArrayList<String>   internalVideoClickURL;        // download site for video ad
    private ArrayList<String>   internalVideoKochavaURL;    // the kochavaurl json element
    private ArrayList<String>   internalVideoImpressionURL;
    private int                 internalVideoNbr;

    // local info

    public Activity currentActivity;                    // this is the current Activity on the stack, might be different than activity
    private boolean activityActive;                     // use this to see if the app is currently in the foreground

	private ArrayList<MWAdNetAdapter> 		sources;				// all ad sources
	private HashMap<String,MWAdNetAdapter> 	sourcesByName;			// same data as sources, accessed by name


    // revoke GDPR consent and take all sources out of service
    protected void revokeConsent() {
        log("revokeConsent");

        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return;

            // update our own controls

            allowDemoAds = false;
            consentObtained = false;
            consentDate = 0;

            SharedPreferences.Editor editor = prefs.edit();
            // A stored time of 0 makes initConsentDate stamp a fresh consent time on the next
            // start.
            editor.putLong("MWAC2ConsentTime", consentDate);	            // save new date and time
            editor.commit();

            // tell all of our ad/mediation partners

            if (sources != null) {
	            // Sources are collected first and removed afterwards, so that
	            // takeSourceOutOfService does not change sources while it is being indexed. A
	            // source whose revokeConsent throws is left in service.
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
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return;

            // The same preference file and key are written by revokeConsent, and these two methods
            // must stay in sync.
            consentDate = prefs.getLong("MWAC2ConsentTime", 0);
            // 0 means no stored time. The first run records the current time as the consent date
            // and persists it.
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
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = telephonyManager.getSimOperatorName();
            // Falls back to the network operator when there is no SIM operator name. carrierName
            // stays null if the telephony service is unavailable.
            if (carrierName == null || carrierName.length() == 0) {
                carrierName = telephonyManager.getNetworkOperatorName();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // test for support library - without it, we cannot display ads

    private void testForSupportV4() {
        try {
            // This is used only as a class-presence probe. A missing class throws, which the
            // Throwable catch turns into supportV4 = false.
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

        // Demographic ads are allowed when the user is not under GDPR or consent is recorded.
        // Otherwise they are disallowed.
        if ( (subjectToGDPR == false) || (consentObtained == true)) {
            allowDemoAds = true;
            return;
        }

        allowDemoAds = false;
    }

    // get new-style internal ad data

    private void initNewStyleInternalAds() {

        // This stays false unless the whole file parses. Any exception leaves internal ads off
        // without reporting an error.
        newStyleInternalAd = false;

        try {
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

            for (int i=0; i<ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);

                // Entries without "creative" are skipped in internalCreative only. The other lists
                // always add an element, so indexes can drift apart. A missing "creative" with no
                // fallback key throws and aborts all parsing.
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

                // Optional URLs store "" when absent, so these lists keep one entry per ad.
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

            newStyleInternalAd = true;

        } catch (Throwable t) {
            // not an error
            newStyleInternalAd = false;
        }
    }

    // get internal ad data for video ads

    private void initInternalVideoAds() {

        try {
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

                // This re-reads the same stored index on every loop pass. -1 is returned when no
                // index has been saved.
                SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                internalVideoNbr = prefs.getInt("internalVideoNbr", -1);
            }

        } catch (Throwable t) {
            log("mwinternalvideo.json error");
        }
    }

    // check the Ad Tracking Limit setting on a separate thread

    private void checkLimitAdTracking() {
        try {
            // The tracking check runs off the main thread. If the thread cannot start,
            // limitAdTrackingSet is marked so it is not retried.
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
    	try {
            // Rapid ads are skipped in test mode. They need a saved "MWRapidAdInfo" file naming an
            // adapter class in this package. A missing file is not an error.
            if (testMode)
               return;

            // test to see if the startup ad exists, if so, get the net/log info from the file

            String adnumber = "MWRapidAdInfo";

            InputStream is = activity.openFileInput(adnumber);

            String data = AdParams2.getJSONString(is);

            is.close();

            JSONObject adInfo = new JSONObject(data);

            log("initRapidAds: " + adInfo.toString());

            String netName = adInfo.getString("class");

            // AdMob adapters are refused for the rapid startup path.
            if (netName.contains("AdMob")) {
                log("rapid ads cannot use AdMob");
                return;
            }

            Class<?> cls = Class.forName("com.cyreno.advertising." + netName);

            MWAdNetAdapter rapidAdSource = (MWAdNetAdapter)cls.newInstance();

            rapidAdSource.init(this, activity, adInfo, false);

            if (rapidAdSource.unusable == false) {

                try {
                    SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);

                    rapidAdDelay = prefs.getInt("rapidaddelay", 0);

                } catch (Throwable t) {
                    // ignore
                }

                log("rapidAdDelay=" + rapidAdDelay);

                backupSource = rapidAdSource;
                rapidAdSource.backup = true;
                // These collections are replaced with only the rapid source. It becomes the
                // backup, and it is added to sources only if startNet succeeds.
                sources = new ArrayList<MWAdNetAdapter>();
                sourcesByName = new HashMap<String,MWAdNetAdapter>();
                sourcesByName.put(rapidAdSource.sourceName, rapidAdSource);

                if (rapidAdSource.startNet()) {
                    sources.add(rapidAdSource);
                    rapidAdSource.enabled = true;
                    // The deadman timeout is set to 62000 ms (62 s) while running the rapid ad.
                    deadmanTime = 62000;
                    rapidAdInit = true;
                    requestBackup();
                }
            }
        } catch (FileNotFoundException e) {
            // no saved rapid ad info
        } catch (Throwable t) {
            t.printStackTrace();
            backupSource = null;
            // On any failure the rapid ad state is cleared so no delayed first ad is attempted.
            rapidAdDelay = 0;
        }
    }

    // turn on/off alerts - default is off, param control can turn on for particular apps

    public void setAlertOnErrors(boolean doAlerts) {
        alertOnErrors = doAlerts;
    }

    // register for activity lifecycle and configuration callbacks

    private void setupLifecycleCallbacks() {
    	try {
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
        switchOrientation(newConfig.orientation);
    }

    // override to watch for current activity state, including app becoming inactive and resuming

    @Override
    public void onActivityDestroyed(Activity a) {
        // Only the controller's own activity triggers teardown. The callbacks are unregistered
        // first so that no further events reach a destroyed controller.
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
        // currentActivity tracks any started activity, but foreground state follows only the
        // parent activity.
        currentActivity = a;

        if (a == activity) {
            activityActive = true;
            onStart();
        }

    }

    @Override
    public void onActivityStopped(Activity a) {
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

        try {
            // Dialogs must be shown on the UI thread, so calls from other threads are posted
            // there.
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
        // Config errors are joined with newlines for a single printout later.
        if (configError == null)
            configError = new StringBuffer(msg);
        else
            configError.append("\n" + msg);
        Log.e("CONFIGURATION ERROR", msg);
    }

    // log MWAdControl related errors

    protected void logError(String msg) {
        Log.e("MWAdNetController", msg);
        if (alertOnErrors) {
            errorAlert(msg);
        }
        sendAC2Event(msg);
    }

    // log major problems, failure to show ads, and other significant issues

    public void logCriticalError(String msg, Throwable t) {
        // The message is repeated three times so it stands out in logcat.
        for (int i = 0; i < 3; i++) {
            Log.e("MWAdNetController", "*CRITICAL ERROR:" + msg);
        }

        if (criticalError == null)
            criticalError = new StringBuffer(msg);
        else
            criticalError.append("\n" + msg);

        // The alert is shown only in test mode or when alerts are enabled. Otherwise the message
        // just accumulates in criticalError.
        if (testMode || alertOnErrors) {
            if (t != null)
                t.printStackTrace();
            errorAlert(msg);
        }
        else if (t != null) {
            t.printStackTrace();
        }

        // Every critical error is also reported as an event, with the exception message appended
        // when there is one.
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
        if (disabledNets == null)
            return false;

        // Any key present marks the net disabled. The mapped value itself is ignored.
        String disabledName = disabledNets.get(className);
        if (disabledName != null)
            return true;

        return false;

    }

    // get the raw screen height

    public int getRawScreenHeight() {
        int height = 0;

        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 17) {
                // on API level 17 and up, our rawHeight is the larger dimension
                Point realSize = new Point();
                display.getRealSize(realSize);
                // The larger side is taken regardless of orientation, so "height" here always
                // means the long edge and "width" means the short edge.
                height = realSize.x > realSize.y ? realSize.x : realSize.y;
            } else {
                // Below API 17 the hidden getRawHeight method is reached through reflection. If
                // that fails, 0 is returned and callers fall back to the DisplayMetrics value.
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
        int width = 0;

        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 17) {
                // on API level 17 and up, our rawWidth is the smaller dimension
                Point realSize = new Point();
                display.getRealSize(realSize);
                // The smaller side is taken regardless of orientation, so this pairs with
                // getRawScreenHeight as short edge versus long edge.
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

        try {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int height = dm.heightPixels;

            if (Build.VERSION.SDK_INT >= 11) {

                // we have a raw value

                int rawHeight = getRawScreenHeight();
                // A zero raw height means the lookup failed, so the metrics height is kept.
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

        // -1 is returned when metrics cannot be read. isTablet treats that as below 7 inches, so
        // the device is not a tablet.
        double inches = -1;

        try {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            double dpi = (double) dm.densityDpi;

            int width = calculateWidth();
            int height = calculateHeight();

            // The squares are computed in int. For any real screen size they stay far below int
            // overflow, but inches are only meaningful when dpi is nonzero.
            double diagonal = Math.sqrt((width * width) + (height * height));

            inches = (diagonal / dpi);

        } catch (Throwable t) {

        }

        return inches;
    }

    // returns true if this is a tablet device

    public boolean isTablet() {


        try {
            double inches = calculateScreenDiagonal();

            if (inches < 7.0) {
                return false;
            }

            int width = calculateWidth();
            int height = calculateHeight();

            int origWidth = width;
            int origHeight = height;
            // Normalize to portrait so the same thresholds apply in either orientation.
            if (width > height) {
                width = origHeight;
                height = origWidth;
            }

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // After the swap, width is the short side and height is the long side. The short side
            // must reach 768 dp, and the long side must reach 90% of 1024 dp, which is 921.6 dp.
            // At density 2.0 the thresholds are 1536 and 1843.2 pixels.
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
     * Sources are started only when they are usable and either have tiers, are a backup, are the
     * Amazon bidder, or the controller is in test mode.
     */
    private boolean shouldStartSource(MWAdNetAdapter source) {

        if (source == null)
            return false;

        // we should add this source if it is usable and has tiers, is a backup, or we're in test mode

        if (source.unusable)
            return false;

        // An active tier counts even when the tiers list is empty.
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

}
