package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.MWX2OMManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener,
										  Application.ActivityLifecycleCallbacks,
						                  ComponentCallbacks, MWCallback
{
	public static AdParams2 adParams;
	public String deviceAdvertisingID;
	private boolean sourcesProcessed; // processSources() has finished

	protected boolean testMode; // test mode for developers
	protected boolean verifyMode;
	protected HashMap<String, String> disabledNets;  // key=netName
	
	protected boolean analytics; // analytics mode

	protected boolean alwaysFinishActivitiesOptionEnabled;
	
	protected ArrayList<MWAdNetAdapter> backups;
	protected int backupIdx;
	protected MWAdNetAdapter backupSource; // the active backup source for the app
	
	protected MWAdNetTier bannerTier; // one bannerTier allowed, there may be many non-banner tiers
	protected MWAdNetTier nativeTier; // one native tier allowed
	protected MWAdNetTier offerwallTier; // one offerwall tier allowed
	
	protected ArrayList<MWAdNetTier> tiers;

	protected MWAdNetBidderTier bidderTier; // one bidder tier allowed
	protected boolean rvBidding; // rewarded bidding, set by the rvbid option
	protected boolean unityBidding, vungleBidding, admobHybrid;
	protected boolean admobBackgroundInit;
	private boolean mwesBackground;
	protected MWAmazonBidderAdapter amazonBidderAdapter;
	
	private ArrayList<MWAdNetAdapter> sources; // list of active sources, be sure to always bound check index
	private HashMap<String, MWAdNetAdapter> sourcesByName; // sources organized by name, for backup source lookups
	private ArrayList<MWAdNetAdapter> activateRemoveSources;
	
	protected boolean MAXActive;
	private boolean MWX2, ac2Events;
	
	protected int adDelayTime;
	
	String appName, appURL;

	private String adparams_build;
	private boolean newDay;
	private int internalAds, internalRewardedAds;
	public int rapidAdDelay;
	private int allowedDemoAsks;
	
	protected Activity activity;
	private int minAdTime, minAdTimeReward;
	protected int deadmanTime;

	protected boolean noSupportAlert;
	
	private long reinitializePeriod;
	
	private String isaq;
	protected static String isaqID;

	private boolean aqInit;
	
	protected boolean ismSegment;

	private boolean hasBannerRefreshTimeBeenSet;
	protected int bannerRefreshTime;
	
	private boolean _canActivateReward = false;
	
	private int swEvents;
	private List<String> eventList;
	private boolean mwesControl;
	private String swTable;

	protected int bmBidderDelay, bmMargin; // bidder margin timer delay and margin amount

	private HashMap<String, String> soundOffDSPs; // list of DSPs that MWAds will mute
	
	protected boolean haveISM;
	protected int unityDisplayTimeout; // display timeout in ms
	
	/**
	 * Reads a non-negative int option; a missing or non-int key yields the default silently, while
	 * a negative value yields the default and logs a config error.
	 */
	private int getPositiveIntParam(JSONObject obj, String key, int defaultValue) {
		
		try {
			int param = obj.getInt(key);
			if (param < 0) {
				param = defaultValue;
				logConfigError("negative value for " + key);
			}
			return param;
		} catch (Throwable t) {
		}
		
	    return defaultValue;
	}

	/**
	 * Marks the first run on a calendar day and stores it; test mode is always a new day. Storing
	 * only day-of-year means the same day a year later is not new.
	 */
	private void initNewDay()
	{
		if (testMode) {
			// always show mode in dev mode
			newDay = true;
		} else {
			try {
				Calendar c = Calendar.getInstance();
				int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
				SharedPreferences prefs = activity.getSharedPreferences("MWAds2",Context.MODE_PRIVATE);
				int lastAdDay = prefs.getInt("LastAdDay", 0);
				if (lastAdDay == dayOfYear)
					newDay = false;
				else {
					newDay = true;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("LastAdDay", dayOfYear);
					editor.commit();
				}
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Reads the developer option with the setting name for the running API level; any failure
	 * counts as off.
	 */
	private boolean isAlwaysFinishActivitiesOptionEnabled() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return (Settings.System.getInt(activity.getApplicationContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1);
			} else {
				return (Settings.System.getInt(activity.getApplicationContext().getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1);
			}
		} catch (Throwable t) {
		}
		
		return false;
	}
	
	private void processSources(JSONArray arr) {
		log("processSources");
		
		unityBidding = vungleBidding = false;

		testForSupportV4();
		testForSupportV7Recycler();

		try {
			if (sources == null)
				sources = new ArrayList<MWAdNetAdapter>();

			if (sourcesByName == null)
				sourcesByName = new HashMap<String, MWAdNetAdapter>();
			
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.optJSONObject(i);
				
				MWAdNetAdapter adnet;
				String className;
				try {
					className = obj.getString("class");
				} catch (Throwable t) {
					logConfigError("Source with no class");
					continue;
				}

				try
				{
					if( className.equals("MWISMAdapter") ) {
						haveISM = true;
					}
					
					if (MWX2) {
						if (className.equals("MWMWXAdapter"))
							className = "MWMWX2Adapter";
						if (className.equals("MWMWXNativeAdapter"))
							className = "MWMWX2NativeAdapter";
					}

					Class<?> cc = Class.forName("com.cyreno.advertising." + className);
					adnet = (MWAdNetAdapter)cc.newInstance();
				} catch (Throwable t) {
					logConfigError("class not found, com.cyreno.advertising." + className);
					continue;
				}

				// A repeated name is skipped; it is only reported as an error when it is not the
				// current backup source's name, so re-processing with an existing backup stays
				// quiet.
				String name = obj.getString("name");
				if (name != null) {
					if (sourcesByName.get(name) != null) {
						if (backupSource == null
								|| backupSource.sourceName == null
								|| backupSource.sourceName.equals(name) == false) {
							logConfigError("Duplicate source name: " + name);
						}
						continue;
					}
				}

				adnet.init(this, activity, obj, testMode);

				// Unusable sources are still registered by name below, so a backup lookup can find
				// them and see the unusable flag.
				if (adnet.unusable == false)
					sources.add(adnet); // keep every usable source
				if (adnet.unusable == false && adnet instanceof MWAmazonBidderAdapter) {
					// Only the first usable Amazon bidder is kept; later ones stay in sources but
					// are not used as the bidder adapter.
					if (amazonBidderAdapter == null) {
						amazonBidderAdapter = (MWAmazonBidderAdapter)adnet;
					} else {
						logConfigError("Only allowed to have one MWAmazonBidderAdapter configured at a time.");
					}
				}
				sourcesByName.put(adnet.sourceName, adnet);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processSources");
		}
		// Set even when processing stopped on an exception, so it means the pass ended, not that
		// every source loaded.
		sourcesProcessed = true;
	}
	
	/**
	 * An empty array keeps soundOffDSPs null; names are lower-cased so lookups must use lower case
	 * too.
	 */
	private void processDSPSoundOff(JSONArray arr) {
		if (arr.length() == 0) {
			return;
		}
		
		soundOffDSPs = new HashMap<String, String>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				String dsp = arr.getString(i);
				soundOffDSPs.put(dsp.toLowerCase(), "");
			} catch (Throwable t) {
			}
		}
	}
	
	private void processOptions(JSONObject obj) {
		log("processOptions");

		try {
			minAdTime = getPositiveIntParam(obj, "minadtime", 20);
			// Seconds to milliseconds, with a 6 second floor: "minadtime":3 becomes 6000, the
			// default 20 becomes 20000.
			minAdTime *= 1000;
			if (minAdTime < 6000) {
				log("minadtime cannot be < 6");
				minAdTime = 6000;
			}

			minAdTimeReward = getPositiveIntParam(obj, "minadtimereward", 0);
			minAdTimeReward *= 1000;

			deadmanTime = getPositiveIntParam(obj, "deadman", 62);
			deadmanTime *= 1000;

			if (getPositiveIntParam(obj, "analytics", 0) == 2) {
				analytics = true;
			}
			
			internalAds = getPositiveIntParam(obj, "internalads", 1);
			internalRewardedAds = getPositiveIntParam(obj, "internalrewardedads", 1);

			adDelayTime = getPositiveIntParam(obj, "addelaytime", 0);
			// When the device discards activities on leave, ad display is delayed at least 250 ms.
			if ((adDelayTime < 250) && alwaysFinishActivitiesOptionEnabled) {
				adDelayTime = 250; // min delay time if dev option is enabled
				log("adDelayTime override");
			}

			// Minutes to milliseconds, zero meaning off; 10 is raised to 15, giving 15*60*1000 =
			// 900000.
			reinitializePeriod = getPositiveIntParam(obj, "reinitialize", 0);
			if (reinitializePeriod > 0) {
				if (reinitializePeriod < 15)
					reinitializePeriod = 15; // at least 15 minutes
				reinitializePeriod *= (60 * 1000);
			}

			unityDisplayTimeout = getPositiveIntParam(obj, "displaytimeout", 0);
			if (unityDisplayTimeout > 0) {
				unityDisplayTimeout *= 1000;
				log("unityDisplayTimeout=" + unityDisplayTimeout);
			}
			
			if (getPositiveIntParam(obj, "trackmopub", 0) == 1) {
				MWAdTrackMoPub.TrackMoPub = true;
			} else {
				MWAdTrackMoPub.TrackMoPub = false;
			}
			
			if (getPositiveIntParam(obj, "nosupportalert", 0) == 1) {
				noSupportAlert = true;
			} else {
				noSupportAlert = false;
			}
			
			allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);
			
			// Only applied while no refresh time has been set, so it keeps an earlier value;
			// values under 5 seconds fall back to 25, e.g. 3 becomes 25000.
			if (hasBannerRefreshTimeBeenSet == false) {
				bannerRefreshTime = getPositiveIntParam(obj, "bannerrefreshtime", 25);
				if (bannerRefreshTime < 5)
					bannerRefreshTime = 25;
				
				bannerRefreshTime *= 1000;
			}
			
			// Cleared first so a params load without dspsoundoff leaves no DSPs muted from an
			// earlier load.
			soundOffDSPs = null;
			{
				JSONArray array = null;
				{
					try {
						array = obj.getJSONArray("dspsoundoff");
					} catch (Throwable t) {
					}
				}
				
				if (array != null) {
					processDSPSoundOff(array);
				}
			}
			
			// A changed value is persisted so it is available before the next params load; a value
			// of 0 also deletes any saved rapid-ad file.
			int iRapidAdDelay = getPositiveIntParam(obj, "rapidaddelay", 0);
			if (rapidAdDelay != iRapidAdDelay) {
				try {
					SharedPreferences prefs = activity.getSharedPreferences("MWAds",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("rapidaddelay", iRapidAdDelay);
					editor.commit();
				} catch (Throwable t) {
				}
				rapidAdDelay = iRapidAdDelay;
			}
			
			if (rapidAdDelay == 0) {
				deleteRapidAdInfo();
			}

			appName = null;
			try {
				appName = obj.getString("appname");
			} catch (Throwable t) {
			}
			if (appName == null) {
				logConfigError("Missing appname");
				appName = "";
			}

			appURL = null;
			try {
				appURL = obj.getString("appurl");
			} catch (Throwable t) {
			}
			if (appURL != null) {
				if (appURL.indexOf("itunes.apple.com") != -1) {
					logConfigError("Warning: These AdParams may not be for Android");
				}
			}
			if (appURL == null) {
				appURL = "";
			}
			
			if (getPositiveIntParam(obj, "activatereward", 0) == 1) {
				_canActivateReward = true;
			}

			MWX2 = true; // MWX and MWXNative sources are mapped to their MWX2 adapters
					
			// OM is enabled for MWX2 only when MWX2OM is 1 (the default)
			MWX2OMManager.setEnableOMFromOptions(getPositiveIntParam(obj, "MWX2OM", 1) == 1 );
			
			if (getPositiveIntParam(obj, "ac2events", 0) == 1) {
				ac2Events = true;
			} else {
				ac2Events = false;
			}

			swEvents = getPositiveIntParam(obj, "swevents", 0);
			// The list is read only when swevents is 0; a value holding '[' is rejected, so it
			// must be a plain comma-separated string.
			if(swEvents == 0 && obj.has("sweventslist")) {
				String eventsListV1 = obj.getString("sweventslist");
				if (eventsListV1.length() > 0 && !eventsListV1.contains("[")) {
					eventList = Arrays.asList(eventsListV1.split(","));
				} else {
					logConfigError("Invalid 'sweventslist' value.");
				}
			}

			if (getPositiveIntParam(obj, "admobbackground", 0) == 1) {
				admobBackgroundInit = true;
			} else {
				admobBackgroundInit = false;
			}
			
			if (getPositiveIntParam(obj, "rvbid", 0) == 1) {
				rvBidding = true;
			} else {
				rvBidding = false;
			}
			
			isaq = null;
			try {
				isaq = obj.getString("isaq");
			} catch (Throwable t) {
			}
			
			// A missing or non-int mwxdelay resets the delay to 0 instead of leaving an older
			// value.
			try {
				MWXSettings.setMWXDelay(obj.getInt("mwxdelay"));
			} catch (Throwable t) {
				MWXSettings.setMWXDelay(0);
			}
			
			if (getPositiveIntParam(obj, "ismsegment", 0) == 1) {
				ismSegment = true;
			} else {
				ismSegment = false;
			}
			
			bmBidderDelay = getPositiveIntParam(obj, "bmrefreshdelay", 5);
			bmBidderDelay *= 1000;
			bmMargin = getPositiveIntParam(obj, "bmmargin", 0);
			
			if (getPositiveIntParam(obj, "admobhybrid", 0) == 1) {
				admobHybrid = true;
			} else {
				admobHybrid = false;
			}

			if (getPositiveIntParam(obj, "mwesbackground", 1) == 1) {
				mwesBackground = true;
			} else {
				mwesBackground = false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processOptions");
		}
	}
	
	private void processTiers(JSONArray arr) {
		log("processTiers");
		try
		{
			tiers = new ArrayList<MWAdNetTier>();

			int priority = -1;
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.optJSONObject(i);
				MWAdNetTier tier;
				try {
					tier = new MWAdNetTier(this, obj);
					if (tier.unusable == false) {
						if (tier.banners == true) {
							if (bannerTier != null) {
								logConfigError("Only one banner Tier allowed");
							} else {
								bannerTier = tier;
							}
						}
						else if (tier.rewarded == true) {
							addRewardedTier(tier);
						}
						else if (tier.nativeAds == true) {
							if (nativeTier != null) {
								logConfigError("Only one native Tier allowed");
							} else {
								nativeTier = tier;
							}
						}
						else if (tier.bidder == true) {
							if (bidderTier != null) {
								logConfigError("Only one bidder Tier allowed");
							} else {
								// The plain tier is cleaned and rebuilt as a bidder tier, which is
								// kept only if it is still usable afterwards.
								MWAdNetBidderTier.cleanupAdapters(tier);
								tier = new MWAdNetBidderTier(tier);
								if (tier.unusable == false)
									bidderTier = (MWAdNetBidderTier)tier;
							}
						}
						else if (tier.offerwall == true) {
							if (offerwallTier != null) {
								logConfigError("Only one offerwall Tier allowed");
							} else {
								offerwallTier = tier;
							}
						} 
						else {
							// Regular tiers must be listed in non-decreasing priority; an
							// out-of-order tier is logged but still added.
							if (tier.priority < priority)
								logConfigError("Tiers are not in priority order");
							else
								priority = tier.priority;

							tiers.add(tier);
							// index always equals the tier's position in tiers.
							tier.index = tiers.size()-1;
						}
					}
				} catch (Throwable t) {
					logConfigError(t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processTiers");
		}
	}
	
	private void saveRapidAdInfo(MWAdNetAdapter source) {
		deleteRapidAdInfo();
		
		try {
			FileOutputStream fos = activity.openFileOutput("MWRapidAdInfo", Context.MODE_PRIVATE);
			String params = source.adapterParams.toString();
	        fos.write(params.getBytes());
	        fos.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private void deleteRapidAdInfo() {
		try {
			activity.deleteFile("MWRapidAdInfo");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void processBackup(JSONArray arr) {
		log("processBackup");

		backups = new ArrayList<MWAdNetAdapter>();

		backupIdx = 0;
		MWAdNetAdapter backup;
		MWAdNetAdapter firstBackup = null; // first usable backup source
		
		try {
			String ssName;
			for (int i = 0; i < arr.length(); i++) {
				ssName = arr.getString(i);
				backup = sourcesByName.get(ssName);
				if (backup == null) {
					logConfigError("Backup source not found: " + ssName);
				} else {
					// A source already owned by a Tier cannot also be a backup; this also clears
					// any chosen backupSource.
					if (backup.tiers != null && backup.tiers.size() > 0) {
						logConfigError("Backup source already owned by a Tier");
						backupSource = null;
					} else if (backup.unusable == true) {
						if (backupSource == backup)
							backupSource = null;
					} else {
						// Backups cannot use request slots; both bounds are zeroed when both were
						// set.
						if (backup.requestSlotMin != 0 && backup.requestSlotMax != 0) {
							backup.requestSlotMin=backup.requestSlotMax=0;
							logConfigError(backup.sourceName+" backup source cannot use requestslot");
						}
						if (backup.netName.equals("MAX"))
							MAXActive = true;
						backups.add(backup);
						if (firstBackup == null)
							firstBackup = backup;
					}
				}
			}
		} catch (Throwable t) {
			logConfigError("Exception processBackup");
		}
		
		// The rapid-ad file is written only for a usable first backup with a positive delay;
		// otherwise it is deleted and the delay forced to 0.
		if (firstBackup != null && firstBackup.unusable == false && rapidAdDelay > 0) {
			saveRapidAdInfo(firstBackup);
		} else {
			deleteRapidAdInfo();
			rapidAdDelay = 0;
		}

		// An existing backupSource is kept; the first usable listed backup is used only when none
		// is set.
		if (backupSource == null)
			backupSource = firstBackup;

		if (backupSource != null) {
			backupSource.backup = true;
		}
	}
	
	private String getAppVersion() {
		try {
			Context context = activity.getApplicationContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName; 
		} catch (Throwable t) {
		}
		return "0";
	}
	
	private void processDisable(JSONArray arr) {
		final String APPVERSION = "appv.";
		String appVersion = getAppVersion();
		final String ACVERSION = "acv.";
		String acVersion = "3.2.8";
		
		for (int i = 0; i < arr.length(); i++) {
			try {
				JSONObject curItem = arr.getJSONObject(i);
				String version = curItem.getString("version");

				// "appv." and "acv." entries match exact app or library versions; any other value
				// is compared, ignoring case, with model, manufacturer or OS release.
				Boolean is_appVersion = (version.startsWith(APPVERSION) && appVersion.equals(version.substring(APPVERSION.length())));
				Boolean is_acVersion = (version.startsWith(ACVERSION) && acVersion.equals(version.substring(ACVERSION.length())));

				// version may also name a device model, manufacturer or OS release
				if (version.equalsIgnoreCase(Build.MODEL) || version.equalsIgnoreCase(Build.MANUFACTURER) || version.equalsIgnoreCase(Build.VERSION.RELEASE) || is_appVersion || is_acVersion) {
					JSONArray curArr = curItem.getJSONArray("nets");
					if (disabledNets == null)
						disabledNets = new HashMap<String, String>();
					
					// In verify mode a matching rule still creates the map but disables nothing.
					if (verifyMode == false) {
						for (int j = 0; j < curArr.length(); j++) {
							String key = curArr.getString(j);
							disabledNets.put(key, "");
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				logConfigError("Exception processDisable");
			}
		}
	}
	
	private void verifyISM() {
		if (sources == null)
			return;
		
		try {
			boolean haveISM = false;
			
			// find out if a startable ISM source exists
			for (int i = 0; i < sources.size(); i++) {
				MWAdNetAdapter source = sources.get(i);
				if (source.netName.equals("ISM") == false)
					continue;
				if (shouldStartSource(source)) 
				{
					haveISM = true;
					break;
				}
			}
			
			// ISM required, disable other sources
			if (haveISM) {
				for (int i = 0; i < sources.size(); i++) {
					MWAdNetAdapter source = sources.get(i);
					if (source.netName.equals("ISM") == false && shouldStartSource(source)) {
						source.unusable = true;
						logConfigError("Non ISM source not allowed: " + source.sourceName);
						if (activateRemoveSources == null) {
							activateRemoveSources = new ArrayList<MWAdNetAdapter>();
						}
						if (source != null) {
							activateRemoveSources.add(source);
						}
					}
				}

				if (activateRemoveSources != null) {
				    for (MWAdNetAdapter source : activateRemoveSources) {
						takeSourceOutOfService(source);	
					}
				}
			}
		} catch (Throwable t) {
		}
		
		activateRemoveSources = null;
	}
	
	/**
	 * Makes a random id once and stores it, so the same id is returned on later launches; on a
	 * storage error the last static value is returned.
	 */
	protected static String getISAQID(Activity activity) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			isaqID = prefs.getString("MWISAQID", null);
			if (isaqID == null) {
				UUID uuid = UUID.randomUUID();
				isaqID = uuid.toString();
			
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("MWISAQID", isaqID);
				editor.commit();
			}
		} catch (Throwable t) {
		}
		
		return isaqID;
	}

	/**
	 * Starts at most once per controller, and only with a key of 3 or more characters.
	 */
	protected void startAdQuality() {
		try {
			if (isaq == null)
				return;
			
			if (isaq.length() < 3)
				return;

			if (aqInit)
				return;
			log("Starting ad quality");

			aqInit = true;

			if (MWXSettings.context == null) {
				MWXSettings.context = activity;
			}
			
			MWAdNetController.getISAQID(activity);
			ISAdQualityConfig.Builder builder = new ISAdQualityConfig.Builder();
			if (isaqID != null && isaqID.length() > 0) {
				builder.setUserId(isaqID);
			}
			// test mode off
			builder.setTestMode(false);
			builder.setLogLevel(ISAdQualityLogLevel.INFO);
			ISAdQualityConfig config = builder.build();
			IronSourceAdQuality.getInstance().initialize(activity, isaq, config);
			IronSourceAdQuality.getInstance().setUserConsent(true);
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	protected void processParams() {
		log("processParams");
		
		adparams_build = adParams.getBuild();
		if (adparams_build == null)
			adparams_build = "0";

		JSONObject obj;
		JSONArray arr;
		
		obj = adParams.getSectionObject("Options");
		if (obj != null)
			processOptions(obj);
		
		arr = adParams.getSectionArray("Disable");
		if (arr != null)
			processDisable(arr);
		
		// Without sources nothing later runs, so tiers, backups, event-service init and the ISM
		// check are all skipped.
		arr = adParams.getSectionArray("Sources");
		if (arr == null)
		{
			logConfigError("No Sources found");
			return;
		}
		processSources(arr);
		
		arr = adParams.getSectionArray("Tiers");
		if (arr == null)
		{
			logConfigError("No Tiers found");
		}
		else
		{
			processTiers(arr);
		}
	
		arr = adParams.getSectionArray("Backup");
		if (arr == null)
		{
			log("No Backup source found");
		}
		else
		{
			processBackup(arr);
			if (backupSource != null)
				log("Backup source="+backupSource.sourceName);
		}

		try {
			mwesControl = true;
			swTable = "ac2";
			appName = adParams.getString("appName", "ac2");
			if (MWEventService.sharedInstance == null) {
				MWESController.initMWES(activity, "database", swTable, appName.replace(" ", "_").toLowerCase(), this);
			}
			deviceAdvertisingID = MWESController.getDeviceAdvertisingId();
		} catch (Throwable t) {
			// Falls back to the running event service's default table when init fails.
			swTable = MWEventService.sharedInstance().getDefaultTable();
			logError("AC2 MWES init error");
		}
		
		try {
			if (backupSource != null && isNetDisabled(backupSource.netName)) {
				log("Disable rapid ad network");
				// Runs after backups are set, so a backup whose net is disabled on this device is
				// pulled and the saved rapid-ad info is dropped with it.
				takeSourceOutOfService(backupSource);
				deleteRapidAdInfo();
				rapidAdDelay = 0;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Must run after sources, tiers and backups are built: once a startable ISM source exists,
		// every other startable source is made unusable and taken out of service.
		verifyISM();
		startAdQuality();
	}
}
