/*
 * Loads a JSON document of app parameters and answers typed lookups from its "Params" section. The
 * document comes from a web address, from a copy cached in app-private storage, or from a bundled
 * asset. The constructor gathers country, app version, memory and disk figures and parses any
 * cached copy; the thread then calls onResume, which downloads, re-caches and reparses, recomputes
 * the country group and notifies each ParamListener. Lookups try the key suffixed with country and
 * version, then country, group and version, group, version, and finally the plain key.
 * notifyListeners and TimeoutTask share two flags so that a slow load still reaches listeners.
 * paramsLock keeps readers off the map while it is rebuilt.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as its own thread so that the network load in onResume stays off the constructing thread.
 */
public class AdParams2 extends Thread {

	/**
	 * Name of the downloaded copy in app-private storage; downloadFromURL writes it,
	 * readFromCachedFile reads it and clearCache deletes it.
	 */
	public static final String FILE_NAME = "adParamsDL.json";
	/**
	 * Bundled asset that onResume falls back to when neither the web nor the cached copy loads.
	 */
	public static final String DEFAULT_FILE_NAME = "adparams.json";
	/**
	 * Base address used when appName is not a URL and the package is not in the known list; the
	 * file requested is appName plus ".json".
	 */
	private static final String WEB_ADDR = "https://params.adhost.example/adparams/";
    protected static final boolean debugging = false;
    /**
     * When appName starts with this prefix, readFromWeb reads the rest of the name as an asset
     * instead of using the network.
     */
    private static final String ASSETS = "assets://";

    private String appName;
    private String country;
    /**
     * One of "G1" to "G5", the group whose country list holds country; set by getGroupKey and null
     * when no list matches.
     */
    private String groupKey;
    /**
     * Time in milliseconds of the last onResume that got past the throttle; 0 until the first one.
     */
    private long lastOnResumeTime;
    /**
     * Entries of the "Params" object, rebuilt on every parse; reads and rebuilds are guarded by
     * paramsLock.
     */
    private HashMap<String, Object> paramsSection;
    /**
     * Whole parsed document, kept for the section and "Build" lookups.
     */
    private JSONObject json;
    private List<Object> listeners = new ArrayList<Object>();
    protected Handler handler;
    protected Context con;
    /**
     * Timeout in seconds, as passed to setListenerTimeout.
     */
    protected int listenerTimeoutValue;
    /**
     * Total RAM in bytes divided by 1.024E9, sent as the mem query value.
     */
    protected double totalDeviceMemory;
    protected long totalDiskSpaceMB;
    /**
     * Sent as the availstore query value.
     */
    protected long availableDiskSpaceMB;
    private String appVersion;
    /**
     * Set once listeners have been notified, either by notifyListeners or by the timeout; it stops
     * the timeout from notifying a second time.
     */
    private boolean listenersNotified;
    /**
     * True when the timeout fired before the load finished; the next notifyListeners then calls
     * only the first listener.
     */
    private boolean listenersTimedOut;
    /**
     * One of "New", "Cache", "Web", "Local" or "Exception", naming the source or failure of the
     * last load.
     */
    public String status;
    /**
     * True after the last cached-file read opened and parsed the file, even when parsing failed;
     * parseError tells those two cases apart.
     */
    public boolean cacheReady;
    public boolean parseError;
    /**
     * Shared by all instances; when non-null it is sent as the X-AdControl request header.
     */
    public static String userAgent;

    /**
     * Set after the first onResume finishes loading.
     */
    public boolean ready;


    /**
     * Used only as the monitor for the synchronized blocks around paramsSection.
     */
    private Boolean paramsLock = new Boolean(true);

    /**
     * Starts the thread at once, so the first onResume runs in the background right after the
     * cached copy is parsed.
     */
    public AdParams2(Context con, String appName) {
		init(con, appName);
        start();
	}

	/**
	 * When noStart is true no thread runs, and the caller has to call onResume itself to load from
	 * the web.
	 */
	public AdParams2(Context con, String appName, boolean noStart) {
		init(con, appName);
        if (noStart) return;
		start();
	}

	private void init(Context con, String appName) {
        status = "New";
        this.con = con;
		this.paramsSection = new HashMap<String, Object>();
		this.appName = appName;
		this.country = getUserCountry(con);
        if (country != null) Log.i("AdParams", "country="+country);
        this.appVersion = getAppVersion(con);
        // The Handler binds to the looper of the constructing thread, and TimeoutTask is posted
        // there, so the constructor must run on a thread that has a looper.
        handler = new Handler();
        getDeviceMemory();
        getDiskInfo();

        try {
            // The cached copy is parsed synchronously so that lookups work before the thread's
            // first download completes.
            if (readFromCachedFile()) {
                status = "Cache";
                // The group can only be found after country is known and the cached Params are
                // loaded.
                getGroupKey();
            }
		}
		catch (Throwable t) {
            t.printStackTrace();
		}
	}

    /**
     * Returns the package's versionName, which becomes a key suffix in lookups, or "0" when the
     * lookup throws.
     */
    private String getAppVersion(Context con) {
        try {
            con = con.getApplicationContext();
            String packageName = con.getPackageName();
            PackageInfo appInfo = con.getPackageManager().getPackageInfo(packageName, 0);
            return appInfo.versionName;
        }
        catch (Exception e) {
            return "0";
        }
    }

	/**
	 * Recreates the list when setListeners has set it to null.
	 */
	public synchronized void addListener(ParamListener pl) {
		if (listeners == null) listeners = new ArrayList<Object>();
		listeners.add(pl);
	}

    public synchronized void removeListener(ParamListener pl) {
		listeners.remove(pl);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;

		MWXSettings.countryISOCode = country;
	}
	
	/**
	 * On the first load after the timeout fired, the rest are skipped once the first listener
	 * returns, as the timeout told them already. listenersNotified is set even when iteration fails.
	 */
	private synchronized void notifyListeners() {
        try {
            if (listeners == null) return;
            Iterator<Object> iter = listeners.iterator();
            int counter = 0;
            while (iter.hasNext()) {
                if (counter > 0 && listenersTimedOut) break; // the timeout told the rest
                counter++;
                ParamListener pl = (ParamListener) iter.next();
                pl.paramsChanged();
            }
        }
        catch (Throwable t) {
        }
        // Clearing listenersTimedOut here means that later loads notify every listener again.
        listenersNotified = true;
        listenersTimedOut = false;
	}

	protected List<Object> getListeners() {
		return listeners;
	}

	protected void setListeners(List<Object> listeners) {
		this.listeners = listeners;
	}

    /**
     * Posts TimeoutTask after the given interval; 5 seconds, for example, becomes a 5000 ms delay.
     */
    public void setListenerTimeout(int intervalSeconds) {
        listenerTimeoutValue = intervalSeconds;
        handler.postDelayed(TimeoutTask, listenerTimeoutValue * 1000);
    }

    /**
     * Returns null before any document is parsed, or when the section is missing or is not an
     * object.
     */
    public JSONObject getSectionObject(String sectionName) {
		if (json == null) return null;
		try {
			return json.optJSONObject(sectionName);
		} catch (Throwable t) {
		}
		return null;
	}

    /**
     * Returns the top-level "Build" string, or null when there is no document or the key is
     * missing.
     */
    public String getBuild() {
        if (json == null) return null;
        try {
            return json.getString("Build");
        } catch (Throwable t) {
        }
        return null;
    }

	public JSONArray getSectionArray(String sectionName) {
		if (json == null) return null;
		try {
			return json.optJSONArray(sectionName);
		} catch (Throwable t) {
		}
		return null;
	}

	/**
	 * Returns the most specific match as text. With key "bannerId", country "US", version "2.1"
	 * and group "G2", it tries "bannerId-US-2.1", "bannerId-US", "bannerId-G2-2.1", "bannerId-G2",
	 * "bannerId-2.1" and then "bannerId". The country and group steps only apply when the key is a
	 * String. Numbers and booleans come back through toString.
	 */
	public String getString(Object key, String defaultValue) {
		try {
            synchronized (paramsLock) {

                if (paramsSection == null) return defaultValue;

                if (country != null && key.getClass().equals(String.class)) {
                    Object countryVersionValue = null;
                    Object countryValue = null;
                    if (appVersion != null) {
                        countryVersionValue = paramsSection.get(key + "-" + country + "-" + appVersion);
                        if (countryVersionValue != null) return countryVersionValue.toString();
                    }
                    countryValue = paramsSection.get( key + "-" + country);
                    if (countryValue != null) return countryValue.toString();
                }
                if (groupKey != null && key.getClass().equals(String.class)) {
                    Object groupVersionValue = null;
                    Object groupValue = null;
                    if (appVersion != null) {
                        groupVersionValue = paramsSection.get(key + "-" +  groupKey + "-" + appVersion);
                        if (groupVersionValue != null) return groupVersionValue.toString();
                    }
                    groupValue = paramsSection.get(key + "-" + groupKey);
                    if (groupValue != null) return groupValue.toString();
                }
                if (appVersion != null) {
                    Object versionValue = paramsSection.get(key + "-" + appVersion);
                    if (versionValue != null) return versionValue.toString();
                }
                Object value = paramsSection.get(key);
                if (value == null) return defaultValue;
                return value.toString();
            }
		}
		catch (Throwable t) {
            t.printStackTrace();
        }
        return defaultValue;
    }

	/**
	 * Uses the same key order as getString, but for any key type. A value that is not a JSONArray
	 * throws on the cast and yields an empty list, and the result is never null.
	 */
	public ArrayList<String> getArray(Object key) {
		ArrayList<String> values = new ArrayList<String>();
		JSONArray jsonArray = null;
		try {
            synchronized (paramsLock) {
                if (country != null) {
                    if (appVersion != null) {
                        jsonArray = (JSONArray) paramsSection.get(key + "-" + country + "-" + appVersion);
                    }
                    if (jsonArray == null) {
                        jsonArray = (JSONArray) paramsSection.get(key + "-" + country);
                    }
                }
                if (jsonArray == null && groupKey != null) {
                    if (appVersion != null) {
                        jsonArray = (JSONArray) paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                    }
                    if (jsonArray == null) {
                        jsonArray = (JSONArray) paramsSection.get(key + "-" + groupKey);
                    }
                }
                if (jsonArray == null) {
                    jsonArray = (JSONArray) paramsSection.get(key + "-" + appVersion);
                }
                if (jsonArray == null) {
                    jsonArray = (JSONArray) paramsSection.get(key);
                }
            }
            if (jsonArray == null) return values;
            // If an element fails, the list keeps the elements added before it.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    values.add(jsonArray.getString(i).toString());
                }
            }
            catch (Throwable t) {
            }
		}
		catch (Throwable t) {
            t.printStackTrace();
		}
        return values;
	}

    /**
     * Only "true" or "false" in any letter case are read. Any other text found returns
     * defaultValue and does not fall back to a less specific key.
     */
    public boolean getBool(Object key, boolean defaultValue) {
		try {
            Object boolVal = null;
            synchronized (paramsLock) {
                if (paramsSection == null) return defaultValue;

                if (country != null) {
                    if (appVersion != null) {
                        boolVal = paramsSection.get(key + "-" + country + "-" + appVersion);
                    }
                    if (boolVal == null) {
                        boolVal = paramsSection.get(key + "-" + country);
                    }
                }
                if (boolVal == null && groupKey != null) {
                    if (appVersion != null) {
                        boolVal = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                    }
                    if (boolVal == null) {
                        boolVal = paramsSection.get(key + "-" + groupKey);
                    }
                }
                if (boolVal == null) {
                    if (appVersion != null) {
                        boolVal = paramsSection.get(key + "-" + appVersion);
                    }
                    if (boolVal == null) {
                        boolVal = paramsSection.get(key);
                    }
                }
            }
            if (boolVal == null) return defaultValue;
            if (boolVal.toString().equalsIgnoreCase("true")) return true;
            if (boolVal.toString().equalsIgnoreCase("false")) return false;
		}
		catch (Throwable t) {
            t.printStackTrace();
		}
        return defaultValue;
	}

	/**
	 * The first value found is parsed as an integer; text such as "12.5" returns defaultValue and
	 * does not fall back to a less specific key.
	 */
	public int getInt(Object key, int defaultValue) {
		try {
            Object intValue = null;
            synchronized (paramsLock) {

                if (paramsSection == null) return defaultValue;

                if (country != null) {
                    if (appVersion != null) {
                        intValue = paramsSection.get(key + "-" + country + "-" + appVersion);
                    }
                    if (intValue == null) {
                        intValue = paramsSection.get(key + "-" + country);
                    }
                }
                if (intValue == null && groupKey != null) {
                    if (appVersion != null) {
                        intValue = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                    }
                    if (intValue == null) {
                        intValue = paramsSection.get(key + "-" + groupKey);
                    }
                }
                if (intValue == null) {
                    if (appVersion != null) {
                        intValue = paramsSection.get(key + "-" + appVersion);
                    }
                    if (intValue == null) {
                        intValue = paramsSection.get(key);
                    }
                }
            }
            if (intValue == null) return defaultValue;
            try {
                return Integer.parseInt(intValue.toString());
            }
            catch (Throwable t) {
            }
		} catch (Throwable t) {
            t.printStackTrace();
        }
        return defaultValue;
	}

    public void onResume() {
        // don't run more frequently than every 5 seconds
        if (lastOnResumeTime != 0 && System.currentTimeMillis() - lastOnResumeTime < 5000) return;
        lastOnResumeTime = System.currentTimeMillis();

        // Tries a web download first; on success readFromWeb has already reparsed the new cached
        // copy. If that fails it tries the cached copy, then the bundled default.
        if (!readFromWeb()) {
            if (!readFromCachedFile()) {
                readFromLocalFile(DEFAULT_FILE_NAME);
            } else {
                status = "Cache";
            }
        }
        // Recomputed because the new Params may change the G1 to G5 country lists.
        getGroupKey();
        ready = true;
        notifyListeners();
    }

	/**
	 * Returns true only when a document was parsed: from an asset, or from the cached file after a
	 * download. The cached file is also reread when building the URL throws.
	 */
	private boolean readFromWeb() {
		try {
			if (getAppName().startsWith(ASSETS)) {
                return readFromAssets(getAppName().substring(ASSETS.length()));
			}
            String url;
            // A full URL given as appName is used unchanged, without query values.
            if (getAppName().startsWith("http://") || getAppName().startsWith("https://")) {
                url = getAppName();
            }
            else {
                String[] knownPackageNames = {
                        "com.cyreno.YukonRussian",
                        "com.cyreno.TriPeaksFree",
                        "com.cyreno.AddictionSolitaire",
                        "com.cyreno.CrownSolitaire",
                        "com.cyreno.Hearts",
                        "com.cyreno.BubbleShooter",
                };
                String[] knownParamsAddrs = {
                        "yukonrussian-ac2.adhost.example/adparams",
                        "tripeaks-ac2.adhost.example/adparams",
                        "addiction-ac2.adhost.example/adparams",
                        "crownsolitaire-ac2.adhost.example/adparams",
                        "hearts-ac2.adhost.example/adparams",
                        "bubbleshooter-ac2.adhost.example/adparams",
                        "params.adhost.example/adparams",
                };
                // Packages in the known list get their own host and a query string that describes
                // the device.
                String packageName = con.getPackageName();
                // knownPackageNames and knownParamsAddrs are matched by index, so entries must stay
                // in the same order. knownParamsAddrs has one more entry than knownPackageNames, and
                // that last entry is never reached by index.
                if (Arrays.asList(knownPackageNames).contains(packageName)) {
                    int packageIndex = Arrays.asList(knownPackageNames).indexOf(packageName);
                    url = null;
                    if (packageIndex == -1) {
                        url = WEB_ADDR + getAppName() + ".json";
                    }
                    else {
                        // Every query value is UTF-8 encoded except ac2id and aud. gid, ov and
                        // conn are left out when null.
                        String gid = MWESController.getMWID();
                        String ov = Build.VERSION.RELEASE;
                        int aud = getVolume();
                        String conn = getConn();
                        String model = Build.MODEL;
                        // The cast requires con to be an Activity. If it is not, the exception is
                        // caught below and the method falls back to rereading the cached file.
                        url = "https://" + Arrays.asList(knownParamsAddrs).get(packageIndex) + "/" + getAppName() + ".json" +
                                "?ac2id=" + MWAdNetController.getISAQID((Activity) con) + "&" +
                                (gid != null ? "gid=" + URLEncoder.encode(gid, "UTF-8") + "&" : "") +
                                (ov != null ? "ov=" + URLEncoder.encode(ov, "UTF-8") + "&" : "") +
                                (conn != null ? "conn=" + URLEncoder.encode(conn, "UTF-8") + "&" : "") +
                                "model=" + URLEncoder.encode(model, "UTF-8") + "&" +
                                "aud=" + aud + "&" +
                                "mem="+ URLEncoder.encode(String.valueOf(totalDeviceMemory), "UTF-8") + "&" +
                                "availstore="+ URLEncoder.encode(String.valueOf(availableDiskSpaceMB), "UTF-8");

                        if (country != null) {
                            // Uses the single-argument encoder, which applies the platform default
                            // encoding.
                            url += "&country="+URLEncoder.encode(country);
                        }
                    }
                }
                else {
                    url = WEB_ADDR + getAppName() + ".json";
                }
            }

            // On a failed download this returns false at once, so onResume tries the cache itself.
            if (downloadFromURL(url, FILE_NAME)) {
                status = "Web";
            }
            else {
                return false;
            }
		}
		catch (Throwable t) {
		}
		return readFromCachedFile();
	}

    /**
     * Example: 4,096,000,000 bytes of total memory gives 4.0. Any failure leaves 0.0.
     */
    private void getDeviceMemory() {
        try {
            ActivityManager actManager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            totalDeviceMemory = (double) memInfo.totalMem;
            totalDeviceMemory = totalDeviceMemory / 1.024E09;
        }
        catch (Throwable t) {
            t.printStackTrace();
            totalDeviceMemory = 0.0;
        }
    }

    @SuppressWarnings("deprecation")
    private long convertToMB(long bytes) {
        // Integer division by 1048576, so 5,242,880 bytes gives 5 and anything under 1 MB gives 0.
        return bytes >= 1048576 ? bytes / 1048576 : 0;
    }

    /**
     * Adds the system partition and, when mounted, external storage. Block counts are widened to
     * long before multiplying so the byte totals do not overflow int. On failure both fields stay
     * 0.
     */
    @SuppressWarnings("deprecation")
    private void getDiskInfo() {
        try {
            StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            long totalSpace = (long) stat.getBlockCount() * (long) stat.getBlockSize();
            long availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            String sdStorage = Environment.getExternalStorageState();
            if (sdStorage.equals(Environment.MEDIA_MOUNTED)) {
                StatFs sdStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                totalSpace += (long) sdStat.getBlockCount() * (long) sdStat.getBlockSize();
                availableSpace += (long) sdStat.getAvailableBlocks() * (long) sdStat.getBlockSize();
            }
            totalDiskSpaceMB = convertToMB(totalSpace);
            availableDiskSpaceMB = convertToMB(availableSpace);
        }
        catch (Throwable t) {
        }
    }

    /**
     * Music-stream volume as a percentage, truncated; 7 of 15 gives 100/15*7 = 46.67, which
     * becomes 46. Any exception gives 0.
     */
    private int getVolume() {
        int volume = 0;
        try {
            AudioManager am = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
            float actualVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = (int) (100.0F / maxVolume * actualVolume);
            return volume;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volume;
    }

	/**
	 * Returns "WiFi", a cellular generation, or null. Null comes back when there is no active
	 * network (the null info throws and is caught) or the subtype is unknown, and it leaves conn
	 * out of the URL.
	 */
	private String getConn() {
		try {
			ConnectivityManager connec =  (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connec.getActiveNetworkInfo();
			int networkType = info.getType(); 
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				return "WiFi";
			}
            return getCellularNetworkType(info);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

    /**
     * Maps the mobile subtype to "2G" through "5G"; unlisted subtypes give null.
     */
    private static String getCellularNetworkType(NetworkInfo networkInfo) {
        try {
            int type = networkInfo.getSubtype();
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Deletes only the downloaded copy, so the next readFromCachedFile fails with
	 * FileNotFoundException; the bundled asset stays.
	 */
	public static void clearCache(Context con) {
		try {
			// resets stored file
			boolean ok = con.deleteFile(AdParams2.FILE_NAME);
            if (!ok) {
                Log.i("AdParams2", "unable to clear cache");

            }
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns true whenever the file opened and parsing was attempted, even when parseError is
	 * set. The map is cleared first so keys missing from the new document do not linger.
	 */
	private boolean readFromCachedFile() {
		InputStream file = null;
		try {
			file = con.openFileInput(FILE_NAME);
			synchronized (paramsLock) {
                paramsSection.clear();
                parseResult(file);
                if (parseError) {
                    // A document that failed to parse is deleted so later loads do not reuse it;
                    // the map stays empty until the next successful load.
                    clearCache(con);
                }
            }
            cacheReady = true;
            file.close();
            return true;
		} catch (Throwable t) {
            cacheReady = false;
		    // A missing file is the normal first-run case and leaves status unchanged.
		    if (!(t instanceof FileNotFoundException)) status = "Exception";
		}
        return false;
	}

	/**
	 * Returns true and sets status "Local" once the asset is parsed; returns false when the asset
	 * cannot be opened.
	 */
	private boolean readFromAssets(String fileName) {
		try {
			InputStream file = con.getAssets().open(fileName);
			synchronized (paramsLock) {
                paramsSection.clear();
                parseResult(file);
            }
			status = "Local";
			file.close();
            return true;
		} catch (Throwable t) {
		}
        return false;
	}

	/**
	 * Loads the asset the same way as readFromAssets, but returns false in every case; onResume
	 * ignores the result.
	 */
	private boolean readFromLocalFile(String fileName) {
		InputStream file = null;
		try {
			file = con.getAssets().open(fileName);
			synchronized (paramsLock) {
                paramsSection.clear();
                parseResult(file);
            }
            status = "Local";
            file.close();
		}
        catch (Throwable t) {
		}
        return false;
	}

    /**
     * Reads the whole response into memory before opening the output file, so an error while
     * downloading leaves the previous cached copy intact. MODE_PRIVATE replaces any existing file.
     */
    private boolean downloadFromURL(String url, String file) {
		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			URLConnection ucon = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            // Disabling caches makes every load ask the server instead of reusing a cached
            // response.
            ucon.setUseCaches(false);
			if (userAgent != null) {
                ucon.setRequestProperty("X-AdControl", userAgent);
            }
			is = ucon.getInputStream();
			bis = new BufferedInputStream(is);

			MWByteArrayBuffer baf = new MWByteArrayBuffer(4096);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			fos = con.openFileOutput(file, Context.MODE_PRIVATE);
			fos.write(baf.toByteArray());
		} catch (Throwable t) {
            return false;
        }
		try {
			if (bis != null) bis.close();
			if (is != null) is.close();
			if (fos != null) fos.close();
			} catch (Throwable t) {

			}
        // Errors while closing are ignored, and the download still counts as a success.
        return true;
	}

	private String getAppName() {
		return appName;
	}

	/**
	 * Reads into a 3 KB buffer that grows by 1 KB each time it fills; after 3072 bytes, for
	 * example, it becomes 4096. Bytes are decoded with the platform default charset.
	 */
	public static String getJSONString(InputStream is) {
		try {
			int jsonLength = 1024*3;
			int totalBytes = 0;
			int bytesRead = 0;
			byte[] buffer = new byte[jsonLength];
			while (bytesRead != -1) {
				bytesRead = is.read(buffer, totalBytes, buffer.length - totalBytes);
				if (bytesRead == -1) break;
				totalBytes += bytesRead;
				if (totalBytes >= buffer.length) {
					byte[] moreBuffer = new byte[buffer.length+(1024)];
					System.arraycopy(buffer, 0, moreBuffer, 0, buffer.length);
					buffer = moreBuffer;
				}
			}
			// Fewer than 3 bytes returns null, which makes the JSONObject constructor in
			// parseResult throw and set parseError.
			if (totalBytes < 3) return null;
			return new String(buffer, 0, totalBytes);
		} catch (Throwable t) {
		}
		return null;
	}

    /**
     * Scans G1 to G5 in order and picks the first list whose entries match country, ignoring case.
     * If G3 is ["us","ca"] and country is "US", the result is "G3". A null country matches
     * nothing.
     */
    public String getGroupKey() {
        groupKey = null;
        // Each getArray call applies its own country and group suffixes, so getArray("G1") first
        // tries keys like "G1-US-2.1".
        for (int j = 1; j < 6; j++) {
            String key = "G" + j;
            ArrayList<String> countries = getArray(key);
            if (countries == null || countries.size() == 0) continue;
            for (String c : countries) {
                if (c.equalsIgnoreCase(country)) {
                    groupKey = key;
                    return groupKey;
                }
            }
        }
        return groupKey;
    }

	private String getUserCountry(Context context) {
		return MWESController.getCountryISOCode(context);
	}

	/**
	 * Copies each entry of the "Params" object into paramsSection, keeping its JSON type; arrays
	 * stay JSONArray values for getArray. Callers hold paramsLock.
	 */
	private void processParams() {
		try {
			JSONObject params = getSectionObject("Params");
			if (params != null) {
				Iterator<String> iter = params.keys();
				if (iter != null) {
					for (int i = 0; i < params.length(); i++) {
						String key = iter.next();
						paramsSection.put(key, params.get(key));
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Sets parseError when the text is not a valid JSON object. parseError is reset only when a
	 * stream is given.
	 */
	private void parseResult(InputStream is) {
		try {
			if (is == null) return;
            parseError = false;
			String jsonString = getJSONString(is);
			json = new JSONObject(jsonString);
			processParams();
		} catch (Throwable t) {
            parseError = true;
		}
	}

	/**
	 * Loads once, then sleeps until another thread calls notify on this object, which triggers
	 * another onResume, subject to its 5-second throttle.
	 */
	@Override
	public void run() {
		while (true) {
			onResume();
            try {
                synchronized (this) {
                    wait();
                }
            }
            catch (Throwable t) {
            }
        }
	}

    /**
     * Runs on the handler's thread. If no load has notified listeners yet, it marks both flags and
     * notifies every listener except the first. The first listener is called later by
     * notifyListeners, which stops after it.
     */
    private Runnable TimeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(TimeoutTask);
            }
            catch (Throwable t) {
            }
            if (listenersNotified) return;
            listenersNotified = true;
            listenersTimedOut = true;
            try {
                if (listeners == null) return;
                Iterator<Object> iter = listeners.iterator();
                int counter = 0;
                while (iter.hasNext()) {
                    ParamListener pl = (ParamListener) iter.next();
                    if (counter++ == 0)
                        continue;  // the first listener is not notified on timeout
                    pl.paramsChanged();
                }
            } catch (Throwable t) {
            }
            return;
        }
    };
}
