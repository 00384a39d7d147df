/*
 * Drives an inline MRAID banner. It builds an MraidView sized from the Banner's layout params,
 * loads ad markup into it, and handles the view's load, expand, close, reorient and open
 * callbacks. On expand it moves the MraidView out of the banner into a full-screen ExpandView laid
 * over the activity content, hides the bars and system UI, and records the previous window state
 * in screenStates. onClose undoes this and puts the view back in the banner. The context is cast
 * to Activity throughout, so an Activity context is required.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.MWX2DeepLink;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.ActivityUtil;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.util.Locale;

public class MraidBannerViewController extends MraidViewController<MraidBannerListener> {
    /**
     * Keyed by ScreenState values and filled by forceFullScreen. A key being present means that
     * feature was on before expand. The system UI and title bar entries hold int values.
     * restoreOriginalScreenState empties it.
     */
    private SparseArray<Object> screenStates;
    private MraidBannerListener listener;
    private ViewGroup viewGroup;
    private Banner banner;
    MWX2DeepLink deeplink;
    /**
     * Starts out false, and onOpen ignores clicks until it is set to true.
     */
    public boolean allowClicks;
    /**
     * Non-null only while the ad is expanded.
     */
    private FrameLayout expandedView;
    private MWX2OMManager omManager = null;

    /**
     * When it is "1", http(s) clicks open through an external VIEW intent instead of MWXBrowser.
     */
    private String mwxNativeBrowserClick;

    public MraidBannerViewController(Banner banner, Context context, MraidBannerListener listener) {
        super(context, listener);
        this.banner = banner;
        this.listener = listener;
        this.screenStates = new SparseArray<>();
    }

    public MraidBannerViewController(Banner banner, ViewGroup viewGroup, MraidBannerListener listener) {
        this(banner, viewGroup.getContext(), listener);
        this.viewGroup = viewGroup;
    }

    public void setListener(MraidBannerListener listener) {
        this.listener = listener;
    }

    public void setOmManager(MWX2OMManager omManager) {
        this.omManager = omManager;
    }
    /**
     * assetUrl is passed as the HTML data, not as a URL to fetch. The fail timer is started before
     * the load begins. The frame takes the banner's layout width and height.
     */
    public void loadHtml(String assetUrl, String baseUrl, String failUrl, long failTimeout) {
        try {
            if (this.destroyed) {
                return;
            }

            WindowManager wm = (WindowManager) this.context.getSystemService("window");
            wm.getDefaultDisplay();
            ViewGroup.LayoutParams params = this.banner.getLayoutParams();
            this.mraidView = new MraidView(this.context, new Rect(0, 0, params.width, params.height), MraidPlacementType.INLINE, this.omManager);
            this.mraidView.setListener(this);
            this.failUrl = failUrl;
            startFailTimer(failTimeout);
            this.mraidView.webView.loadDataWithBaseUrl(baseUrl, assetUrl, "text/html", "utf-8", null);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * When device rotation is locked, or the ad neither allows orientation changes nor forces one,
     * the activity is pinned to the sensor variant of its current side. Otherwise a forced
     * portrait or landscape is applied, or else full sensor.
     */
    public void updateOrientation() {
        try {
            if (this.destroyed) {
                return;
            }

            Activity activity = (Activity) this.context;

            if (activity != null && this.mraidView != null) {

                boolean rotationLocked = MraidInterstitialActivity.getOrientationLocked(this.context);
                boolean allowOrientationChange = this.mraidView.allowOrientationChange;
                MraidOrientation forceOrientation = this.mraidView.forceOrientation;

                // && binds tighter than ||, so a locked rotation alone is enough to pin the
                // orientation.
                if (rotationLocked || !allowOrientationChange && forceOrientation == MraidOrientation.NONE) {
                    int screenOrientation = ActivityUtil.getScreenOrientation(this.context);
                    switch (screenOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            // For example, reverse landscape with rotation locked becomes
                            // SENSOR_LANDSCAPE. The screen can then flip between the two
                            // landscapes but not to portrait.
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            break;
                        default:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                } else if (forceOrientation == MraidOrientation.PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (forceOrientation == MraidOrientation.LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * On success the MraidView replaces whatever the banner held. A missing view is reported as a
     * failure, and exceptions are silently dropped.
     */
    public void onLoaded(MraidView view) {
        try {
            if (mraidView != null) {
                mraidView.setIsVisible(true);
                banner.removeAllViews();
                banner.addView(mraidView);
                super.onLoaded(view);
            } else {
                Log.e("MWX2", "mraidView is null");
                super.onFailed(view);
            }
        } catch (Throwable th) {
        }
    }

    public void onResize(MraidView view) {

    }

    public void onReorient(MraidView view) {
        if (this.destroyed)
            return;
        this.updateOrientation();
    }

    /**
     * The banner is emptied first so the MraidView has no parent when it is added to ExpandView,
     * since Android does not allow a view to have two parents.
     */
    public void onExpand(MraidView view, Uri url) {
        try {
            if (this.destroyed)
                return;

            this.banner.removeAllViews();
            if (mraidView == null) return;
            mraidView.setIsVisible(true);
            this.updateOrientation();
            // Tells the ad the rotation in degrees: landscape 90, portrait 0, reverse landscape
            // -90, reverse portrait 180, and anything else 0.
            switch (ActivityUtil.getScreenOrientation(this.context)) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                    break;
                default:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
            }
            this.forceFullScreen();
            WindowManager windowManager = (WindowManager) this.context.getSystemService("window");
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            // Real metrics include the system bar areas, which matches the immersive full-screen
            // mode set just before.
            display.getRealMetrics(outMetrics);
            this.mraidView.setFrame(new Rect(0, 0, outMetrics.widthPixels, outMetrics.heightPixels));
            this.expandedView = new ExpandView(this.context);
            this.expandedView.addView(this.mraidView);
            ((Activity) this.context).addContentView(this.expandedView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            if (this.listener != null) {
                this.listener.onExpanded(this);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * ExpandView is removed from android.R.id.content, where addContentView put it. Emptying it
     * first detaches the MraidView so it can be added back to the banner.
     */
    public void onClose(MraidView view) {
        if (this.destroyed)
            return;
        if (this.expandedView != null) {
            this.expandedView.removeAllViews();
            FrameLayout content = (FrameLayout) ((Activity) this.context).findViewById(android.R.id.content);
            content.removeView(this.expandedView);
            this.expandedView = null;
        }
        this.restoreOriginalScreenState();
        this.banner.addView(this.mraidView);
        if (this.listener != null) {
            this.listener.onCollapsed(this);
        }
    }

    /**
     * The click is reported to the listener before routing, so it is counted even if no handler
     * opens the URL. Checks run in order: store URL, "deeplink+" scheme, "mopubnativebrowser"
     * scheme, external intent, and the in-app browser last.
     */
    public void onOpen(MraidView view, Uri url) {
        if (this.destroyed) {
            return;
        }

        Activity activity = (Activity) this.context;

        if (this.allowClicks == false) {
            Log.e("MWX2", "banner click too soon");
            return;
        }

        if (this.listener != null)
            this.listener.onClicked(this);

        if (activity != null) {
            try {
                if (IntentUtil.isGooglePlayUrl(url.toString())) {
                    Intent intent = new Intent("android.intent.action.VIEW", url);
                    activity.startActivity(intent);
                } else if (url.getScheme() != null && url.getScheme().equalsIgnoreCase("deeplink+")) {
                    try {
                        this.deeplink = new MWX2DeepLink(activity, url);
                        this.deeplink.open();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else if (url.getScheme() != null && url.getScheme().equals("mopubnativebrowser")) {
                    // The real target is carried in the "url" query parameter.
                    url = Uri.parse(url.getQueryParameter("url"));
                    Intent intent = new Intent("android.intent.action.VIEW", url);
                    activity.startActivity(intent);

                } else if ((mwxNativeBrowserClick != null && mwxNativeBrowserClick.equals("1")) || !url.getScheme().toLowerCase().startsWith("http")) {

                    Intent intent = new Intent("android.intent.action.VIEW", url);
                    activity.startActivity(intent);

                } else {
                    MWXBrowser.open(activity, url.toString());
                    // Zero animations make the in-app browser appear without a transition.
                    activity.overridePendingTransition(0, 0);
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


    /**
     * Each feature's state is recorded before it is changed, so restoreOriginalScreenState can
     * tell what to turn back on. For example, if FLAG_FULLSCREEN was already set, its key is
     * stored and the flag stays on after close.
     */
    private void forceFullScreen() {
        try {
            if (this.destroyed)
                return;


            Activity activity = (Activity) this.context;
            int flags = activity.getWindow().getAttributes().flags;
            if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                this.screenStates.put(ScreenState.FULL_SCREEN_FLAG.getValue(), ScreenState.FULL_SCREEN_FLAG);
            }

            if ((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0) {
                this.screenStates.put(ScreenState.FORCE_NOT_FULLSCREEN_FLAG.getValue(), ScreenState.FORCE_NOT_FULLSCREEN_FLAG);
            }

            boolean hasSupportActionBar = false;
            ActionBar actionBar = activity.getActionBar();
            if (null != actionBar ) {
                if (actionBar.isShowing()) {
                    this.screenStates.put(ScreenState.ACTION_BAR_ENABLED.getValue(), ScreenState.ACTION_BAR_ENABLED);
                }

                actionBar.hide();
            }

            if (activity instanceof AppCompatActivity) {
                androidx.appcompat.app.ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (supportActionBar != null) {
                    hasSupportActionBar = true;
                    if (supportActionBar.isShowing()) {
                        this.screenStates.put(ScreenState.SUPPORT_ACTION_BAR_ENABLED.getValue(), ScreenState.SUPPORT_ACTION_BAR_ENABLED);
                    }

                    supportActionBar.hide();
                }
            }

            // The title bar is hidden only when neither kind of action bar exists.
            if (actionBar == null && !hasSupportActionBar) {
                View titleBarParent = null;

                try {
                    // findViewById may return null here. The caught NullPointerException leaves
                    // titleBarParent null and skips this step.
                    titleBarParent = (View) activity.findViewById(android.R.id.title).getParent();
                } catch (NullPointerException e) {
                }

                if (null != titleBarParent) {
                    this.screenStates.put(ScreenState.TITLE_BAR_ENABLED.getValue(), titleBarParent.getVisibility());
                    titleBarParent.setVisibility(View.GONE);
                }
            }

            // The current system UI flags are saved before being overwritten so close can put them
            // back exactly.
            int sysUIVisibility = ((Activity) this.context).getWindow().getDecorView().getSystemUiVisibility();
            this.screenStates.put(ScreenState.SYSTEM_UI_VISIBILITY.getValue(), sysUIVisibility);
            ((Activity) this.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((Activity) this.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            ((Activity) this.context).getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Only what forceFullScreen recorded is restored. The full-screen flag is cleared when no key
     * shows it was set before expand.
     */
    private void restoreOriginalScreenState() {
        if (this.destroyed)
            return;

        Activity activity = (Activity) this.context;
        if (this.screenStates.indexOfKey(ScreenState.FULL_SCREEN_FLAG.getValue()) < 0) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (this.screenStates.indexOfKey(ScreenState.FORCE_NOT_FULLSCREEN_FLAG.getValue()) >= 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        if (this.screenStates.indexOfKey(ScreenState.ACTION_BAR_ENABLED.getValue()) >= 0) {
            ActionBar actionBar = activity.getActionBar();
            if (null != actionBar) {
                actionBar.show();
            }
        }

        if (this.screenStates.indexOfKey(ScreenState.SUPPORT_ACTION_BAR_ENABLED.getValue()) >= 0) {
            // This cast is reached only when the key was stored, which happens only for an
            // AppCompatActivity.
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (null != actionBar) {
                actionBar.show();
            }
        }

        if (this.screenStates.indexOfKey(ScreenState.SYSTEM_UI_VISIBILITY.getValue()) >= 0) {
            ((Activity) this.context).getWindow().getDecorView().setSystemUiVisibility((Integer) this.screenStates.get(ScreenState.SYSTEM_UI_VISIBILITY.getValue()));
        }

        // Clearing lets the next expand record fresh state.
        this.screenStates.clear();
    }

    /**
     * Keeps the expanded MraidView at the real display size when configuration changes, for
     * example swapping width and height on rotation.
     */
    private class ExpandView extends FrameLayout {
        public ExpandView(Context context) {
            super(context);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (destroyed) {
                return;
            }
            if (mraidView == null) return;
            WindowManager windowManager = (WindowManager) MraidBannerViewController.this.context.getSystemService("window");
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getRealMetrics(outMetrics);
            mraidView.setFrame(new Rect(0, 0, outMetrics.widthPixels, outMetrics.heightPixels));

        }
    }

    public void setMwxNativeBrowserClick(String mwxNativeBrowserClick) {
        this.mwxNativeBrowserClick = mwxNativeBrowserClick;
        // A null value is stored as "0", so only an explicit "1" turns on the external browser.
        if(mwxNativeBrowserClick== null) this.mwxNativeBrowserClick="0";
    }
}
