/*
 * Base class for one ad-network source. It reads the source's JSON configuration, decides whether
 * the source may run on this device and for this user, and drives the request, display, dismiss
 * and reward cycle through overridable hooks such as request(), display() and adapterInit().
 * init() runs processParams() for targeting and limits, then verifyAdapter() for device class and
 * daily caps, then adapterInit(); any step that sets unusable ends the chain unless the controller
 * is in verify mode. A request starts in preRequest(), which arms a dead-man timer on the
 * controller's handler, and ends in requestSuccess() or requestError(); both move to the main
 * thread before changing state and ignore callbacks once requestInProgress is false. preDisplay()
 * wraps display() with revenue and counter bookkeeping, and adDismissed() then grants or times the
 * reward and applies session and daily caps through disableAdapter().
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetAdapter
{
    protected final String TAG = "MWAdNetAdapter";

    /**
     * Config "name". It is required, it appears in every log line, and it prefixes the
     * SharedPreferences key that holds the daily display count.
     */
    protected String sourceName;
    protected String netName;       // Name of the ad network, required for the adapter to be usable
    protected String netID;         // Network ID provided by publisher.
    protected String zoneID;        // Some ad networks have one zone, some can have multiple zones
    protected int minLevel;         // Minimum level of SDK that source is allowed to operate at
    protected int requiredLevel;    // Minimum level of SDK required for adapter to work
    protected int attempts;         // Number of strikes allowed before source is disabled
    protected int fills;            // Number of successful rewuests
    protected int displays;         // Number of successful displays
    protected int requests;         // Number of requests done on ad network
    protected int sessionCap;       // Max displays per activation
    protected long responseTime;    // time from request() to requestSuccess() or requestError()
    protected int dailyCap;         // Number of displays per day
    protected int savedDailyDisplays;   // Saved count of total number of displays in a day (persisted in SharedPreferences)
    protected boolean clicked;      // person clicked on ad in current request/display cycle
    /**
     * Set by the first adDismissed() of a display and cleared again in preDisplay(), so repeated
     * dismiss callbacks from one display act only once.
     */
    protected boolean dismissed;
    protected boolean backup;       // backup source, gets twice the dead man time
    protected boolean wifi;         // source is only usable of wifi is available
    protected long requestStartTime;    // MSec start of request
    protected boolean testMode;
    protected boolean rewarded;     // Adapter is using Rewarded video
    protected boolean tablet;
    protected boolean phone;
    protected boolean refreshing;   // Ad is currently refreshing

    protected String requestErrorMsg;   // Primary error Message
    protected String requestMsgError;   // allows adapter to pass in an error message
    protected String requestMsg;        // equals SUCCESS PUB_ERROR NO_FILL TIMEOUT CAPPED
    protected long displayTime;         // time stamp when ad was displayed
    protected boolean usedForPrecache;
    /**
     * Cleared by disableAdapter() and by requestError() when attempts run out. preRequest,
     * preDisplay, requestSuccess, requestError, adExpired and getAdPrice all check it.
     */
    public boolean enabled;
    public boolean unusable;        // adapter was found to be unusable by the config file entry parameters
    protected JSONObject adapterParams;
    protected MWAdNetController controller;
    /**
     * Tiers this adapter belongs to, created lazily by addTier(). It holds no duplicates as judged
     * by equals().
     */
    protected ArrayList<MWAdNetTier> tiers;

    /**
     * The six tasks are built once in the constructor so the same instances can be posted to the
     * controller's handler and later removed from it with removeCallbacks().
     */
    private Runnable ExpireAdTask;
    private Runnable DeadManTask;
    private Runnable RewardTimeoutTask;
    private Runnable adRewardedTask;
    private Runnable requestSuccessTask;
    private Runnable requestErrorTask;
    protected Activity activity;
    /**
     * True only while preRequest() is inside request(). requestError() checks it to defer itself
     * until preRequest() has returned.
     */
    protected boolean inPrerequest;
    /**
     * Set by preRequest() and cleared by whichever of requestSuccess(), requestError() or the
     * failure paths of preRequest() comes first. Callbacks that arrive after it is cleared are
     * ignored.
     */
    protected boolean requestInProgress;
    protected MWAdNetTier activeTier;
    /**
     * Reset for each request in preRequest(). Set once requestError() gets past its thread and
     * inPrerequest checks, and read by preRequest() after request() returns.
     */
    protected boolean errorReceived;
    /**
     * Reset in preDisplay(). Set by adRewarded() or rewardError(), after which a second reward or
     * a timeout error for the same display is ignored.
     */
    protected boolean rewardSent;
    protected long dismissTime;

    protected boolean banners;
    protected boolean offerwall;
    protected boolean nativeAds;
    protected boolean inGeo;
    protected boolean inDevice;
    protected static boolean amazonConfigured;
    protected String priceFloorString;
    protected double priceFloor;
    /**
     * Config "rewardtimeout" is given in seconds and stored here in milliseconds, for example 5
     * becomes 5000. Values below 1 fall back to 3000.
     */
    protected int rewardTimeoutMillis;
    protected double lastAdPrice;
    protected boolean noSale;
    /**
     * Inclusive slot range from config "requestslot". When both values are 0 there is no slot
     * restriction.
     */
    protected int requestSlotMin;
    protected int requestSlotMax;
    protected String adID;
    protected long sdkStartTime;
    protected long sdkInitTime;
    protected double swAdRequestFloor;  // Single Waterfall
    protected boolean swRefresh;
    protected double swRefreshOldPrice;
    protected int refreshOpt;
    protected boolean bidder;
    protected String tdPlacementID;

    /**
     * Defaults returned by getMinLevel() and getSupportedLevel(). processParams() checks the
     * config "minlevel" and "level" values against them.
     */
    static private final int MINLEVEL = 20;
    static private final int MAXLEVEL = 27;

    /**
     * Only builds the timer and thread-hop tasks. Fields stay unset until init() is called.
     */
    public MWAdNetAdapter()
    {
        ExpireAdTask = new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Removes any other pending post of the same task before expiring, so only one
                    // expiry runs.
                    controller.getHandler().removeCallbacks(ExpireAdTask);
                    expireAd();
                } catch (Throwable e) {}
            }
        };

        DeadManTask = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    controller.getHandler().removeCallbacks(DeadManTask);
                } catch (Throwable e) {}

                // A subclass can return true to keep the request alive when the timer fires.
                // Nothing is then recorded and the adapter stays enabled.
                if (preemptDeadman())
                {
                    return;
                }

                // TIMEOUT must be set before requestError(), because requestError() only fills in
                // NO_FILL when requestMsg is still null.
                requestMsg = "TIMEOUT";
                requestError();
                // Runs after requestError() has computed responseTime, so a timed-out request is
                // logged with a response time of 0.
                responseTime = 0;
                disableAdapter();
                // indicate the net that timed out.
                log("Dead man timer expired source: " + sourceName);
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("Net", netName);
                controller.logEvent("DeadNet", hm);
            }

        };

        RewardTimeoutTask = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Removes the timer before checking, so a reward that already arrived leaves
                    // nothing pending and the error is not reported.
                    clearRewardTimer();
                    if (rewardSent)
                    {
                        return;
                    }
                    rewardError();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        };

        adRewardedTask = new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    controller.getHandler().removeCallbacks(adRewardedTask);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Runs on the main thread, where adRewarded() passes its thread check and reaches
                // the controller.
                adRewarded();
            }
        };

        requestSuccessTask = new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    controller.getHandler().removeCallbacks(requestSuccessTask);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Calls requestSuccess() again on the main thread. It recomputes responseTime, so
                // the hop delay is included.
                requestSuccess();
            }
        };

        requestErrorTask = new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    controller.getHandler().removeCallbacks(requestErrorTask);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Also reached through the 500 ms repost from requestError() when a request is
                // still inside preRequest().
                requestError();
            }
        };
    }

    protected final void init(MWAdNetController controller, Activity activity, JSONObject adapterParams, boolean testMode)
    {
        this.controller = controller;
        this.activity = activity;
        this.testMode = testMode;

        unusable = false;

        this.adapterParams = adapterParams;

        // Sets sourceName and all targeting flags. It can mark the adapter unusable and return
        // early.
        processParams(adapterParams);   // defined here

        // In verify mode the remaining checks still run, so every configuration error of the
        // source gets logged.
        if (unusable && !controller.verifyMode)
        {
            return;
        }

        // A subclass that returns false from shouldCheckNetID() may run without a netid.
        if ((netID == null) && shouldCheckNetID())
        {
            unusable = true;
            controller.logConfigError("netid is missing source=" + sourceName);
            return;
        }

        verifyAdapter();

        if (unusable && !controller.verifyMode)
        {
            return;
        }

        // Network-specific setup. It runs only after the generic checks pass and is expected to
        // set netName, which is checked right after.
        adapterInit(adapterParams); // this is defined in each network

        if (netName == null)
        {
            unusable = true;
            controller.logConfigError("Adapter missing net name");
            return;
        }

        // check to see if this adapter is disabled by the disable param
        if (controller.isNetDisabled(netName))
        {
            unusable = true;
            log("Disabled by Disable param");
            return;
        }

        // Default text logged by requestError() when no other message is set.
        requestErrorMsg = "No Ad";
    }

    /**
     * Logs only when the controller's static logging flag is on. netName is left out while it is
     * still null, which is the case before adapterInit() sets it.
     */
    protected final void log(String logmsg)
    {
        if (MWAdNetController.logging)
        {
            if (netName != null)
            {
                android.util.Log.d(TAG, netName + ":" + sourceName + ": " + logmsg);
            }
            else
            {
                android.util.Log.d(TAG, sourceName + ": " + logmsg);
            }
        }
    }

    /**
     * Calling this again with the same tier changes nothing, because contains() uses equals().
     */
    protected void addTier(MWAdNetTier tier)
    {
        // create a list of tiers if it hasn't been done yet
        if (tiers == null)
            tiers = new ArrayList<MWAdNetTier>();

        // only add tier to adapter list if it doesn't already exist
        if (!tiers.contains(tier)) {
            tiers.add(tier);
        }
    }

    protected void removeTier(MWAdNetTier tier)
    {
        // remove tier from list if it exists
        if (tiers != null)
            tiers.remove(tier);
    }
    /**
     * Checks for a null controller and handler and catches any exception, so it can be called
     * before init() and from disableAdapter() at any time.
     */
    protected void clearAdExpiredTimer()
    {
        if (controller != null)
        {
            try
            {
                if (controller.getHandler() != null)
                {
                    controller.getHandler().removeCallbacks(ExpireAdTask);
                }
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    protected final void clearDeadMan()
    {
        if (controller != null)
        {
            try
            {
                if (controller.getHandler() != null)
                {
                    controller.getHandler().removeCallbacks(DeadManTask);
                }
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Posts the dead-man task after the controller's deadmanTime, or twice that for a backup
     * source. For example, 10000 ms becomes 20000 ms. preRequest() refuses a second request while
     * one is in progress, so one arm per request is expected.
     */
    protected final void setDeadMan()
    {
        if ((controller != null) && (controller.getHandler() != null))
        {
            // backup sources take twice as long for deadman
            if (backup)
            {
                controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime * 2);
            }
            else
            {
                controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime);
            }
        }
    }

    public boolean doesNotifyOfReward()
    {
        return false;
    }

    /**
     * Runs after processParams(). It checks sourceName, device class and the persisted daily cap,
     * and sets unusable on the first failing check.
     */
    protected final void verifyAdapter()
    {
        if (sourceName == null)
        {
            unusable = true;
            controller.logConfigError("Adapter missing source name");
            return;
        }

        // Device class check, for example: on a tablet, config "tablet":0 makes the source
        // unusable, and on a phone, "phone":0 does.
        if (!tablet && MWAdNetController.tablet)
        {
            unusable = true;
            return;
        }
        if (!phone && !MWAdNetController.tablet)
        {
            unusable = true;
            return;
        }

        if (dailyCap > 0)
        {
            // don't do this in test mode due to the test mode activity auto run
            if (!testMode)
            {
                try
                {
                    // The count persists under sourceName + "ADailyDisplays" in the "MWAds2"
                    // preferences. On a new day it is reset to 0, and otherwise it is loaded into
                    // savedDailyDisplays.
                    SharedPreferences shared = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);

                    // if new day then reset daily caps
                    if (controller.getNewDay())
                    {
                        savedDailyDisplays = 0;
                        SharedPreferences.Editor editor = shared.edit();

                        editor.putInt(sourceName + "ADailyDisplays", 0);
                        editor.commit();
                    }
                    else
                    {
                        savedDailyDisplays = shared.getInt(sourceName + "ADailyDisplays", 0);
                    }

                } catch (Throwable t)
                {

                }
                // Example: dailyCap 5 with 5 saved displays today makes the source unusable for
                // the rest of the day. If reading the preferences failed, savedDailyDisplays keeps
                // its current value.
                if (savedDailyDisplays >= dailyCap)
                {
                    unusable = true;
                    log("daily cap met");
                }
            }
        }
    }

    /**
     * Marks the adapter unusable only when both controller flags are set. Nothing changes
     * otherwise.
     */
    protected void checkUnity()
    {
        if (controller.unity)
        {
            // Unity loves to kill activities so if the activities are going to be killed for each ad then the interstitial
            // ad will just not show because it was killed by Unity before it comes up so disable this adapter
            if (controller.alwaysFinishActivitiesOptionEnabled)
            {
                log("disabled, Unity and don't keep activities");
                unusable = true;
            }
        }
    }

    /**
     * Writes savedDailyDisplays plus the displays counted since init rather than adding to the
     * stored value, so each call is idempotent. For example, 2 loaded and 3 shown stores 5.
     */
    protected void updateDailyDisplays()
    {
        try
        {
            SharedPreferences shared = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();

            editor.putInt(sourceName + "ADailyDisplays", savedDailyDisplays + displays);
            editor.commit();
        } catch (Throwable t)
        {

        }
    }

    /**
     * Returns def when the key is missing or not an int. A negative value is logged as a config
     * error but still returned unchanged.
     */
    protected int getPositiveIntParam(JSONObject adapterParams, String paramName, int def)
    {
        try
        {
            int val = adapterParams.getInt(paramName);

            if (val < 0)
            {
                controller.logConfigError("negative value for " + paramName + " Source:" + sourceName);
            }
            return val;
        } catch (Throwable t)
        {
            return def;
        }
    }

    /**
     * Any case-insensitive match with the user's country makes the source unusable.
     * processParams() handles ingeo first, so an exgeo list next to an ingeo list is only logged
     * and ignored.
     */
    protected final void processExGeo(JSONArray countries)
    {
        String country = null;
        try
        {
            country = controller.getAdParams().getCountry();
        } catch (Throwable t) {}

        if (country == null)
        {
            // No part of AC should have this be null but just in case
            return;
        }

        // ingeo and exgeo exclude each other, so ingeo wins.
        if (inGeo)
        {
            controller.logConfigError("cannot have exgeo with ingeo Source: " + sourceName);
            return;
        }

        for (int h=0; h < countries.length(); h++)
        {
            try
            {
                if (countries.getString(h).equalsIgnoreCase(country))
                {
                    unusable = true;
                    return;
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Allow-list logic: the source starts unusable and only a matching country makes it usable
     * again. For example, ["US","CA"] with country "us" stays usable, while "DE" is disabled.
     */
    protected final void processInGeo(JSONArray countries)
    {
        String country = null;
        try
        {
            country = controller.getAdParams().getCountry();
        } catch (Throwable t) {}

        if (country == null)
        {
            // No part of AC should have this be null but just in case
            return;
        }

        inGeo = true;
        unusable = true;

        // An empty ingeo list leaves the source unusable as well as logging the error.
        if (countries.length() == 0)
        {
            controller.logConfigError("ingeo contains no countries Source:" + sourceName);
            return;
        }

        for (int h=0; h < countries.length(); h++)
        {
            try
            {
                if (countries.getString(h).equalsIgnoreCase(country))
                {
                    unusable = false;
                    return;
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Compares Build.MODEL with each entry case-insensitively. A match disables the source, and an
     * indevice list set earlier makes this list be ignored.
     */
    protected final void processExDevice(JSONArray devices)
    {
        String device = android.os.Build.MODEL;

        if (device == null)
        {
            return;
        }

        if (inDevice)
        {
            controller.logConfigError("cannot have exdevice with indevice Source: " + sourceName);
            return;
        }

        for (int h=0; h < devices.length(); h++)
        {
            try
            {
                if (devices.getString(h).equalsIgnoreCase(device))
                {
                    unusable = true;
                    log("exdevice: unusable: " + device);
                    return;
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Allow-list by Build.MODEL. Unlike ingeo, an empty list is rejected before the source is
     * marked unusable, so it leaves the source usable.
     */
    protected final void processInDevice(JSONArray devices)
    {
        String device = android.os.Build.MODEL;

        if (device == null)
        {
            return;
        }

        if (devices.length() == 0)
        {
            controller.logConfigError("indevice contains no devices Source:" + sourceName);
            return;
        }

        inDevice = true;
        unusable = true;

        for (int h=0; h < devices.length(); h++)
        {
            try
            {
                if (devices.getString(h).equalsIgnoreCase(device))
                {
                    unusable = false;
                    return;
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * An empty list means no gender restriction. A non-empty list needs a known user gender that
     * matches one entry, otherwise the source is disabled.
     */
    protected final void processGender(JSONArray genders)
    {
        // this is not a required param
        if (genders.length() == 0)
        {
            return;
        }

        String gender = controller.mwGender;
        if (gender == null)
        {
            unusable = true;
            log("disabled, user gender unknown");
            return;
        }

        for (int h=0; h < genders.length(); h++)
        {
            try
            {
                String pubGender = genders.getString(h);
                // A match returns at once, so invalid values later in the list are not reported.
                if (pubGender.equalsIgnoreCase(gender))
                {
                    return;
                }
                else if (!pubGender.equalsIgnoreCase("M") && !pubGender.equalsIgnoreCase("F"))
                {
                    controller.logConfigError(sourceName + ": invalid gender value");
                }
            } catch (Throwable t) {}
        }
        unusable = true;
        log("disabled, gender does not match");
    }

    /**
     * Same pattern as processGender(): an empty list means no restriction, an unknown age range
     * disables, and only the four listed labels are valid config values.
     */
    protected final void processAgeRange(JSONArray ageRanges)
    {
        if (ageRanges.length() == 0)
        {
            return;
        }

        String ageRange = controller.mwAgeRange;
        if (ageRange == null)
        {
            unusable = true;
            log("disabled, user age range unknown");
            return;
        }

        for (int h=0; h < ageRanges.length(); h++)
        {
            try
            {
                String pubAgeRange = ageRanges.getString(h);
                if (pubAgeRange.equalsIgnoreCase(ageRange))
                {
                    return;
                }
                else if (!pubAgeRange.equalsIgnoreCase("18-34") && !pubAgeRange.equalsIgnoreCase("35-44") && !pubAgeRange.equalsIgnoreCase("45-55") && !pubAgeRange.equalsIgnoreCase("56+"))
                {
                    controller.logConfigError(sourceName + ": invalid agerange value");
                }
            } catch (Throwable t) {}
        }
        unusable = true;
        log("disabled, age range does not match");
    }

    /**
     * Compares the default locale's language code, for example "en", with each entry
     * case-insensitively. No match disables the source.
     */
    protected final void processLanguage(JSONArray languages)
    {
        if (languages.length() == 0)
        {
            return;
        }

        String lang = null;
        try
        {
            lang = Locale.getDefault().getLanguage();
        } catch (Throwable t) {}

        if (lang == null)
        {
            unusable = true;
            log("disabled, language unknown");
            return;
        }

        for (int h=0; h < languages.length(); h++)
        {
            try
            {
                String pubLanguage = languages.getString(h);
                if (pubLanguage.equalsIgnoreCase(lang))
                {
                    return;
                }
            } catch (Throwable t) {}
        }
        unusable = true;
        log("disabled, language does not match");
    }

    /**
     * Each entry takes one of three forms: an exact match with getSDKVersion(), "acv." followed by
     * a version compared with one fixed string, or "os." followed by an Android release. For
     * example, "os.10" disables the source on release "10".
     */
    protected final void processDisableSDK(JSONArray disableSDKVersions)
    {
        for (int h=0; h < disableSDKVersions.length(); h++)
        {
            try
            {
                String sdkVersion = disableSDKVersions.getString(h);
                if (sdkVersion.equals(getSDKVersion()))
                {
                    unusable = true;
                    log("disable sdk for version " + sdkVersion);
                    return;
                }
                else if (sdkVersion.startsWith("acv."))
                {
                    String acVersion = sdkVersion.substring(4);
                    if ("3.2.8".equals(acVersion))
                    {
                        unusable = true;
                        log("disabled due to AC2 version");
                        return;
                    }
                }
                else if (sdkVersion.startsWith("os."))
                {
                    String osVersion = sdkVersion.substring(3);
                    if (osVersion.equalsIgnoreCase(android.os.Build.VERSION.RELEASE))
                    {
                        unusable = true;
                        log("disabled due to OS version");
                        return;
                    }
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Problems found here are only logged and never make the adapter unusable. A netid shorter
     * than two characters skips the space checks.
     */
    private void checkNetID()
    {
        if (!shouldCheckNetID())
        {
            return;
        }

        if (netID != null)
        {
            if (netID.length() < 2)
            {
                controller.logConfigError("netid is less than 2 characters source: " + sourceName);
                return;
            }
            if (netID.charAt(0) == ' ')
            {
                controller.logConfigError("netid has a leading space source: " + sourceName);
            }
            if (netID.charAt(netID.length() - 1) == ' ')
            {
                controller.logConfigError("netid has a trailing space source: " + sourceName);
            }
        }
    }

    /**
     * Only an empty zoneid is caught by the length test. Leading and trailing spaces are logged
     * the same way as for the netid.
     */
    private void checkZoneID()
    {
        if (zoneID != null)
        {
            if (zoneID.length() < 1)
            {
                controller.logConfigError("zoneid is less than 1 characters source: " + sourceName);
                return;
            }
            if (zoneID.charAt(0) == ' ')
            {
                controller.logConfigError("zoneid has a leading space source: " + sourceName);
            }
            if (zoneID.charAt(zoneID.length() - 1) == ' ')
            {
                controller.logConfigError("zoneid has a trailing space source: " + sourceName);
            }
        }
    }

    /**
     * Checks run in a fixed order and most failures return at once, so later settings such as
     * pricefloor, rewardtimeout, nosale and refresh keep their previous values on an unusable
     * source.
     */
    protected final void processParams(JSONObject adapterParams)
    {
        // mandatory parameters first

        // sourcename is mandatory
        try
        {
            sourceName = adapterParams.getString("name");
        }
        catch (Throwable t)
        {
            controller.logConfigError("Problem with Source name attribute");
            unusable = true;
            return;
        }

        if ((sourceName == null) || (sourceName.length() == 0))
        {
            controller.logConfigError("Source missing name attribute");
            unusable = true;
            return;
        }

        // netid is typically required
        try
        {
            // A missing netid is allowed here. init() rejects it afterwards unless
            // shouldCheckNetID() returns false.
            netID = adapterParams.getString("netid");
        }
        catch (Throwable t)
        {
            netID = null;
        }

        checkNetID();

        try
        {
            zoneID = adapterParams.getString("zoneid");
        }
        catch (Throwable t)
        {
            zoneID = null;
        }

        checkZoneID();

        // Valid forms are [0,0] (no limit) or two positive values with min <= max. Any bad pair
        // such as [5,3], [-1,2] or [0,4] throws into the catch, which resets both to 0.
        requestSlotMax = requestSlotMin = 0;
        if (adapterParams.has("requestslot"))
        {
            try
            {
                JSONArray requestSlotVal = adapterParams.getJSONArray("requestslot");
                requestSlotMin = requestSlotVal.getInt(0);
                requestSlotMax = requestSlotVal.getInt(1);
                if (requestSlotMin > requestSlotMax)
                {
                    throw new Throwable();
                }
                if ((requestSlotMin < 0) || (requestSlotMax < 0))
                {
                    throw new Throwable();
                }
                if ((requestSlotMin == 0) && (requestSlotMax != 0))
                {
                    throw new Throwable();
                }
            } catch (Throwable t)
            {
                requestSlotMin = requestSlotMax = 0;
                controller.logConfigError("requestslot values are invalid Source:" + sourceName);
            }

        }

        // For example, with the default getSupportedLevel() of 27, "level":28 makes the source
        // unusable.
        requiredLevel = getPositiveIntParam(adapterParams, "level", 1);

        if (requiredLevel > getSupportedLevel())
        {
            unusable = true;
            log("adapter not usable: required level too high");
            return;
        }

        // Only checked when given. With the default getMinLevel() of 20, "minlevel":15 disables
        // the source.
        minLevel = getPositiveIntParam(adapterParams, "minlevel", 0);
        if (minLevel > 0)
        {
            if (minLevel < getMinLevel())
            {
                unusable = true;
                log("adapter not usable: min level too low");
                return;
            }
        }

        // Number of request errors allowed before requestError() disables the source. The default
        // is 2 and values are capped at 100.
        attempts = getPositiveIntParam(adapterParams, "attempts", 2);
        if (attempts > 100)
        {
            attempts = 100;
            controller.logConfigError("attempts cannot be > 100 Source:" + sourceName);
        }
        sessionCap = getPositiveIntParam(adapterParams, "sessioncap", 0);
        dailyCap = getPositiveIntParam(adapterParams, "dailycap", 0);

        // Source is not limited to wifi by default
        int tempWifi = getPositiveIntParam(adapterParams, "wifi", 0);
        // Only the exact value 1 turns wifi on. For tablet and phone below, the default is 1, and
        // any other value, such as 0, turns them off.
        if (tempWifi == 1)
        {
            wifi = true;
        }
        else
        {
            wifi = false;
        }

        int tempTablet = getPositiveIntParam(adapterParams, "tablet", 1);
        if (tempTablet == 1)
        {
            tablet = true;
        }
        else
        {
            tablet = false;
        }

        int tempPhone = getPositiveIntParam(adapterParams, "phone", 1);
        if (tempPhone == 1)
        {
            phone = true;
        }
        else
        {
            phone = false;
        }

        if (!phone && !tablet)
        {
            controller.logConfigError("phone and tablet both zero Source:" + sourceName);
            unusable = true;
            return;
        }

        // "limit":1 disables the source when the user limits ad tracking, and "limit":2 disables
        // it when they do not.
        if (controller.limitAdTracking)
        {
            int limitParam = getPositiveIntParam(adapterParams, "limit", 0);
            if (limitParam == 1)
            {
                unusable = true;
                log("adapter not usable: ad tracking limited");
                return;
            }
        }
        else
        {
            int limitParam = getPositiveIntParam(adapterParams, "limit", 0);
            if (limitParam == 2)
            {
                unusable = true;
                log("adapter not usable: limited to LAT only");
                return;
            }
        }

        // 0 (default) means not on Android Go, 1 means only on Android Go, 2 means on any device.
        // Other values are logged and do not restrict the source.
        int androidGoParam = getPositiveIntParam(adapterParams, "androidgo", 0);
        if (androidGoParam != 0)
        {
            switch (androidGoParam)
            {
                case 2:
                    // always usable regardless
                    break;

                case 1:
                    if (!MWAdNetController.AndroidGo)
                    {
                        unusable = true;
                        log("adapter only usable on Android Go");
                        return;
                    }
                    break;

                default:
                    controller.logConfigError("androidgo invalid value:" + androidGoParam + " Source:" + sourceName);
                    break;
            }
        }
        else
        {
            if (MWAdNetController.AndroidGo)
            {
                unusable = true;
                log("adapter not usable on Android Go");
                return;
            }
        }

        // Geo
        JSONArray inGeoArray = null;
        try
        {
            inGeoArray = adapterParams.getJSONArray("ingeo");
        } catch (Throwable t)
        {
            inGeoArray = null;
        }
        // ingeo is processed before exgeo and indevice before exdevice, because the ex checks look
        // at the inGeo and inDevice flags set here.
        if (inGeoArray != null)
        {
            // If list of countries is not empty then process the list to find out if this source supports this country
            processInGeo(inGeoArray);
        }

        JSONArray exGeoArray = null;
        try
        {
            exGeoArray = adapterParams.getJSONArray("exgeo");
        } catch (Throwable t)
        {
            exGeoArray = null;
        }
        if (exGeoArray != null)
        {
            processExGeo(exGeoArray);
        }

        // Device
        JSONArray inDeviceArray = null;
        try
        {
            inDeviceArray = adapterParams.getJSONArray("indevice");
        } catch (Throwable t)
        {
            inDeviceArray = null;
        }
        if (inDeviceArray != null)
        {
            processInDevice(inDeviceArray);
        }

        JSONArray exDeviceArray = null;
        try
        {
            exDeviceArray = adapterParams.getJSONArray("exdevice");
        } catch (Throwable t)
        {
            exDeviceArray = null;
        }
        if (exDeviceArray != null)
        {
            processExDevice(exDeviceArray);
        }

        JSONArray genderArray = null;
        try
        {
            genderArray = adapterParams.getJSONArray("gender");
        } catch (Throwable t)
        {
            genderArray = null;
        }
        if (genderArray != null)
        {
            processGender(genderArray);
        }

        JSONArray ageRangeArray = null;
        try
        {
            ageRangeArray = adapterParams.getJSONArray("agerange");
        } catch (Throwable t)
        {
            ageRangeArray = null;
        }
        if (ageRangeArray != null)
        {
            processAgeRange(ageRangeArray);
        }

        JSONArray languageArray = null;
        try
        {
            languageArray = adapterParams.getJSONArray("language");
        } catch (Throwable t)
        {
            languageArray = null;
        }
        if (languageArray != null)
        {
            processLanguage(languageArray);
        }

        JSONArray disableArray = null;
        try
        {
            disableArray = adapterParams.getJSONArray("disablesdk");
        } catch (Throwable t)
        {
            disableArray = null;
        }
        if (disableArray != null)
        {
            processDisableSDK(disableArray);
        }

        // Every targeting check has run, so the first one that failed ends parsing here.
        if (unusable)
        {
            return;
        }

        // pricefloor is optional so only accept if it exists and has a valid value
        priceFloor = 0;
        // Starting from "" means a missing key, where getString throws before any assignment, logs
        // nothing. Only a value that fails to parse as a double is reported.
        String price = "";
        try
        {
            price = adapterParams.getString("pricefloor");

            if (price != null && price.length() > 0)
            {
                priceFloor = Double.parseDouble(price);
                priceFloorString = price;
            }
        } catch (Throwable t)
        {
            if (price.length() > 0)
            {
                String err = "The value (" + price + ") of pricefloor of source (" + sourceName + ") is not a correct format";
                controller.logConfigError(err);
            }
        }

        /*
         * Get price floor for current adapter by country
         */
        try
        {
            JSONArray pricefloorsArray = adapterParams.getJSONArray("pricefloors");
            if (pricefloorsArray != null)
            {
                // A per-country entry matching the user's country overrides the flat pricefloor
                // set above.
                setPriceFloorByCountry(pricefloorsArray);
            }
        } catch (Throwable t)
        {
        }

        rewardTimeoutMillis = getPositiveIntParam(adapterParams, "rewardtimeout", 3);
        if (rewardTimeoutMillis < 1)
        {
            rewardTimeoutMillis = 3;
        }
        rewardTimeoutMillis = rewardTimeoutMillis * 1000;

        int tempNoSale = getPositiveIntParam(adapterParams, "nosale", 0);
        if (tempNoSale == 1)
        {
            noSale = true;
        }
        else
        {
            noSale = false;
        }

        // With nosale 1 the source is disabled only when the four-character CCPA string says the
        // user opted out of sale (its third character is "Y").
        if (noSale)
        {
            String ccpaString = controller.getCCPAPrivacyString();
            if (ccpaString != null)
            {
                if (ccpaString.length() == 4)
                {
                    if (ccpaString.charAt(2) == 'Y')
                    {
                        unusable = true;
                        log("disabled for CCPA");
                        return;
                    }
                }
            }
        }

        // refresh param
        refreshOpt = getPositiveIntParam(adapterParams, "refresh", 0);
        // Accepted refresh values are 0 to 3. Anything larger is logged and treated as 0.
        if (refreshOpt > 3)
        {
            controller.logConfigError("invalid value for refresh source=" + sourceName);
            refreshOpt = 0;
        }
    }

    /**
     * Returns true if the thread check itself throws, so callers then go ahead without hopping
     * threads.
     */
    public boolean isFromMainThread()
    {
        boolean isMain = true;
        try
        {
            isMain = Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
        }
        catch (Throwable t)
        {
        }
        return isMain;
    }

    /**
     * Returns true only when a request was actually started. The guard order is: disabled, already
     * in progress, wifi required but missing, then slot out of range. Per-request state is reset
     * only after all guards pass.
     */
    public final boolean preRequest(MWAdNetTier tier)
    {
        log("preRequest");
        // A new request replaces any loaded ad, so a pending expiry for the old ad is dropped.
        clearAdExpiredTimer();

        if (!enabled)
        {
            log("adapter not enabled, cannot request");
            return false;
        }

        if (requestInProgress)
        {
            log("* * * WARNING, request already in progress * * *");
            return false;
        }

        // if wanting wifi and wifi is not available then we cannot do a request
        if (wifi)
        {
            if (!controller.isWifiAvail())
            {
                log("request not done, no wifi");
                return false;
            }
        }

        MWAdNetController.AdTypes adType;

        if (rewarded)
        {
            adType = MWAdNetController.AdTypes.REWARDED;
        }
        else
        {
            adType = MWAdNetController.AdTypes.INTERSTITIAL;
        }

        if (isAdSlotOutOfRange(adType))
        {
            return false;
        }

        requestMsg = null;
        requestMsgError = null;
        adID = null;
        errorReceived = false;
        requestInProgress = true;
        inPrerequest = true;

        activeTier = tier;

        boolean result = false;

        try
        {
            // The timer is armed before request() so even a request that never calls back ends in
            // a TIMEOUT error.
            setDeadMan();

            requestStartTime = System.currentTimeMillis();
            result = request();     // Do the ad request for this network adapter
        } catch (Throwable t)
        {
            // An exception from the network code undoes the in-progress state and takes the source
            // out of service.
            controller.logCriticalError("* exception in request for " + netName, t);
            requestInProgress = false;
            clearDeadMan();
            disableAdapter();
            inPrerequest = false;
            return false;
        }

        // Counted only when request() did not throw, whatever it returned.
        requests++;

        // this code is to handle a callback happening with a result from code in the request() code
        if (result)
        {
            // request() reported success, but an error was already recorded or the source was
            // disabled meanwhile, so the caller gets false. requestInProgress is not reset here.
            if (errorReceived || !enabled)
            {
                inPrerequest = false;

                // the result is false here because there has been an error
                return false;
            }
        }
        else
        {
            // No request is underway, so no callback is expected and the timer is cancelled.
            requestInProgress = false;
            clearDeadMan();
        }
        inPrerequest = false;
        return result;
    }

    /**
     * Example: requestslot [3,5] with a next slot of 6 returns true and preRequest() skips this
     * source. With min and max at 0 it always returns false.
     */
    boolean isAdSlotOutOfRange(MWAdNetController.AdTypes adType)
    {
        // only bother to do processing if a range is provided
        if ((requestSlotMin != 0) && (requestSlotMax != 0))
        {
            int slot = controller.getNextSlot(adType);

            if ((slot < requestSlotMin) || (slot > requestSlotMax))
            {
                String slotError = "next slot of " + slot + " is out of range between " + requestSlotMin + " and " + requestSlotMax;
                log(slotError);
                return true;
            }
        }

        return false;
    }

    /**
     * Resets the per-display flags, shows the ad, and on success does the bookkeeping: revenue,
     * last-ad-net record, display counters and, with a daily cap, the persisted total.
     */
    public final boolean preDisplay(MWAdNetTier tier)
    {
        log("preDisplay");
        clearAdExpiredTimer();

        rewardSent = false;

        if (!enabled)
        {
            log("adapter not enabled, cannot display");
            return false;
        }

        clicked = false;
        dismissed = false;
        activeTier = tier;

        boolean result = false;
        try
        {
            controller.mwActivity.setCrashString("disp", netName + " " + bidderName());

            // Read before display(), since getAdPrice() depends on enabled and isAdReady(), which
            // the display itself may change.
            lastAdPrice = getAdPrice();

            result = display(); // Let adapter finish displaying ad
        } catch (Throwable t)
        {
            // A throwing display() takes the source out of service, and the caller gets false.
            controller.logCriticalError("", t);
            disableAdapter();
            return false;
        }

        if (result)
        {
            controller.handleRevenueTracking(rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL,
                                             lastAdPrice);
            displayTime = System.currentTimeMillis();

            if (controller != null)
            {
                if (rewarded)
                {
                    if (adID != null)
                    {
                        // Rewarded displays are stored with the code "DR" and interstitials with
                        // "D". The ad ID is appended when the network set one.
                        controller.storeLastAdNet(getSupportInfo() + " " + adID, "DR");
                    }
                    else
                    {
                        controller.storeLastAdNet(getSupportInfo(), "DR");
                    }
                    controller.addSWDisplayAttemptEvent("rewarded", this);
                }
                else
                {
                    if (adID != null)
                    {
                        controller.storeLastAdNet(getSupportInfo() + " " + adID, "D");
                    }
                    else
                    {
                        controller.storeLastAdNet(getSupportInfo(), "D");
                    }

                    controller.addSWDisplayAttemptEvent("interstitial", this);
                    controller.saveLastAdNets();
                }
            }

            // Counted only for successful displays. adDismissed() compares it with sessionCap and,
            // together with savedDailyDisplays, with dailyCap.
            displays++;

            if (dailyCap > 0)
            {
                updateDailyDisplays();
            }
            String logmsg = "Displayed price=" + lastAdPrice;
            if (activeTier != null)
            {
                logmsg = logmsg + " " + activeTier.name;
            }

            log(logmsg);
        }
        return result;
    }

    /**
     * Guarantees that adExpired() runs on the main thread, either directly or through
     * runOnUiThread.
     */
    public void expireAd()
    {
        try
        {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
            {
                adExpired();
            }
            else
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        adExpired();
                    }
                });
            }
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * getAdExpirationTime() is in minutes. For example, 30 becomes 1,800,000 ms, and 0 or less
     * means no expiry. Any earlier timer is removed first, so at most one expiry is pending.
     */
    protected void startExpirationTimer()
    {
        int mins = getAdExpirationTime();

        if (mins > 0)
        {
            long ms = mins * 60 * 1000L;

            clearAdExpiredTimer();

            // now post the request expired command
            if ((controller != null) && (controller.getHandler() != null))
            {
                controller.getHandler().postDelayed(ExpireAdTask, ms);
            }
        }
    }

    /**
     * Stops both timers, marks the adapter disabled and asks the controller to take the source out
     * of service.
     */
    public final void disableAdapter()
    {
        log("disableAdapter");
        // disable tell the adapter to remember its disabled and sync the source to make it unusable
        clearAdExpiredTimer();
        enabled = false;
        clearDeadMan();
        if (controller != null)
            controller.takeSourceOutOfService(this);
    }

    /**
     * Reports a missing reward to the controller. Setting rewardSent first keeps a late
     * adRewarded() from also paying out.
     */
    private void rewardError()
    {
        log("rewardError");
        rewardSent = true;
        controller.adRewardedError(this);
    }

    /**
     * Skipped when the reward already arrived. Otherwise RewardTimeoutTask calls rewardError()
     * after rewardTimeoutMillis unless adRewarded() clears it first.
     */
    private void setupRewardTimer()
    {
        if (rewardSent)
            return;

        log("setupRewardTimer");

        if ((controller != null) && (controller.getHandler() != null))
        {
            controller.getHandler().postDelayed(RewardTimeoutTask, rewardTimeoutMillis);
        }
    }

    private void clearRewardTimer()
    {
        try
        {
            controller.getHandler().removeCallbacks(RewardTimeoutTask);
        }
        catch (Throwable t)
        {
        }
    }

    public void adDismissed()
    {
        // some networks call this multiple times so handle that here
        if (dismissed)
        {
            return;
        }
        log("adDismissed");

        dismissed = true;
        dismissTime = System.currentTimeMillis();
        // The controller is told of the dismiss before any reward is granted or timed.
        controller.adDismissed(this, false);

        if (rewarded)
        {
            if (!doesNotifyOfReward())
            {
                // network gives no reward callback, so reward right at dismiss
                adRewarded();
            }
            else
            {
                // The network will send its own reward callback, so wait for it and report an
                // error if it does not arrive in time.
                setupRewardTimer();
            }
        }

        // Caps are not enforced in test mode. Example: with sessionCap 2, the second dismissed
        // display disables the source. With dailyCap 5, 3 saved displays plus 2 this session also
        // disable it.
        if (!testMode)
        {
            if (sessionCap > 0)
            {
                if (displays >= sessionCap)
                {
                    log("session cap reached");
                    disableAdapter();
                }
            }

            if (dailyCap > 0)
            {
                if ((displays + savedDailyDisplays) >= dailyCap)
                {
                    log("daily cap reached");
                    disableAdapter();
                }
            }
        }
    }

    /**
     * The click event is sent only for the first click of a display cycle, while
     * controller.reportClick() is called for every click.
     */
    protected final void reportClick()
    {
        log("reportClick");
        if (!clicked)
        {
            if (rewarded)
            {
                controller.addSWClickEvent("rewarded", this);
            }
            else
            {
                controller.addSWClickEvent("interstitial", this);
            }
        }

        controller.reportClick(this);
        clicked = true;
    }

    /**
     * Grants the reward at most once per display and only for rewarded adapters, and always
     * cancels a pending reward timeout first.
     */
    protected final void adRewarded()
    {
        clearRewardTimer();

        if (rewardSent)
        {
            return;
        }

        if (!rewarded)
        {
            return;
        }

        // rewardSent is set after the thread hop, on the main thread; adRewardedTask calls
        // adRewarded again there, which then reaches controller.adRewarded.
        if (!isFromMainThread())
        {
            log("adRewarded not on main thread");
            try
            {
                activity.runOnUiThread(adRewardedTask);
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
            return;
        }

        rewardSent = true;
        controller.adRewarded(this);
    }

    /**
     * Records the fill and tells the controller. Late successes after a timeout or error are
     * ignored because requestInProgress is already false.
     */
    public void requestSuccess()
    {
        responseTime = System.currentTimeMillis() - requestStartTime;

        requestMsg = "SUCCESS";

        if (!isFromMainThread())
        {
            log("requestSuccess not on main thread");
            try
            {
                activity.runOnUiThread(requestSuccessTask);
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
            return;
        }

        log("requestSuccess");

        // The dead-man timer is cleared even for a late callback, so it cannot fire after the
        // request has ended.
        clearDeadMan();

        if (!requestInProgress)
        {
            // disable usage of old code from the adapter so ignore it's request success/error
            log("requestSuccess: request not in progress");
            return;
        }

        requestInProgress = false;

        if (controller != null)
        {
            if (rewarded)
            {
                if (adID != null)
                {
                    // Rewarded fills are stored with the code "RR" and interstitials with "R".
                    // This happens before the enabled check, so a disabled source is still
                    // recorded.
                    controller.storeLastAdNet(netName + " " + adID, "RR");
                }
                else
                {
                    controller.storeLastAdNet(netName, "RR");
                }
            }
            else
            {
                if (adID != null)
                {
                    controller.storeLastAdNet(netName + " " + adID, "R");
                }
                else
                {
                    controller.storeLastAdNet(netName, "R");
                }
            }
        }

        if (!enabled)
        {
            log("adapter not enabled, requestSuccess not done");
            return;
        }

        fills++;

        // tell controller so commands are executed again if needed
        if ( controller != null )
        {
            // The expiry timer starts when the ad is filled, so the controller can drop ads that
            // waited too long before display.
            startExpirationTimer();
            controller.requestSuccess( this );
        }
    }

    /**
     * Finishes a failed request: it logs, clears the timer, counts the failure against attempts
     * and tells the controller. Like requestSuccess(), it ignores calls once the request has
     * ended.
     */
    public final void requestError()
    {
        responseTime = System.currentTimeMillis() - requestStartTime;

        // a message the adapter or the dead-man timer set for this request (ERROR, TIMEOUT) stays
        if (requestMsg == null)
            requestMsg = "NO_FILL";

        if (!isFromMainThread())
        {
            log("requestError not on main thread");
            try
            {
                activity.runOnUiThread(requestErrorTask);
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
            return;
        }

        // An error reported from inside request() is reposted 500 ms later so it is handled after
        // preRequest() has returned.
        if (inPrerequest)
        {
            log("inPrerequest is true");
            // squibble over to the end of the handler and call requestError again
            try
            {
                controller.getHandler().postDelayed(requestErrorTask, 500);
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
            return;
        }

        errorReceived = true;

        if (requestErrorMsg != null)
        {
            log("requestError: " + requestErrorMsg);
        }
        else
        {
            log("requestError");
        }

        clearDeadMan();

        if (!requestInProgress)
        {
            // disable usage of old code from the adapter so ignore it's request success/error
            log("requestError: request not in progress");
            return;
        }

        requestInProgress = false;

        if (!enabled)
        {
            log("adapter not enabled, requestError not done");
            return;
        }

        if (!testMode)
        {
            // subtract one error count off attempts and if its zero then disable the adapter
            attempts--;

            if (attempts < 1)
            {
                enabled = false;
            }
        }

        if (controller != null)
        {
            controller.requestError(this);
        }

        // we want to give the controller 1 more call to never check or request this source if the
        // attempts count is now zero since that indicates the pub has limited the usage of this source
        if (!testMode)
        {
            if (attempts < 1)
            {
                disableAdapter();
            }
        }
    }

    /**
     * Forwards the expiry to the active tier first, then to the controller. A disabled adapter
     * reports nothing.
     */
    public void adExpired()
    {
        log("adExpired");
        clearAdExpiredTimer();

        if (!enabled)
            return;

        if (activeTier != null)
        {
            activeTier.adExpired(this);
        }
        controller.adExpired(this);
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public boolean shouldCheckNetID()
    {
        return true;
    }

    /**
     * Default is false, so the dead-man timer always ends the request unless a subclass overrides
     * this.
     */
    public boolean preemptDeadman()
    {
        return false;
    }

    public boolean supportsOfferwall()
    {
        return false;
    }

    public boolean supportsBanners()
    {
        return false;
    }

    public boolean getBanner(Activity act)
    {
        return false;
    }

    public boolean supportsNative()
    {
        return false;
    }

    public boolean getNative(ACNativeAdRequest req)
    {
        return false;
    }

    public void nativeDisplayFinished(ACNativeAdRequest req)
    {
    }

    public boolean supportsBidder()
    {
        return false;
    }

    public int supportsRVBidder()
    {
        return 0;
    }

    public boolean isAdReady()
    {
        return false;
    }

    /**
     * Returns 0 when disabled or no ad is loaded. Otherwise a configured floor wins, and the tier
     * threshold is used next. For example, priceFloor 1.5 returns 1.5, and with a floor of 0 the
     * tier threshold is returned.
     */
    public double getAdPrice()
    {
        if (!enabled)
        {
            return 0;
        }

        if ( !isAdReady() )
        {
            return 0;
        }

        if ( priceFloor > 0 )
        {
            return priceFloor;
        }

        if (activeTier != null)
            return activeTier.getThresholdPrice();

        return 0;
    }

    /**
     * Banner and native prices use only the configured floor, and a floor of 0 gives 0.
     */
    public double getBannerPrice()
    {
        if (priceFloor > 0)
        {
            return priceFloor;
        }
        return 0;
    }

    public double getNativePrice()
    {
        if (priceFloor > 0)
        {
            return priceFloor;
        }
        return 0;
    }

    public double getPrecachePrice()
    {
        return 0;
    }

    public View getBannerView()
    {
        return null;
    }

    /**
     * Default returns false, so preDisplay() does no display bookkeeping for an adapter that does
     * not override it.
     */
    public boolean display()
    {
        return false;
    }

    public void startBannerPrecache()
    {
    }

    public void stopBannerPrecache()
    {
    }

    public String getSDKVersion()
    {
        return "unknown";
    }

    public String getAdResponseInfo()
    {
        return null;
    }

    public void revokeConsent()
    {
    }

    public double getRealPrice()
    {
        return 0;
    }

    public String bidderName() { return ""; }

    /**
     * Used in the last-ad-net records written by preDisplay().
     */
    public String getSupportInfo()
    {
        return netName;
    }

    /**
     * Default returns false, which preRequest() treats as no request started: the dead-man timer
     * is cleared and nothing is in progress.
     */
    public  boolean request() {
        return false;
    }

    public  void refresh() {

    }

    /**
     * Minutes until a loaded ad expires. The default 0 turns the expiry timer off.
     */
    public  int getAdExpirationTime() {
        return 0;
    }

    public String getTdPlacementID()
    {
        return tdPlacementID;
    }

    public void addInfoToEvent(HashMap<String, Object> map)
    {

    }

    public void addInfoToSWEvent(HashMap<String, Object> map)
    {

    }

    /**
     * Hook called by init() after the generic checks pass. The default does nothing and leaves
     * netName null, which makes the adapter unusable.
     */
    public void adapterInit(JSONObject adData)
    {
    }

    /**
     * processParams() checks the config "level" against this value, and "minlevel" against
     * getMinLevel().
     */
    public int getSupportedLevel()
    {
        return MAXLEVEL;
    }

    public int getMinLevel()
    {
        return MINLEVEL;
    }

    public boolean startNet()
    {
        return false;
    }

    public void clearBanner()
    {

    }

    public boolean supportsBannerPrecache()
    {
        return false;
    }

    /**
     * Each entry needs a "country" and a numeric "value". A matching country (case-insensitive)
     * sets the floor, and the last match in the list wins. Example:
     * [{"country":"US","value":"0.5"}] with country "us" gives a floor of 0.5.
     */
    private void setPriceFloorByCountry(JSONArray pricefloors)
    {
        String country = controller.getAdParams().getCountry();
        String value = "";
        for (int i = 0; i < pricefloors.length(); i++)
        {
            try
            {
                JSONObject pricefloor = pricefloors.getJSONObject(i);
                String adapterCountryCode = pricefloor.getString("country");
                value = pricefloor.getString("value");
                // Parsing happens before the country comparison, so a malformed value is reported
                // even for entries of other countries.
                double price = Double.parseDouble(value);
                if (adapterCountryCode.equalsIgnoreCase(country))
                {
                    priceFloor = price;
                    priceFloorString = value;
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                controller.logConfigError("country and value can not be empty.");
            } catch (RuntimeException e)
            {
                String err = "The value (" + value + ") of pricefloors of source (" + sourceName + ") is not a correct format";
                controller.logConfigError(err);
            }
        }
    }
}
