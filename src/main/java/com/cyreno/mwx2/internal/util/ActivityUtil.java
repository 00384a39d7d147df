/*
 * Maps the default display's current rotation to an ActivityInfo screen-orientation constant, so a
 * caller can fix an activity to the orientation it is showing now. It first works out whether the
 * device's natural orientation is portrait from the real pixel size and the rotation. It then
 * picks the constant from the matching rotation table. Only the given Context is read, and nothing
 * is kept between calls.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class ActivityUtil {
    /**
     * Example: a phone reporting 1080x1920 at ROTATION_0 counts as natural portrait and gives
     * SCREEN_ORIENTATION_PORTRAIT. A tablet reporting 1920x1080 at ROTATION_0 goes to the
     * landscape table and gives SCREEN_ORIENTATION_LANDSCAPE.
     */
    public static int getScreenOrientation(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full display size, including areas such as system bars, so
        // the width/height comparison below uses the whole panel.
        display.getRealMetrics(metrics);

        int deviceWidth = metrics.widthPixels;
        int deviceHeight = metrics.heightPixels;
        int rotation = display.getRotation();
        boolean isPortrait = false, isLandscape = false;

        // Natural orientation is portrait when the current size agrees with the current rotation
        if(((deviceWidth <= deviceHeight) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                || ((deviceWidth >= deviceHeight) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
        ) {
            // A square display (width equal to height) passes this test at every rotation, so it
            // always uses the portrait table.
            isPortrait = true;
        } else {
            isLandscape = true;
        }

        if(isPortrait) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else if(isLandscape) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
