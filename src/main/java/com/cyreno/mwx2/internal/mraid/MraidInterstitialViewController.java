package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.MWX2DeepLink;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.ActivityUtil;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.util.Locale;

/**
 *
 * This class extends the Mraid View controller to display a full screen view object for interstitial ad.
 *
 * Two modes of operation are supported, either as a full screen activity or inside a given
 * container view.
 *
 */
public class MraidInterstitialViewController extends MraidViewController<MraidInterstitialListener> {

	/**
	 * Set by onCreate and cleared by onDestroy. While it is null, orientation updates, link
	 * opening, close and focus handling do nothing.
	 */
	private Activity activity;

	/**
	 * This field hides the superclass's final listener, and setListener replaces only this one.
	 * onLoaded, onFailed and onBridge in the base class still notify the listener given to the
	 * constructor.
	 */
	private MraidInterstitialListener listener;

	/**
	 * This field hides the superclass field. It is non-null only when the controller is built with
	 * a container, and then show() starts no activity.
	 */
	private ViewGroup viewGroup;

	/**
	 * The value "1" sends http and intent links to the system viewer instead of MWXBrowser. The
	 * setter stores null as "0".
	 */
	private String mwxNativeBrowserClick;

	public boolean rewarded;

	MWX2DeepLink deeplink;

	/**
	 *
	 * Creates a view controller object for full screen interstitial ad display inside the given container.
	 *
	 * @param adContainer container view the ad is shown in
	 * @param listener listener for interstitial events
	 * @param mwx2OMManager open measurement manager
	 */
	public MraidInterstitialViewController(ViewGroup adContainer, MraidInterstitialListener listener, MWX2OMManager mwx2OMManager) {
		// The application context outlives any one activity. Activity-bound calls go through the
		// activity passed to onCreate.
		this(adContainer.getContext().getApplicationContext(), listener, mwx2OMManager);
		this.viewGroup = adContainer;
	}

	/**
	 *
	 * Creates a view controller object for full screen interstitial ad display.  When shown, the ad
	 * is displayed in its own activity.
	 *
	 * @param context context used to create the ad view
	 * @param listener listener for interstitial events
	 * @param mwx2OMManager open measurement manager
	 */
	public MraidInterstitialViewController(Context context, MraidInterstitialListener listener, MWX2OMManager mwx2OMManager) {

		super(context, listener);

		this.listener = listener;

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		final DisplayMetrics displayMetrics = new DisplayMetrics();

		// getRealMetrics includes the system bars, so the frame covers the whole physical screen,
		// e.g. 1080x2340 rather than the height minus the navigation bar.
		display.getRealMetrics(displayMetrics);

		// occupy the whole screen
		final int screenWidth = displayMetrics.widthPixels;
		final int screenHeight = displayMetrics.heightPixels;

		// This first frame uses the orientation at construction time; onCreate and
		// onConfigurationChanged measure again and replace it.
		mraidView = new MraidView(context, new Rect(0, 0, screenWidth, screenHeight),
				   MraidPlacementType.INTERSTITIAL, mwx2OMManager);
		mraidView.setListener(this);
	}

	/**
	 * Set listeners to MRAID interstitial ad events.
	 * @param l the listener instance object
	 */
	public void setListener(MraidInterstitialListener l) {
		listener = l;
	}

	/**
	 * Loads the contents for ad creative using the ad html string
	 * @param html Body html string that defines the layout and content
	 * @param baseUrl Url path for location relative items defined in the html content
	 * @param failUrl URL to call if loading fails
	 * @param failTimeoutMs Amount of time in milliseconds before kicking failurl traffic.
	 * @param preCacheRequired if the ad needs to be precached
	 */
	public void loadHtml(String html, String baseUrl, String failUrl, long failTimeoutMs, boolean preCacheRequired) {

		try {
			this.failUrl = failUrl;

			// The timer starts before loading, so a page that never reports back still ends in
			// onFailed after failTimeoutMs.
			startFailTimer(failTimeoutMs);

			mraidView.preCacheRequired = preCacheRequired;

			try {
				String mime = "text/html";
				String encoding = "utf-8";
				//need to use the base url here to resolve relative content shipped along within ad html
				mraidView.webView.loadDataWithBaseUrl(baseUrl, html, mime, encoding, null);
			}catch (Throwable t){
				t.printStackTrace();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Display the interstitial on screen.
	 */
	public void show() {

		// onShow fires before any activity exists; onShown follows from onCreate once the view is
		// laid out.
		if( listener != null )
			listener.onShow(this);

		if (viewGroup == null) {
			Intent i = new Intent(context, MraidInterstitialActivity.class);
			// NEW_TASK is required because the context may be an application context, which cannot
			// start an activity otherwise.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The extra carries the key returned by MraidData, not the controller. onDestroy
			// removes the entry again.
			i.putExtra("interstitial", MraidData.getInstance().set(this));
			context.startActivity(i);
		}
	}

	/**
	 * If rotation is not locked and the ad allows or forces it, the sensor variant of the forced
	 * orientation is requested. Otherwise the current orientation family is pinned, still allowing
	 * a 180 degree flip.
	 */
	public void updateOrientation() {
		try {
			if (activity != null) {
				final boolean locked = MraidInterstitialActivity.getOrientationLocked(activity);
				final boolean allowOrientationChange = mraidView.allowOrientationChange;
				final MraidOrientation forceOrientation = mraidView.forceOrientation;

				if (locked == false && (allowOrientationChange == true || forceOrientation != MraidOrientation.NONE)) {
					if (forceOrientation == MraidOrientation.PORTRAIT)
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					else if (forceOrientation == MraidOrientation.LANDSCAPE)
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					else
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				} else {
					int orientation = ActivityUtil.getScreenOrientation(activity);

					// Reverse orientations map to sensor variants so either side of the family is
					// kept. Unknown values fall back to portrait.
					switch (orientation) {
					case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						break;
					case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						break;
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						break;
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						break;
					default:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						break;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onReorient(MraidView mraidView) {
		updateOrientation();
	}

	@Override
	public void onExpand(MraidView mraidView, Uri url) {

	}

	@Override
	public void onClose(MraidView mraidView) {
		if( listener != null )
			listener.onDismiss(this);

		if (activity != null) {
			// Only the dedicated activity is finished; a host activity that owns a container stays
			// open.
			if (activity instanceof MraidInterstitialActivity) {
				activity.finish();
			}
		}
	}

	@Override
	public void onResize(MraidView mraidView) {
		
	}

	@Override
	public void onOpen(MraidView mraidView, Uri url) {
		// Opening continues even when the ad is not visible; this is only logged.
		if (mraidView.isVisible == false) {
			Log.e("MWX2", "attempt URL open from non visible ad");
		}

		if( listener != null )
			listener.onClick(this);

		try {
			if (activity != null) {
				// Play URLs are tested first, so an http Play link opens the store rather than the
				// in-app browser.
				if( IntentUtil.isGooglePlayUrl(url.toString()))
					activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
				else if (url.getScheme() != null && url.getScheme().equalsIgnoreCase("deeplink+")) {
					try {
						deeplink = new MWX2DeepLink(activity, url);
						deeplink.open();
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
				else if (url.getScheme() != null && url.getScheme().equals("mopubnativebrowser")) {
					String browserUrl = url.getQueryParameter("url");
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)));
				} else if ((mwxNativeBrowserClick == null || mwxNativeBrowserClick.equals("1") == false) && (url.getScheme().toLowerCase().startsWith("http") || url.getScheme().toLowerCase().startsWith("intent"))) {

					try {
						MWXBrowser.open(activity, url.toString());
						// remove the transition animation
						activity.overridePendingTransition(0, 0);
						
					} catch (Throwable t) {
						t.printStackTrace();
					}

				} else {
					// Other schemes, and all web links when the flag is "1", go to the system.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();

		}
	}

	public void setMwxNativeBrowserClick(String mwxNativeBrowserClick) {
		this.mwxNativeBrowserClick = mwxNativeBrowserClick;
		if (null == this.mwxNativeBrowserClick) {
			this.mwxNativeBrowserClick = "0";
		}
	}

	/**
	 * Returns true only for a MraidInterstitialActivity with a live view. The activity is stored
	 * even when false is returned.
	 */
	public boolean onCreate(Activity a) {

		this.activity = a;

		if (a == null)
			return false;

		try {
			if (a instanceof MraidInterstitialActivity && mraidView != null) {
				// requestWindowFeature must run before setContentView, or Android throws.
				a.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

				// Cutout mode exists from Android P; short edges lets the ad draw into a notch.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
					a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					a.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				}
				
				a.setContentView(mraidView);

				// If the requested rotation takes effect, onConfigurationChanged measures again
				// and resets the frame.
				updateOrientation();

				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				final DisplayMetrics displayMetrics = new DisplayMetrics();

				display.getRealMetrics(displayMetrics);

				// occupy the whole screen
				final int screenWidth = displayMetrics.widthPixels;
				final int screenHeight = displayMetrics.heightPixels;

				mraidView.setFrame(new Rect(0, 0, screenWidth, screenHeight));

				int orientation = ActivityUtil.getScreenOrientation(a);

				// Angles sent to the creative: landscape 90, reverse landscape -90, reverse
				// portrait 180, anything else 0.
				switch (orientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
					break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
					break;
				default:
					mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
					break;
				}

				// Marked visible only after the frame and the orientation have been set.
				mraidView.setIsVisible(true);

				if( listener != null )
					listener.onShown(this);

				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return false;
	}

	public void onDestroy(Activity a) {

		// Cleared first so later callbacks here find no activity or view and do nothing.
		activity = null;

		mraidView = null;

		// Releases the entry registered by show().
		MraidData.getInstance().remove(this);

		if( listener != null ) {
			// An ad that closed itself was dismissed in onClose, which destroyed this controller.
			if( !destroyed )
				listener.onDismiss(this);
			listener.onDismissed(this);
		}
	}

	public void onConfigurationChanged(Activity a, Configuration newConfig) {

		try {

			// The view is null after onDestroy or destroy().
			if (null == mraidView)
				return;

			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			final DisplayMetrics displayMetrics = new DisplayMetrics();

			display.getRealMetrics(displayMetrics);

			int orientation = ActivityUtil.getScreenOrientation(a);
			switch(orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
				break;
			default:
				mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
			}

			// occupy the whole screen
			final int screenWidth = displayMetrics.widthPixels;
			final int screenHeight = displayMetrics.heightPixels;

			mraidView.setFrame(new Rect(0, 0, screenWidth, screenHeight));

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	void onBackPressed(Activity a) {
		if (null != a && a instanceof MraidInterstitialActivity) {
			// Finishing leads to onDestroy, which sends the dismiss events.
			a.finish();
		}
	}

	void onWindowFocusChanged() {
		// hide the navigation bar again when the window regains focus
		if (null != activity && activity instanceof MraidInterstitialActivity) {
			// With sticky immersive mode, swiped-in bars hide again on their own; losing focus can
			// bring them back, hence reapplying here.
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
