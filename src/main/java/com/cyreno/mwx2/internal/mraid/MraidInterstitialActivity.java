/*
 * Hosts an interstitial ad whose controller is looked up in MraidData by the integer
 * "interstitial" intent extra. It forwards lifecycle, configuration, back-press and focus events
 * to that controller. The activity finishes at once if there is no controller, or if the
 * controller's onCreate returns false or throws.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class MraidInterstitialActivity extends Activity {
    private MraidInterstitialViewController interstitial;

    public MraidInterstitialActivity() {
    }

    protected void onCreate(Bundle icicle) {
        // Passing null discards any saved instance state, so a recreated activity does not restore
        // old view state.
        super.onCreate(null);
        this.interstitial = (MraidInterstitialViewController) MraidData.getInstance().get(this.getIntent().getIntExtra("interstitial", 0));
        if (this.interstitial != null) {
            try {
                if (!this.interstitial.onCreate(this)) {
                    Log.d("MWX2", "failure to create activity");
                    this.finish();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                this.finish();
            }
        } else {
            this.finish();
        }
    }

    /**
     * Rotation counts as locked whenever auto-rotate is not 1, including when the setting is
     * missing and defaults to 0.
     */
    static boolean getOrientationLocked(Context context) {
        return android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.interstitial != null) {
            this.interstitial.onDestroy(this);
        }
        this.interstitial = null;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            if (this.interstitial != null) {
                this.interstitial.onConfigurationChanged(this, newConfig);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * super.onBackPressed is not called, so back closes the activity only if the controller does
     * it. For rewarded ads the press is ignored entirely.
     */
    public void onBackPressed() {
        try {
            if (this.interstitial != null && !this.interstitial.rewarded) {
                this.interstitial.onBackPressed(this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (this.interstitial != null) {
                this.interstitial.onWindowFocusChanged();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
}
