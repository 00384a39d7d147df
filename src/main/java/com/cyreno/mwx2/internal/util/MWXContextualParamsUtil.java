/*
 * Gathers contextual signals about the device and the current ad session, mostly as 0/1 ints or
 * short strings for use as request parameters. Session data lives in static fields shared by the
 * whole process. These are per-AdType maps for click count, last click, impression depth and last
 * ad domain, plus single values for VAST click type, skip, Unity use, start time and ad type.
 * Setters record events as they happen, and getters return the latest value or fall back to 0, -1
 * or null. Device readings (power, audio, storage, network) query system services on each call and
 * cache nothing.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class MWXContextualParamsUtil {
    /**
     * Keyed by AdType. A type with no entry reads back as 0 through the getters below, or as null
     * for lastDomain.
     */
    private static HashMap<AdType,Integer> clicks = new HashMap<AdType, Integer>(4);
    private static HashMap<AdType,String> lastDomain = new HashMap<AdType, String>(4);
    private static HashMap<AdType,Integer> lastClick = new HashMap<AdType, Integer>(4);
    private static HashMap<AdType,Integer> impDepth = new HashMap<AdType, Integer>(4);
    /**
     * -1 means no VAST click type or skip has been recorded yet.
     */
    private static int lastVastClickType = -1;
    private static int lastVastSkip = -1;
    private static boolean isUnity = false;
    /**
     * Epoch milliseconds given to setStartTime; getSessionDuration measures from this value.
     */
    private static long startTime;
    /**
     * Static even though its accessors are instance methods, so every instance reads and writes
     * the same value.
     */
    private static AdType adType;

    public static void setImpDepth(AdType adId, int depth){
        impDepth.put(adId,depth);
    }

    public static int getImpDepth(AdType adId){
        Integer i = impDepth.get(adId);
        if(i!=null){
            return i;
        }else{
            return 0;
        }
    }

    public static void setLastClick(AdType adId, int lastClicked){
        lastClick.put(adId, lastClicked);
    }

    public static int getLastClicked(AdType adId){
        Integer clicked = lastClick.get(adId);
        if (clicked != null){
            return clicked;
        }else{
            return 0;
        }
    }

    /**
     * Counts one click for the type; a type with no entry starts from 0.
     */
    public static void incClick(AdType adId){
        Integer c = clicks.get(adId);
        clicks.put(adId, c != null ? c+1 : 1);
    }

    public static int getClickCount(AdType adId){
        Integer clicked = clicks.get(adId);
        if (clicked != null){
            return clicked;
        }else{
            return 0;
        }
    }

    public AdType getAdType() {
        return adType;
    }

    public void setAdType(AdType adType) {
        MWXContextualParamsUtil.adType = adType;
    }

    public static void setIsUnity(boolean value) {
        isUnity = value;
    }

    public static boolean isUnity() {
        return isUnity;
    }

    public static void setStartTime(long t) {
        startTime = t;
    }

    /**
     * Whole seconds since startTime, truncated by integer division: 125,900 ms gives "125". If
     * setStartTime was never called, startTime is 0 and the result is seconds since the epoch.
     */
    public static String getSessionDuration() {
        return String.valueOf((System.currentTimeMillis() - startTime) / 1000 );
    }

    public static int isDeviceNightModeEnabled(Context context) {
        // Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES gives 1, so
        // UI_MODE_NIGHT_UNDEFINED counts as off.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return  currentNightMode == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    public static int isHeadsetPluggedIn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn() ? 1 : 0;
    }

    public static int isDeviceInPowerSaveMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The && short-circuits, so isPowerSaveMode, added in Lollipop, is never called on older
        // releases, which always get 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode() ? 1 : 0;
    }

    public static int isDeviceCharging(Context context) {
        int charging = 0;

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED intent. If there is none it returns null, and the result stays 0.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);

        if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery that is still plugged in counts as charging.
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL ? 1 : 0;
        }

        return charging;
    }

    public static int isInAirplaneMode(Context context) {
        // Any non-zero setting value gives 1. The key name comes from Settings.Global but is read
        // through Settings.System.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0 ? 1 : 0;
    }

    public static int isInDoNotDisturbMode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Returns the raw zen_mode value, which is not limited to 0 or 1. A missing
                // setting or a release before M gives 0.
                return Settings.Global.getInt(context.getContentResolver(), "zen_mode");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public static int getRingMuteStatus(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            // Gives 1 when the ringer is audible or set to vibrate. It gives 0 when the ringer is
            // silent or no AudioManager is available.
            if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)  {
                return 1;
            }
        }

        return 0;
    }

    public static int getBatteryPercentage(Context context) {
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // BATTERY_PROPERTY_CAPACITY is already a percentage, so no scaling is needed.
            result =  batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, iFilter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            // Scales the raw level by the reported scale: level 45 of scale 100 gives 45, and
            // level 3 of scale 5 gives 60.
            result = (int) (((double) level / (double) scale) * 100.0d);
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Free bytes are available blocks times block size. Both are held as long, so the product
        // does not overflow int on large volumes.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return formatSize(availableBlocks * blockSize);
    }

    @SuppressWarnings("deprecation")
    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSize(totalBlocks * blockSize);
    }

    // Scales bytes down to KB or MB, returning the bare number
    private static String formatSize(long size) {
        // At most two divisions are made and no unit is returned, so the unit depends on the size.
        // 3,221,225,472 bytes becomes 3,145,728 KB and then "3072" (MB). 500,000 bytes stops at
        // "488" (KB), and anything under 1024 stays in bytes.
        if (size >= 1024) {
            size /= 1024;
            if (size >= 1024) {
                size /= 1024;
            }
        }

        return String.valueOf(size);
    }

    public static JSONArray getAudioInputTypes(Context context) {
        // Stays null before Android M or when no AudioManager is available. Otherwise it is an
        // array of type names, which may be empty.
        JSONArray jsonArray = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // The set removes duplicate names when several devices share a type. Device types
                // that processDeviceInfo does not list add nothing.
                Set<String> devices = new HashSet<>();
                AudioDeviceInfo[] deviceInfoList = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                for (AudioDeviceInfo deviceInfo : deviceInfoList) {
                    processDeviceInfo(deviceInfo, devices);
                }

                jsonArray = new JSONArray(devices);
            }
        }

        return jsonArray;
    }
    public static JSONArray getAudioOutputs(Context context) {
        // Gives the same result as getAudioOutputTypes, including null.
        JSONArray jsonArray = getAudioOutputTypes(context);
        if (jsonArray != null)
            return jsonArray;

        return null;
    }

    public static JSONArray getAudioOutputTypes(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                Set<String> devices = new HashSet<>();
                AudioDeviceInfo[] deviceInfoList = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                for (AudioDeviceInfo deviceInfo : deviceInfoList) {
                    processDeviceInfo(deviceInfo, devices);
                }

                return new JSONArray(devices);
            }
        }

        return null;
    }

    /**
     * Adds the lowercase name of a known AudioDeviceInfo type to the set and ignores all other
     * types. It repeats the version check, so direct calls on older releases do nothing.
     */
    private static void processDeviceInfo(AudioDeviceInfo deviceInfo, Set<String> devices) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (deviceInfo.getType()) {
                case AudioDeviceInfo.TYPE_AUX_LINE:
                    devices.add("aux_line");
                    break;

                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    devices.add("bluetooth_a2dp");
                    break;

                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add("bluetooth_sco");
                    break;


                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    devices.add("builtin_earpiece");
                    break;

                case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                    devices.add("builtin_mic");
                    break;

                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    devices.add("builtin_speaker");
                    break;

                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                    devices.add("builtin_speaker_safe");
                    break;

                case AudioDeviceInfo.TYPE_BUS:
                    devices.add("bus");
                    break;

                case AudioDeviceInfo.TYPE_DOCK:
                    devices.add("dock");
                    break;

                case AudioDeviceInfo.TYPE_FM:
                    devices.add("fm");
                    break;

                case AudioDeviceInfo.TYPE_FM_TUNER:
                    devices.add("fm_tuner");
                    break;

                case AudioDeviceInfo.TYPE_HDMI:
                    devices.add("hdmi");
                    break;

                case AudioDeviceInfo.TYPE_HDMI_ARC:
                    devices.add("hdmi_arc");
                    break;

                case AudioDeviceInfo.TYPE_IP:
                    devices.add("ip");
                    break;

                case AudioDeviceInfo.TYPE_LINE_ANALOG:
                    devices.add("line_analog");
                    break;

                case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                    devices.add("line_digital");
                    break;

                case AudioDeviceInfo.TYPE_TELEPHONY:
                    devices.add("telephony");
                    break;

                case AudioDeviceInfo.TYPE_TV_TUNER:
                    devices.add("tv_tuner");
                    break;

                case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                    devices.add("usb_accessory");
                    break;

                case AudioDeviceInfo.TYPE_USB_DEVICE:
                    devices.add("usb_device");
                    break;

                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    devices.add("usb_headset");
                    break;

                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    devices.add("wired_headphones");
                    break;

                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    devices.add("wired_headset");
                    break;

                case AudioDeviceInfo.TYPE_HEARING_AID:
                    devices.add("hearing_aid");
                    break;
            }
        }
    }

    public static int lastVastClickType() {
        return lastVastClickType;
    }

    public static void setLastVastClickType(int value) {
        lastVastClickType = value;
    }

    public static int lastSkip() {
        return lastVastSkip;
    }
    public static void setLastVastSkip(int value) {
        lastVastSkip = value;
    }

    /**
     * Null when nothing was stored for the type, or when the stored string had no ad_domain.
     */
    public static String lastDomain(AdType adId) {
        return lastDomain.get(adId);
    }

    /**
     * Stores the extracted ad_domain value, or null when the string has none. A null url throws
     * in getValue.
     */
    public static void setLastDomain(AdType adType, String url) {
        String value = getValue( url );
        lastDomain.put(adType, value);
    }

    /**
     * Finds the first "ad_domain=" and returns what follows, up to the next "&" or the end,
     * without URL-decoding. For "a=1&ad_domain=x.com&b=2" the key starts at 4 and the value at
     * 4+10=14. The next & is at 19, which gives "x.com".
     */
    private static String getValue(final String url) {
        int startValue, stopValue;
        String value;
        String key = "ad_domain";
        startValue = url.indexOf(key + "=");
        if (startValue < 0) {
            return null;
        }
        stopValue = url.indexOf("&", startValue);
        // With no & after the key, the value runs to the end of the string.
        if (stopValue < 0) {
            startValue += key.length() + 1;
            value = url.substring(startValue);
        } else {
            startValue += key.length() + 1;
            value = url.substring(startValue, stopValue);
        }
        return value;
    }

    public static String networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Any non-WiFi network is classified by cellular subtype, so it may come back null; with
        // no active network it is null.
        if (info == null) return null;
        return info.getType() == ConnectivityManager.TYPE_WIFI
                ? "WiFi" : getCellularNetworkType(info);
    }

    public static String radio(Context aContext) {
        ConnectivityManager cm = (ConnectivityManager) aContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        String radio = null;
        // Stays null on WiFi and with no active network.
        if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
            radio = getCellularNetworkType(info);
        }
        return radio;
    }

    private static String getCellularNetworkType(NetworkInfo aInfo) {
        String cellularNetworkType = null;
        try {
            // Only the listed subtypes get a generation label. Others, such as NETWORK_TYPE_UMTS
            // or NETWORK_TYPE_HSPA, leave the result null.
            switch (aInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    cellularNetworkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    cellularNetworkType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    cellularNetworkType = "4G";
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    cellularNetworkType = "5G";
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            // Any error while reading the subtype is printed, and the method returns null.
            t.printStackTrace();
        }
        return cellularNetworkType;
    }

    /**
     * Keys for the per-type session maps above; NONE is a key like the others.
     */
    public enum AdType {
        MWX_BANNER,
        MWX_INTERSTITIAL,
        MWX_NATIVE,
        MWX_REWARDED,
        NONE
    }

}
