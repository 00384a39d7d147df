/*
 * Returns the newer of the GPS and network providers' last-known fixes, or null when location is
 * disabled or neither provider has a fix. The TRUNCATED setting rounds both coordinates to a given
 * number of decimal places.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyreno.mwx2.LocationSetting;

import java.math.BigDecimal;

public final class LocationService {
    private LocationService() {

    }

    public static final Location getLastKnownLocation( Context context, LocationSetting locSetting, int maxDecimalPlaces )
    {
        if ( locSetting == LocationSetting.DISABLED ) {
            return null;
        }
        LocationManager mgr = (LocationManager)context.getSystemService(context.LOCATION_SERVICE);
        Location lastGPS=null;
        // A missing permission, a missing provider or a null manager all count as "no fix" instead
        // of failing the call.
        try {
            lastGPS = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch ( SecurityException e) {
        } catch ( IllegalArgumentException e) {
        } catch ( NullPointerException e) {
        }

        Location lastTower=null;
        try {
            lastTower = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch ( SecurityException e) {
        } catch ( IllegalArgumentException e) {
        } catch ( NullPointerException e) {
        }

        Location lastKnownLocation=null;
        if ( lastGPS == null && lastTower == null ) {
            return null;
        } else if ( lastGPS != null && lastTower != null ) {
            // The fix with the later getTime wins, and equal times go to the network fix.
            if ( lastGPS.getTime() > lastTower.getTime()) {
                lastKnownLocation = lastGPS;
            } else {
                lastKnownLocation = lastTower;
            }
        } else if ( lastGPS != null ) {
            lastKnownLocation = lastGPS;
        } else {
            lastKnownLocation = lastTower;
        }
        if (locSetting == LocationSetting.TRUNCATED) {
            // Rounds with HALF_DOWN at maxDecimalPlaces; with 2 places, 37.125 becomes 37.12 and
            // 37.126 becomes 37.13. The Location returned by the manager is modified in place.
            double number = BigDecimal.valueOf(lastKnownLocation.getLatitude()).setScale(maxDecimalPlaces, BigDecimal.ROUND_HALF_DOWN).doubleValue();
            lastKnownLocation.setLatitude(number);
            number = BigDecimal.valueOf(lastKnownLocation.getLongitude()).setScale(maxDecimalPlaces, BigDecimal.ROUND_HALF_DOWN).doubleValue();
            lastKnownLocation.setLongitude(number);
        }

        return lastKnownLocation;
    }
}
