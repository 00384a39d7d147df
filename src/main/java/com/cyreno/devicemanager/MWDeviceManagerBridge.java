/*
 * Static helpers report locale, package, storage, audio and display-cutout details and open the
 * app's notification settings. Context-based methods read the shared static context, so setContext
 * must run first: most of them return an empty string or false while it is null, but
 * goToNotificationSettings dereferences it without a check. The cutout methods instead take an
 * activity, read its root window insets and reach DisplayCutout by reflection, returning -1 when
 * any step is missing or throws.
 */
package com.cyreno.devicemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.Locale;

public class MWDeviceManagerBridge {

    /**
     * Shared by every context-based method below; stays null until setContext is called.
     */
    private static Context mContext;

    public final static String METHOD_GET_DISPLAY_CUTOUT = "getDisplayCutout";
    public final static String CLASS_DISPLAY_CUTOUT = "android.view.DisplayCutout";
    /**
     * Despite the FIELD_ prefix, these name DisplayCutout methods looked up with getMethod.
     */
    public final static String FIELD_GET_SAFE_INSET_BOTTOM = "getSafeInsetBottom";
    public final static String FIELD_GET_SAFE_INSET_LEFT = "getSafeInsetLeft";
    public final static String FIELD_GET_SAFE_INSET_RIGHT = "getSafeInsetRight";
    public final static String FIELD_GET_SAFE_INSET_TOP = "getSafeInsetTop";

    /**
     * Logs each ISO country paired with English as the language, for debugging only; the return
     * value is always the empty string.
     */
    public static String listLocales() {
        Log.d("device", "Called");
        final String locales[] = Locale.getISOCountries();
        String country;
        for(int i=0; i<locales.length; i++){
            country = locales[i];
            Locale locale = new Locale("en", country);
            Log.d("device", "ISO3 Code: " + locale.getISO3Country() + " , Name: " + locale.getCountry() + " , Display: " + locale.getDisplayCountry() + " , Locale = " + locale.toString());
        }
        return "";
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getLocaleISO3() {
        String sISO3Country = "";
        try {
        	// getISO3Country throws when the default locale has no three-letter code, so the catch
        	// falls back to the empty string.
        	sISO3Country = Locale.getDefault().getISO3Country();
        } catch (Exception e) {
        	Log.e("device", "Error getLocaleISO3() " + e.toString());
        }
        return sISO3Country;
    }
    
    public static String getBundleIdentifier() {
    	String bundleId = "";
        if (mContext != null)
        	bundleId = mContext.getPackageName();
    	return bundleId;
    }

    public static String getBundleVersion() {
    	String version = "";
        if (mContext != null) {
        	try {
	    		// Flag 0 requests no optional package data; only versionName is read.
	    		PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	    		version = pInfo.versionName;
        	} catch (Exception e) {
        		Log.e("device", "Error getBundleVersion() " + e.toString());
        	}
        }
    	return version;
    }

    public static int getAPILevel() {
    	return Build.VERSION.SDK_INT;
    }

    public static String getPlatform() {
    	return "TBD_Platform";
    }

    public static int getDiskSpaceFreeMegabytes() {
    	// Measures the partition holding the system root directory, not app or external storage.
    	StatFs stat = new StatFs(Environment.getRootDirectory().getPath());
		// Both factors are widened to long before multiplying so large volumes don't overflow int,
		// e.g. 4096 × 262144 = 1073741824 bytes, which the next line turns into 1024 MB.
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		return (int)(bytesAvailable / 1024 / 1024);
    }

	public static boolean getIsAmazon() {
		Log.e("getIsAmazon", "Not impletemted yet");
		return false;
	}

	public static boolean getIsGoogle() {
		Log.e("getIsGoogle", "Not impletemted yet");
		return true;
	}

    public static boolean getIsMusicPlaying() {
    	boolean bIsMusicPlaying = false;
    	if (mContext != null) {
	        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	        // isMusicActive reports whether any music stream is playing on the device, not only
	        // this app's.
	        bIsMusicPlaying = am.isMusicActive();
    	}
    	return bIsMusicPlaying;
    }

	public static int getTopCutout(Activity unityActivity) {
		Log.d("Unity", "getTopCutout Called");
		try {
			WindowInsets windowInsets = unityActivity
					.getWindow()
					.getDecorView()
					.getRootWindowInsets();

			// Root insets are null while the decor view is not attached to a window, so -1 is
			// returned.
			if (windowInsets == null) {
				return -1;
			} else {
				// looked up by reflection; fails and returns -1 where DisplayCutout is unavailable
				Method method = WindowInsets.class.getMethod(METHOD_GET_DISPLAY_CUTOUT);
				Object displayCutOut = method.invoke(windowInsets);

				if (displayCutOut == null) {
					return -1;
				} else {
					Method getTopSafeInset = (Class.forName(CLASS_DISPLAY_CUTOUT)).getMethod(FIELD_GET_SAFE_INSET_TOP);

					// The reflected call returns a boxed Integer in pixels, unboxed here by the
					// cast.
					return (int) getTopSafeInset.invoke(displayCutOut);
				}
			}
		} catch (Exception e) {
			Log.e("Unity","Error when getting display cutout size" + e.getMessage());
			return -1;
		}
	}

	/**
	 * Mirrors getTopCutout, reading the bottom safe inset instead.
	 */
	public static int getBottomCutout(Activity unityActivity) {
		Log.d("Unity", "getBottomCutout Called");
		try {
			WindowInsets windowInsets = unityActivity
					.getWindow()
					.getDecorView()
					.getRootWindowInsets();

			if (windowInsets == null) {
				return -1;
			} else {
				// looked up by reflection; fails and returns -1 where DisplayCutout is unavailable
				Method method = WindowInsets.class.getMethod(METHOD_GET_DISPLAY_CUTOUT);
				Object displayCutOut = method.invoke(windowInsets);

				if (displayCutOut == null) {
					return -1;
				} else {
					Method getBottomSafeInset = (Class.forName(CLASS_DISPLAY_CUTOUT)).getMethod(FIELD_GET_SAFE_INSET_BOTTOM);

					return (int) getBottomSafeInset.invoke(displayCutOut);
				}
			}
		} catch (Exception e) {
			Log.e("Unity","Error when getting display cutout size" + e.getMessage());
			return -1;
		}
	}

	public static void goToNotificationSettings(String channel) {
		Intent i = new Intent();
		// Android O and later use the platform package extra; Lollipop through Nougat MR1 pass the
		// package name and uid as plain string-keyed extras instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			i.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
		} else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			i.putExtra("app_package", mContext.getPackageName());
			i.putExtra("app_uid", mContext.getApplicationInfo().uid);
		} else if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
			i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setData(Uri.parse("package:" + mContext.getPackageName()));
		}

		// Throws NullPointerException if setContext was never called.
		mContext.startActivity(i);
	}

	public static boolean getAreHeadphonesConnected() {
		boolean bAreHeadphonesConnected = false;
		if (mContext != null) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			// Only a wired headset counts; Bluetooth audio is not checked.
			bAreHeadphonesConnected = audioManager.isWiredHeadsetOn();
		}
		return bAreHeadphonesConnected;
	}

}
