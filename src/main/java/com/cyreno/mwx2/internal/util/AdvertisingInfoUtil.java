/*
 * Picks an advertising identifier for the device in a fixed order. It tries the Google Play
 * Services ID first, read by reflection so that library is needed only at run time. Next it tries
 * the Amazon settings ID on Amazon-made devices, and last it uses a new random UUID. The result is
 * wrapped in an AdvertiserInfo with the ID type (IFA for platform IDs, MOPUB for the random
 * fallback) and the limit-ad-tracking flag. The last Google ID read is also kept in a static field
 * that getGoogleAdvertisingID returns.
 */
package com.cyreno.mwx2.internal.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cyreno.mwx2.internal.AdvertiserInfo;
import com.cyreno.mwx2.internal.DeviceInfoType;

import java.util.UUID;

public final class AdvertisingInfoUtil {
	private static final String ADVERTISER_ID_CLIENT_INFO_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient$Info";
	private static final String ID_ZEROS = "00000000-0000-0000-0000-000000000000";

	/**
	 * Set as soon as getId returns, even to the all-zero ID that getAdvertiserInfo rejects. It
	 * keeps its previous value when the Google lookup fails.
	 */
	private static String googleAdvertisingID = null;

	public static String getGoogleAdvertisingID() {
		return googleAdvertisingID;
	}

	public static AdvertiserInfo getAdvertiserInfo(final Context context) {
		// Use Google Advertising ID first (Google Play Services)
		boolean limitAdTracking = false;
		String id = null;
		try {
			// Reflection equivalent of: AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			final Object adInfo = getAdvertisingIdInfo(context);
			// If getAdvertisingIdInfo returned null, invoking this instance method on null throws.
			// The catch below then runs and id stays null.
			id = (String)(Class.forName(ADVERTISER_ID_CLIENT_INFO_CLASS).getMethod("getId").invoke(adInfo));
			googleAdvertisingID = id;
			limitAdTracking = (Boolean)Class.forName(ADVERTISER_ID_CLIENT_INFO_CLASS).getMethod("isLimitAdTrackingEnabled").invoke(adInfo);
		}
		catch (final Exception e) {
		    e.printStackTrace();
		    // If only isLimitAdTrackingEnabled fails, id is kept and is still used below, with
		    // tracking reported as not limited.
		    limitAdTracking = false;
		}

		if (id != null && !id.equals(ID_ZEROS))
			return new AdvertiserInfo(DeviceInfoType.IFA, id, limitAdTracking);

		// Use Amazon Advertising ID second (Amazon Fire devices)
		if ("Amazon".equals(Build.MANUFACTURER)) {
			final ContentResolver resolver = context.getContentResolver();
			// 1 means the user limited ad tracking; 0 or a missing setting (read as 2) does not.
			final int limitAdTrackingSetting = Settings.Secure.getInt(resolver, "limit_ad_tracking", 2);
			id = Settings.Secure.getString(resolver, "advertising_id");
			if (id != null)
				return new AdvertiserInfo(DeviceInfoType.IFA, id, limitAdTrackingSetting == 1);

			// Failover: random UUID
			id = UUID.randomUUID().toString();
            // A new UUID is made on every call and is not stored, so repeated calls give different
            // IDs.
            return new AdvertiserInfo(DeviceInfoType.MOPUB, id, limitAdTrackingSetting == 1);
		}

		// Failover: random UUID
		id = UUID.randomUUID().toString();
        return new AdvertiserInfo(DeviceInfoType.MOPUB, id, false);
	}

	private static Object getAdvertisingIdInfo(Context context) {
        Object adInfo = null;
        try {
            adInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo", new Class[]{Context.class}).invoke(null, new Object[]{context});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adInfo;
    }

}
