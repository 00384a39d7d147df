/*
 * Wraps an AdControl2 ad controller so that a listener (unityListener) can drive banners,
 * interstitials, rewarded ads, offerwalls and native ads through simple calls that return plain
 * values or JSON strings. The constructor builds AdParams2 and AdControl2 on the UI thread.
 * Settings made before the controller exists (logging, CCPA choices, demographic ads, rewarded
 * activations) are kept in flags and replayed inside that same UI-thread runnable. Banners go
 * either into a full-screen RelativeLayout placed by gravity, or into a PopupWindow at pixel
 * offsets when exact positioning is enabled or the display has a cutout. Ad events coming back
 * from the controller are forwarded to unityListener, some of them moved onto the main thread
 * first, with maps and lists serialized to JSON.
 */
package com.cyreno.advertising;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays several roles for the controller at once. It is the MWActivity that supplies the Activity
 * and the sound flag. It is the ParamListener that receives paramsChanged. It is the MWAdEvents
 * sink whose callbacks are forwarded to unityListener. In test mode it is also the AdTestListener2
 * passed to AdControl2.
 */
public class UnityAdControl implements MWActivity, ParamListener, MWAdEvents, AdTestListener2
{
	/**
	 * Assigned by each constructor call, so the most recently constructed object wins. The
	 * UI-thread setup passes this reference to AdControl2 and registers it as the adparams
	 * listener.
	 */
	protected static UnityAdControl instance = null;
	/**
	 * Shared by all instances. The constructor always overwrites it, while setActivity only fills
	 * it when it is still empty.
	 */
	protected static Activity activity = null;
	
	private RelativeLayout bannerLayout;
	/**
	 * When true, banners are shown in a PopupWindow at bannerX/bannerY instead of the gravity
	 * layout. showBanner(position) forces it to true when a display cutout is found, and only
	 * setBannerExactPosition sets it back.
	 */
	private boolean bannerExactPosition;
	private RelativeLayout bannerLayoutExact;
	private String bannerPlacement;
	/**
	 * Pixel offsets passed to PopupWindow.showAtLocation and update. showBanner(x, y) fills them
	 * from dip values, and showBanner(position) fills them from the cutout insets.
	 */
	private int bannerX;
	private int bannerY;
	/**
	 * Uses 0 to 6 for the top-left to bottom-right grid (3 is center) and -1 for the exact x/y
	 * coordinates used by showBanner(x, y).
	 */
	private int bannerPosition;
	/**
	 * Safe-area insets in pixels taken from the DisplayCutout by testForNotch. Both are 0 below
	 * API 28, or when the insets or the cutout are unavailable.
	 */
	private int topNotch;
	private int bottomNotch;
	/**
	 * A non-null value means a banner view is already placed, so the show paths only reposition
	 * it. handleClearBanner resets it so the next show fetches a new view.
	 */
	private View banner;
	private PopupWindow bannerPopup;
	
	private UnityAdControlListener unityListener;
	private AdControl2 adControl;
	
	/**
	 * Set by each show call and cleared by clearBanner or by the first banner load. This way
	 * adBannerReady is reported at most once per show request.
	 */
	private boolean bannerDidShow;
	/**
	 * Pending work recorded while adControl is still null. The constructor's UI-thread runnable
	 * replays it once the controller exists.
	 */
	private boolean needActivateReward;
	/**
	 * Checked only by adparamsReadyCheck, so the early-ready path does not post a second
	 * notification once notifyUnityReady has run. The paramsChanged path posts regardless of this
	 * flag.
	 */
	private boolean adparamsReadyCalled;
	private boolean logging;
	private boolean sounds;
	private boolean callOptOut;
	private boolean callOptIn;
	private boolean demoAds;
	/**
	 * Kept in a field because the runnable posted by rewardOnUIThread reads it when it runs, not
	 * when it is posted.
	 */
	private int rewardedErrorCode;
	private boolean needActivateRewardTier;
	/**
	 * Tier names queued in call order by activateRewardedAd(String) before the controller exists.
	 * The list may contain null entries.
	 */
	private ArrayList<String> tiersToActivate;
	private String unityVersion;

	/**
	 * Leaves activity, listener and adControl unset. Methods that check adControl for null return
	 * their fallback values.
	 */
	public UnityAdControl()
	{
		
	}

	//===========================================================================================
	// C O N S T R U C T O R
	//===========================================================================================
	public UnityAdControl(Activity act, UnityAdControlListener listener, String appName, boolean isTest, boolean consentObtained, boolean subjectToGDPR, String unityVersion) {
		// These assignments run on the calling thread before the UI runnable is posted, so the
		// runnable already sees instance and activity set.
		activity = act;
		unityListener = listener;
		instance = this;	
		bannerDidShow = false;
		sounds = true;
		this.unityVersion = unityVersion;
		
		// create a new Ad Control (NOTE: we pass in 'instance' which is this object)
		act.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The AdParams2 is stored in the static MWAdNetController.adParams before
				// AdControl2 is constructed, and a new object replaces any earlier one.
				MWAdNetController.adParams = new AdParams2(activity, appName, true);
				adparamsReadyCalled = false;
				
				// In test mode this object is also handed over as the test listener; otherwise
				// that argument is null.
				if (isTest) {
					adControl = new AdControl2(instance, appName, instance, consentObtained, subjectToGDPR);
				}
				else {
					adControl = new AdControl2(instance, appName, null, consentObtained, subjectToGDPR);
				}
				
				// Tells the controller it runs in Unity mode, passing the unityVersion string
				// received by the constructor.
				adControl.setUnity(true, unityVersion);
				
				// Replays a setLogging(true) made before the controller existed. A
				// setLogging(false) needs no replay.
				if (logging) {
					adControl.setLogging(true);
				}
				// Both flags can be set if both opt calls came early. Opt-in then runs first and
				// opt-out second, and any exception from either call is ignored.
				try {
					if (callOptIn) {
						adControl.optInCCPA();
					}
					if (callOptOut) {
						adControl.optOutCCPA();
					}
				}
				catch (Throwable ex) {
					
				}
				if (demoAds) {
					adControl.allowDemographicAds();
				}
					
				// we register our Ad Control Object (instance) as a listener for Adparams so we get the paramsChanged() callback
				adControl.getAdParams().addListener(instance);
				
				// It's possible that we will already have the adparams, so don't wait for paramsChanged() call
				adControl.getController().handler.postDelayed(adparamsReadyCheck, 250);

				// now set the audiomanager
				adControl.setAudioManager((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
				
				// Replays a single pending activateRewardedAd(). Several early calls collapse into
				// this one activation, and the flag is not reset here.
				if (needActivateReward) {
					activateRewardedAd();
				}
				// Activates the queued tiers in insertion order. If one activation throws, the
				// rest are skipped, but the list is still cleared below.
				if (needActivateRewardTier) {
					if (tiersToActivate != null) {
						try {
							for (String tierName : tiersToActivate) {
								activateRewardedAd(tierName);
							}
						}
						catch (Throwable ex) {
							ex.printStackTrace();
						}
						// Clearing the list stops the same tiers from being activated again,
						// although needActivateRewardTier stays true.
						tiersToActivate.clear();
					}
				}
			}
		});
		
		// wait for the adcontrol object to be created (at most 10 * 50 ms)
		int count = 0;
		// If adControl is still null after the wait, the constructor returns anyway. Later calls
		// then take their null paths or queue work until the runnable finishes.
		while ((adControl == null) && (count < 10)) {
		    count++;
		    try {
		        Thread.sleep(50);
		    } catch (Throwable th) {
		    }
		}
	}
	
	// Sets the activity only if none has been set yet
	public static void setActivity(Activity act) {
		if (activity == null) {
			activity = act;
		}
	}
	

	/**
	 * Has no effect before the controller exists; unlike the CCPA calls, the request is not
	 * queued.
	 */
	public void revokeConsent() {
		if (adControl != null) {
			adControl.revokeConsent();
		}
	}
	
	/**
	 * The ready flag is set only when a listener exists, so without a listener adparamsReadyCheck
	 * may still post the notification task.
	 */
	void notifyUnityReady() {
		if (logging) {
			Log.i("UnityAdControl", "notifyUnityReady");
		}
		
		if (unityListener != null) {
			adparamsReadyCalled = true;
			unityListener.adParamsReady();
		}
	}
	
	// Posts the ready notification if the adparams are already loaded and it hasn't been sent yet.
	private Runnable adparamsReadyCheck = new Runnable()
	{
		// Runs 250 ms after construction. If the adparams are ready and no notification has been
		// sent yet, it posts NotifyUnityReadyTask 25 ms later. If they are not ready it does
		// nothing, and the notification then depends on paramsChanged.
		public void run()
		{
			try {
				// Removes any other pending copies of this runnable on the controller handler, so
				// a check that was posted twice runs only once.
				adControl.getController().handler.removeCallbacks(adparamsReadyCheck);
				if (adControl.getAdParams().ready) {
					if (!adparamsReadyCalled) {
						adControl.getController().handler.postDelayed(NotifyUnityReadyTask, 25L);
					}
				}
			}
			catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	};
	

	//===========================================================================================
	// M W   E V E N T S 
	//===========================================================================================
	@Override
	public void paramsChanged()
	{
		// the adparams are now ready
		adControl.getController().handler.postDelayed(NotifyUnityReadyTask, 20L);
	}
		
	//===========================================================================================
	// M W A C T I V I T Y 
	//===========================================================================================
	public Activity getActivity()
	{
		return activity;
	}

	public boolean isSoundOn()
	{
		// Defaults to true, as set in the constructor, and can be changed through setSound. The
		// controller reads it through the MWActivity interface.
		return sounds;
	}
	
	//===========================================================================================
	// U N I T Y   E V E N T S 
	//===========================================================================================
	
	// Notifies the Unity listener on the UI thread that the adparams are ready
	private Runnable NotifyUnityReadyTask = new Runnable()
	{
		// Both adparamsReadyCheck and paramsChanged can post this task.
		public void run()
		{
			try {
				// Removing the pending copies first means that when both posts are queued, only
				// one notification reaches the listener. Failures here are ignored.
				adControl.getController().handler.removeCallbacks(NotifyUnityReadyTask);
			}
			catch (Throwable ex) {
				
			}
			
			// The task itself runs on the controller handler's thread, so it moves to the UI
			// thread before calling the listener.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					notifyUnityReady();
				}
			});
		}
	};

	/**
	 * Is ignored when the controller or its AdParams2 does not exist yet; the value is not stored
	 * for later.
	 */
	public void setListenerTimeout(int millis)
	{
		if (adControl != null) {
			AdParams2 adParams = adControl.getAdParams();
			if (adParams != null) {
				adParams.setListenerTimeout(millis);			
			}
		}
	}
	
	public void setLogging(boolean flag) 
	{
		if (adControl != null) {
			adControl.setLogging(flag);
		}
		// Stored even when adControl is null, so the constructor runnable can turn controller
		// logging on later.
		logging = flag;
	}
	
	public String getCachedAdInfo() 
	{
		if (adControl != null) {
			return adControl.getCachedAdInfo();
		}
		// Callers get this fixed message instead of null before initialization.
		return "AdControl not initialized";
	}
	
	private void setBannerGravity(int pos)
	{
		// Maps the 0 to 6 position grid to RelativeLayout gravity. For example 5 gives BOTTOM |
		// CENTER_HORIZONTAL. Any other value, including -1, falls back to top-left.
		switch (pos) {
			case 0: // top left
				bannerLayout.setGravity(Gravity.TOP | Gravity.LEFT);
				break;
			case 1: // top center
				bannerLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				break;
			case 2: // top right
				bannerLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
				break;
			case 3: // center
				bannerLayout.setGravity(Gravity.CENTER);
				break;
			case 4: // bottom left
				bannerLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				break;
			case 5: // bottom center
				bannerLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				break;
			case 6: // bottom right
				bannerLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				break;
			default:
				bannerLayout.setGravity(Gravity.TOP | Gravity.LEFT);
				break;
		}
	}
	
	/**
	 * Every step runs inside runOnUiThread because it creates and attaches views.
	 */
	private void showBannerOnUIThread()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The first call fetches a banner and wraps it in a new layout. Later calls only
				// apply the new gravity to the existing layout. If getBanner returns null, nothing
				// is attached and the next call tries again. Exceptions are dropped silently.
				try {
					if (banner == null) {
						banner = adControl.getBanner(activity, bannerPlacement);
						if (banner != null) {
							bannerLayout = new RelativeLayout(getActivity());
							setBannerGravity(bannerPosition);
							bannerLayout.addView(banner); // add the banner to the container
							// The container fills the whole content area, so its gravity places
							// the banner relative to the full screen and not to the banner's own
							// size.
							activity.addContentView(bannerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
							bannerLayout.setVisibility(View.VISIBLE);
						}
					}
					else {
						setBannerGravity(bannerPosition);
					}
				}
				catch (Throwable ex) {
				}
			}
		});
	}
	
	private void handleShowBanner()
	{
		try {
			showBannerOnUIThread();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	private int convertDipToPx(Context context, int dip)
	{
		// Converts dip to pixels using the display density, then truncates. For example 50 dip at
		// density 2.0 gives 100 px, and 25 dip at density 1.5 gives 37 px (37.5 truncated).
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * Calls the setWindowLayoutType(int) method declared on PopupWindow through reflection. Any
	 * failure is ignored, and the popup then keeps its default window type.
	 */
	public static void setPopUpWindowLayoutType(PopupWindow popup, int type) 
	{
		try {
			Class<?> clazz = PopupWindow.class;
			Method method = clazz.getDeclaredMethod("setWindowLayoutType", Integer.TYPE);
			method.setAccessible(true);
			method.invoke(popup, type);
		}
		catch (Throwable t) {
		}
	}
	
	/**
	 * Runs on the UI thread. The first call creates the popup, and later calls only move the
	 * existing popup to the current bannerX/bannerY.
	 */
	private void showBannerExactOnUIThread()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try {
					if (banner == null) {
						banner = adControl.getBanner(activity, bannerPlacement);
						if (banner != null) {
							bannerLayoutExact = new RelativeLayout(activity);
							bannerLayoutExact.setGravity(getGravityFromPosition(bannerPosition));
							bannerLayoutExact.addView(banner);

							if (MWAdNetController.tablet) {
								// The popup has a fixed size of 728x90 dip on tablets and 320x50
								// dip otherwise. For example 320x50 dip at density 3.0 becomes
								// 960x150 px.
								bannerPopup = new PopupWindow(bannerLayoutExact, convertDipToPx(activity, 728), convertDipToPx(activity, 90));
							}
							else {
								bannerPopup = new PopupWindow(bannerLayoutExact, convertDipToPx(activity, 320), convertDipToPx(activity, 50));
							}
							// Copies the activity window's layout flags into the popup content's
							// system UI visibility.
							int currentVisibility = activity.getWindow().getAttributes().flags;
							bannerPopup.getContentView().setSystemUiVisibility(currentVisibility);
							setPopUpWindowLayoutType(bannerPopup, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
							// For position -1 the gravity is NO_GRAVITY, so bannerX/bannerY are
							// offsets from the root view's origin. For grid positions the offsets
							// apply relative to the edge that the gravity selects.
							bannerPopup.showAtLocation(activity.getWindow().getDecorView().getRootView(), 
									getGravityFromPosition(bannerPosition), bannerX, bannerY );
						}
					}
					else {
						if (bannerPopup != null) {
							// Passing -1 for width and height keeps the current popup size, and
							// force=true applies the move even if the popup thinks nothing
							// changed.
							bannerPopup.update(bannerX, bannerY, -1, -1, true);
						}
					}
				}
				catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	private void handleShowBannerExact()
	{
		try {
			showBannerExactOnUIThread();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Resets both insets first, so a failed or unsupported lookup leaves them at 0. Cutout data is
	 * read only on API 28 and later, and the root window insets are null while the decor view is
	 * not attached.
	 */
	@SuppressLint("NewApi")
	private void testForNotch()
	{
		
		topNotch = 0;
		bottomNotch = 0;
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				WindowInsets windowInsets =  activity.getWindow().getDecorView().getRootWindowInsets();
				if (windowInsets != null) {
					DisplayCutout displayCutout = windowInsets.getDisplayCutout();
					if (displayCutout != null) {
						topNotch = displayCutout.getSafeInsetTop();
						bottomNotch = displayCutout.getSafeInsetBottom();
					}
					else {
						if (logging) {
							Log.i("UnityAdControl", "DisplayCutout is null");
						}
					}
				}
				else {
					if (logging) {
						Log.i("UnityAdControl", "WindowInsets is null");
					}
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	

	public void showBanner(int x, int y)
	{
		showBanner(x, y, null);
	}
	
	/**
	 * Requires setBannerExactPosition(true) beforehand. Without it the call logs an error and
	 * returns before any state changes.
	 */
	public void showBanner(int x, int y, String placement)
	{
		if (logging) {
			Log.i("UnityAdControl", "showBanner(" + x + "," + y + ")");
		}
		
		if (!bannerExactPosition) {
			Log.e("UnityAdControl", "must call setBannerExactPosition first");
			return;
		}
				
		bannerPlacement = placement;
		bannerDidShow = true;
		// The coordinates arrive in dip. For example x=10 at density 2.0 becomes bannerX=20 px.
		bannerX = convertDipToPx(activity, x);
		bannerY = convertDipToPx(activity, y);
		// A position of -1 makes getGravityFromPosition return NO_GRAVITY, so the popup is placed
		// purely by the x/y offsets.
		bannerPosition = -1;
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				handleShowBannerExact();
			}
		});
	}
	
	public void setBannerExactPosition(boolean flag)
	{
		bannerExactPosition = flag;
	}

	public void showBanner(int position)
	{
		showBanner(position, null);
	}
	
	/**
	 * Checks for a display cutout first. If one exists, the popup path is used with the inset as
	 * offset; otherwise the banner goes into the gravity layout.
	 */
	public void showBanner(int position, String placement)
	{
		try {
			if (logging) {
				Log.i("UnityAdControl", "showBanner(" + position + ")");
			}
			
			bannerPlacement = placement;
			
			testForNotch();
			// Any non-zero inset switches exact positioning on permanently, so later showBanner(x,
			// y) calls are accepted too.
			if ((topNotch > 0) || (bottomNotch > 0)) {
				// we need to use exact position
				bannerExactPosition = true;
			}

			bannerDidShow = true;
			bannerPosition = position;
					
			if (bannerExactPosition) {
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Offsets are chosen by row: top positions 0 to 2 get y=topNotch, bottom
						// positions 4 to 6 get y=-bottomNotch, and 3 or any other value gets 0.
						// For example position 5 with an 80 px bottom inset gives y=-80.
						bannerX = 0;
						if ((bannerPosition >= 0) && (bannerPosition <= 2)) { // top
							bannerY = topNotch;
						}
						else if ((bannerPosition >= 4) && (bannerPosition <= 6)) { // bottom
							bannerY = -bottomNotch;
						}
						else {
							bannerY = 0;
						}
						handleShowBannerExact();
					}
				});
			}
			else {
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						handleShowBanner();
					}
				});
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Dismisses the popup and clears the controller's cached banner. It then detaches the banner
	 * from whichever layout the current bannerExactPosition mode uses.
	 */
	private void handleClearBanner()
	{
		try {
			if (bannerPopup != null) {
				bannerPopup.dismiss();
			}
			adControl.clearBanner(); // call this to clear the cached bannerView
			
			if (bannerExactPosition) {
				if (bannerLayoutExact != null) {
					if (banner != null) {
						bannerLayoutExact.removeView(banner);
					}
					ViewGroup gv = (ViewGroup) bannerLayoutExact.getParent();
					if (gv != null) {
						gv.removeView(bannerLayoutExact);
					}
				}
			}
			else {
				if (bannerLayout != null) {
					if (banner != null) {
						bannerLayout.removeView(banner);
					}
					ViewGroup vg = (ViewGroup) bannerLayout.getParent();
					if (vg != null) {
						vg.removeView(bannerLayout);
					}
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		// These fields are reset even if detaching threw, so the next show call always builds a
		// new banner.
		bannerLayout = null;
		banner = null;
		bannerPopup = null;
		bannerLayoutExact = null;
	}
	
	public void clearBanner()
	{
		try {
			if (logging) {
				Log.i("UnityAdControl", "clearBanner");
			}
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Clearing the flag on the UI thread means a banner that loads after this
					// point does not report adBannerReady.
					bannerDidShow = false;
					handleClearBanner();
				}
			});
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the density from the window manager's default display metrics.
	 */
	private float getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}
	
	private void onBannerLoadedOnUIThread()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Forwards only the first load after a show request, and clears the flag in the
				// same step. It runs on the UI thread, like clearBanner, so the two do not
				// interleave.
				if ((unityListener != null) && bannerDidShow) {
					bannerDidShow = false;
					unityListener.adBannerReady();
				}
			}
		});
	}

	protected void onBannerLoaded()
	{
		onBannerLoadedOnUIThread();
	}	

	protected void onBannerFailed()
	{
	}

	public boolean isInterstitialReady()
	{
		boolean returnValue = false;
		
		if (adControl == null) {
			returnValue = false;
		}
		else {
			returnValue = adControl.isInterstitialReady();
		}
		return returnValue;
	}
	
	/**
	 * Returns false both when the controller is missing and when the check throws.
	 */
	public boolean isOfferwallAvailable()
	{
		try {
			if (adControl != null) {
				return adControl.isOfferwallAvailable();
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public boolean displayOfferwall()
	{
		try {
			if (logging) {
				Log.i("UnityAdControl", "displayOfferwall ");	
			}
			if (adControl != null) {
				return adControl.displayOfferwall();
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean displayAd()
	{
		return displayAd(null);
	}
	
	/**
	 * The overloads without a placement pass null for it.
	 */
	public boolean displayAd(String placement)
	{
		try {
			if (logging) {
				Log.i("UnityAdControl", "displayAd");	
			}
			if (adControl != null) {
				return adControl.displayAd(placement);
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public boolean displayAdTime(int seconds)
	{
		return displayAdTime(seconds, null);
	}

	public boolean displayAdTime(int seconds, String placement)
	{
		try {
			if (logging) {
				Log.i("UnityAdControl", "displayAdTime(" + seconds + ")");	
			}
			if (adControl != null) {
				return adControl.displayAdTime( seconds, placement );
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public boolean displayRewardedAd()
	{
		return displayRewardedAd(null);
	}
		
	/**
	 * Unlike displayAd, exceptions from the controller call are not caught here.
	 */
	public boolean displayRewardedAd(String placement)
	{
		if (logging) {
			Log.i("UnityAdControl", "displayRewardedAd");
		}	
		
		if (adControl == null) {
			return false;
		}

		return adControl.displayRewardedAd(placement);
	}
	
	/**
	 * This getter and the related ones return "" or false until the controller exists.
	 */
	public String getLastRewardedAdNetworkName()
	{
		if (adControl == null) {
			return "";
		}
		return adControl.getLastRewardedAdNetworkName();
	}
	

	
	public String getLastRewardedAdSourceName()
	{
		if (adControl == null) {
			return "";
		}
		return adControl.getLastRewardedAdSourceName();
	}
	
	public boolean getLastRewardedAdClicked()
	{
		if (adControl == null) {
			return false;
		}
		return adControl.getLastRewardedAdClicked();
	}
	
	public String getLastDisplayAdNetworkName()
	{
		if (adControl == null) {
			return "";
		}
		return adControl.getLastDisplayAdNetworkName();
	}
		
	public boolean isRewardedAdAvailable()
	{
		if (adControl == null) {
			return false;
		}
		return adControl.isRewardedAdAvailable();
	}
	
	public boolean isRewardedAdAvailable(String placement)
	{
		if (adControl == null) {
			return false;
		}
		return adControl.isRewardedAdAvailable(placement);
	}

	/**
	 * Before the controller exists, the request is only flagged. The constructor runnable then
	 * performs one activation, however many calls were made.
	 */
	public void activateRewardedAd()
	{
		if (logging) {
			Log.i("UnityAdControl", "activateRewardedAd");
		}
		if (adControl == null) {
			needActivateReward = true;
			return;
		}
		adControl.activateRewardedAd();
	}
	
	public boolean isAdDisplaying()
	{
		if (adControl == null) {
			return false;
		}
		
		return adControl.isAdDisplaying();
	}
	
	public boolean isTimeForAd()
	{
		if (adControl == null) {
			return false;
		}
		return adControl.isTimeForAd();
	}

	public String getLastAdNets()
	{
		if (adControl == null) {
			return "";
		}
		return adControl.getLastAdNets();
	}
	
	/**
	 * A null gender from the controller is turned into "".
	 */
	public String getGender() 
	{
		String returnValue = adControl.getGender();
		
		if (returnValue == null) {
			returnValue = "";
		}
		return returnValue;
	}
	
	public void allowDemographicAds()
	{
		if (adControl != null) {
			adControl.allowDemographicAds();
		}
		// Remembered so the constructor runnable can apply it if the controller did not exist yet.
		demoAds = true;
	}

	/**
	 * A null age range from the controller is turned into "".
	 */
	public String getAgeRange() 
	{
		String returnValue = adControl.getAgeRange();
		
		if (returnValue == null) {
			returnValue = "";
		}
		return returnValue;
	}
	

	/**
	 * Returns "" until the controller reports ready, and also when there are no names. Otherwise
	 * it returns JSON such as {"arraydata":["a","b"]}, built by convertArrayToJSON.
	 */
	public String getSourceNames() 
	{
		if (!adControl.getController().ready) {
			return "";
		}
		
		ArrayList<String> names = adControl.getController().getSourceNames();
		if ((names == null) || (names.size() == 0)) {
			return "";
		}
		
		JSONObject json = convertArrayToJSON(names);
		return json.toString();
	}
	
	/**
	 * Compares thread ids to detect the main thread.
	 */
	public boolean requestAdFromSource(final String source) 
	{	
		if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
			
			// On the main thread the controller's real result is returned directly.
			return adControl.getController().requestAdFromSource(source);
		}
		
		// Off the main thread the request runs later on the UI thread, and a failure is reported
		// only through unityListener.requestError.
		activity.runOnUiThread(new Runnable() 
		{
			public void run()
			{

				if (!adControl.getController().requestAdFromSource(source)) {
					unityListener.requestError();
				}
			}
		});
		
		// we still return true because we do not yet know if this was successfull or not
		return true;
	}
	
	/**
	 * Builds a multi-line text report: adparams status, country, network name, SDK version,
	 * response time, the extra parameters and, last, the ad response (null becomes ""). Each
	 * section is separated by newlines.
	 */
	public String getAdSourceInfo(String source)
	{
		String returnValue = "";
		
		String version = adControl.getSDKVersionFromSource(source);
		String extInfo = adControl.getController().getExtInfoFromSource(source);	
		long responseTime = adControl.getController().getResponseTimeFromSource(source);
		
		String adResponse = adControl.getController().getAdResponseInfoFromSource(source);
		if (adResponse == null) {
			adResponse = "";
		}

		returnValue = "AdParams from " + adControl.getAdParams().status + 
				"\nCountry: " + adControl.getAdParams().getCountry() +
				"\n\nNetwork: " + adControl.getController().getNetName(source) +
				"\nSDK Version: " + version +
				"\nResponse time milliseconds: " + responseTime +
				"\nParams:\n" + extInfo +
				"\n\n" + adResponse;
	
		return returnValue;
	}
	
	
	public boolean displayAdFromSource(String source)
	{
		return adControl.getController().displayAdFromSource(source);
	}
	
	
	/**
	 * Joins up to three error sections (adparams parse error, config error, critical error),
	 * separated by blank lines. Returns "" when none apply.
	 */
	public String getAdcontrolError() 
	{
		StringBuilder builder = new StringBuilder();
		
		if ( adControl.getAdParams().parseError) {
			builder.append("A JSON parsing error occured while parsing the adparams.");
		}
	
		if ( adControl.getController().configError != null ) {
			if ( builder.length() > 0 ) {
				builder.append("\n\n");
			}
			builder.append(adControl.getController().configError);
		}
		
		if ( adControl.getController().criticalError != null ) {
			if ( builder.length() > 0 ) {
				builder.append("\n\n");
			}
			builder.append(adControl.getController().criticalError);
		}
		
		String returnValue = builder.toString();

		if ( builder.length() == 0 ) {
			returnValue = "";
		}
		
		return returnValue;
	}
	
	//=============================================================================================================
	//=============================================================================================================
	//	N A T I V E   A D   S E C T I O N  
	//=============================================================================================================
	//=============================================================================================================
	
	private enum Drawables {
		/**
		 * The Base64 text is decoded into a Bitmap on first use. It serves as the privacy icon
		 * when no other privacy image is available.
		 */
		NATIVE_PRIVACY_INFORMATION_ICON("iVBORw0KGgoAAAANSUhEUgAAADwAAAA8CAYAAAA6/NlyAAAAAXNSR0IArs4c6QAAC6lJREFUaAXlWwlYVNcVfu+xyTAgiuKggDIM4C5aFwLyCUlE4xJcYjRaa2PbxGjVamo3o4lGm0Vr1ZiYJv2SNokKglbjlyZiEmjjglIDLqhRGBZZpiqoSIAZYKb3H/PI+ObcYcBB08/n5/feO+fcc/4z9757z73nIAoddA0YMMNT8CoLtQjNQZIgdLOYhQBBMKsFUfISBIvnbbOiSbCYjYIg1YqSUGUWhGui4FYpGINL8/PTTB0BTXSl0gEJCWrpZt2gZsHcTxTEXhaLxa09+kVRbLYIlnI3QTpv7qw6k5+VVdsePVQblzgcHR3Tp1EwxwqiRcecZB3quos5bxYsYoGHIB3Ny8suvlvNd+Xw4JEjw8yN5kSzRQi9WyDOtJdEoVTykDJPnzhR5Iw8JdMuh+Pi4nxv1BnHWSzCQEppR9NEUTjrr/I6eOTIkVtttdVmh6OjR0WYBPMTbOJhk8/9vESjpyCl5+Udv9QWFG1yeGD0iFj2QY1lBpxq56tWu82YPi181IgfhQVpNAFd2T/vTp06eXh4WH+sxsZGY31DQ0N1VXVVpcFQdTznZFHanr2Ft2prm510gk0Y4qGzeTlHnZR3DnhCQoL7tZq6yWazeUhrijUajdecWTOiHoqJ6avTanUeHu4erbWx5Tc2NZkKCvWFx7KzL+xISfvGYDCwZcvxJUnSqW5+qgNZWVlNjiWd6KnBg5N8mqUbT1kEc7AjZX5+fu4rf/PrmKSxj4z29PR0yXA3mUzGjENfHF7/+sbsmpoah86IglTmZvbfdfp0xreOcDocmujZqzfqfurIWTc3N/H5Xy2Onj4lOUGtVvs5MtZeXm1tbc2effuz/rT5jbzmZrZEcy443d1f9TdHPe0wMFB3DUy2WMyRHP2CTheuTvnw/bnxcbEjXNWrlC3ojh48OCp58sTwY8dPXKquvs6Jwix+9aamzlcqyy9QekDjOmydoCyWOF7DcUmPBm3btHFeQEBAd56Mq+m+vr5+kyeMH3i5vLyksFBPRl8s8NH00PQyXTFUXKbsk0P69tLTPJs1IPmLFz434OdP/yTZ3b31CcloNNaf/+bipa9zcwtLS8tullwuu8XmJCvYcG24undIsG9oaHDnYUOHhveLiozw8vLypoDa0pqamhr/+v4H+994a3u+Ld3mmQXrbjupJcvOIQQV1781/ZK3zsLZBb+Yz9Zhxxfz8UJq2p7je/d/XMKWH+53Z6uFLVfitOTHe8+cMX0U872vLY96fvvd99L5TovGLj6e25TBid2Q9uvW43GmvCdlAMP4t88vm8WWAbt2snxZefnl1zZu2rNm/atH88+dv8GWMpnV6h2yaJOavie/oqJCz5zuxmb/zryG0UMGRRSVlBRwhre7sanZ76qh4pxt+zuAW2PjZkuSrYD8jAkK3yyLG1QyzfbOvh0z682Mnz278MCFi5dqbHnteYaOj3am5Go0PYz9oqK0bBNhNxrxw8c9FBOR9dXhs5yJLDAoNLjkv+XlN2QMdzjcPTBoGht7dr8olh7MxrwJiq2XDRv/vDl1y7btZ2TFrrpn/uvfZbdu1ZSPHDE8kuFwV+rFDD4mPi50Z8ruPPajK9lsC27pyiawXJnR4jC2eE2CeYzMsL2vWL50KJYeW5r8DGeXLFvx3oF/flYm01x9P30m//q5cxcusqBmEOU0Zm+VyvvmkWPZBqVtdGAvTWixwVBm7eWWvat1P6uUZu+IoBBUECwBw3jTlq3pXx09epXiu5IGG7AFm5ReYARWimfrm7WHcVIhGE0TmbDdd7L2xRdiBw7o349ShG+2I4YxZQs09DT7pk39+/bVKWUwtDWBgY2ff5lZquSxr79LYN/Ik1eLi03WHsaxDPvlWnpbboCNQNIjD4+W323vmI1Xr1mXbUu7F8+wCduULcTxwKzkwTf4CLrVSZxBKYXwjl0PL2Tc/pd3D1FtHNHiY2O7p6fsePLE4azl+I9n0By1oXg828AKzFQb2UcJp4s4cKOEsMWj6Agq9h34hPyVKXnQ5s2do3tz66ZnWDTVz8fHxxf/8QwaeLx2FB22gYHi8TDDR/gqWY9SidNFbN6xn6WUIoKi6DxaYGCg18IFzyRTMyxo4EGG156i8zAAM7Ar27Bh7QZfJZwbK5l4x0kFtXlHbIxwkWrDo00cPy5UrVKpeXzwIMPjU3RgABYlD5iBXUnHu/WMnH3E3SgmjmUoOjYCzsbGcvtwbRhpQ+bj7oyMrTwwAIstTX7mYYev0u2MgCz6/Z3NdiRI7Hq+l3LuqVBfdK01SWdklDp4WHjY4StzmqU/iCsgoGtXgixgi0fRHdE++exgaW1dXS1PBjzI8Pg8Og8LDzt8ZYd+yPXYXzhdtKcKAvazFN0R7cqVK8a33n5nPzuesTuXAg08yDjSQfF4WHjY4SsLxeTE1p0q5aPUO6mCUFhQ0GaHoePvH+4o0BcWvbN0yaLE0OBe1gPB0rLysi1b38xsb2jKw8LDDl+Zw2272rK/VWqGY+z/biW9ve/twcK+YZayJC42C5JDLCysjw8hfl9IWm0YOf/wsMNX6XZ+1h4vMgL2VEEICQ4hjVCyHU1jXwb54/Oww1c2pCU2e5r9leCqqqqru/j7283UOl0YaGVKeWfevb29pQ2vrE8cOXyYNYNx4j9fn1rx+5WZ9fX15JavNZ3fYbETQ+rGjmglSLUSMu8Uk6U4yLVz+LBhZBRD6VDS4GzimPjRciyNZ9CUcs6+87AgT0XpgK8S+2lJx5DYohqxs612Oyz3rK1eimbLd/TMw8LDDl9ZjpnVVBBX+j/26RsbmxqVLJW3t8+0qcltintlHehZ+Vm+UzSZ5+gODMCilEEyDhlIJR3v8FVCAQlqKpQCSF4V6PUFSjre582ZHU/R7yWNhwGZRyrdavWR+SqhWgYFJBRYpCwpui5cqxv7aKKG4t0LGmwDA2WLhxk+wle2DiPBJJ2nGiM/i5QlxVu+ePE4di5MsTqUBpvLFy8ZTxkBVmCmeLKPVsQoDWJdbrc0IBmd8cWXhykFoaEhfV5Zt4Y876LkXUWDTZaL6k3pQy6ZSqDDN/iINlaHrXVQrDSIUrL+1Q3ZLD9Lxs8TxiUlTpk8MYRq1xE02IJNSjdyyEicUzyUPcm1Xi1jEnVQlDAmL5aMzqR4bHhJL77wh9mTJjxGnolRbdpLgw3Ygk1KBxLmvCoBW99aGqPoC3VQlDJk3isqK8noip0Udlr30qq5U5MndVhPQzdswBaFD9iAkeLBJ9uCthaHIYyiL6oRygyeW7IsFcOG4mM7tnb1qnmv/fHleHYoJ1Iy7aFBF3RCN2/LB0zAxiuFUPp0h8OocEPRFwWuoKCwdvXL61OQjKb4bKS5TXps/MOffrz3aVcsWdDBdM2HTuimbAILMAEbxYcvyqo9d6UgKtxYQjyCSogfzPi8MlIXsd9RQrxXz54hmze8/mxRcbGeZfSO7ExN0yttOHqfPXOGdvasJ+PC+vTROpIDD1UAwETLiUZ/ledBJY8cfq4seaivb6jTF+mLck+d0f/4qZmTlQDw/tGu1ANDhwxi21ttmLc3nX+2befSkgdZ8XdVd2RyHDKoBli7auWsjipVknEo7/hmMYz5PYu1VszgVeeR3waMoAqmR8/gLuzEngwhUWaAzDuS0cjPKoF1xDtm4/kLFn2Qk3Oymqeffe+nzubmHOLxuQ6jQf+oiIK6hib2LVlIh1BmgMw7ktEsxRHES7zxjDtLR6/u2p12cNHS5Z9WVVWRR1LQZS1M66zaXVxcbBc1yrbIb1hm4t6m0sPfrYhBetVVjiM2RmiLaI8XVMhYXVJ6KCtDCeI9Ky5le3BsS+9bcansNO5tLR9GCcITU6doketB+iOAZTOo8mGcn+FI6QdTPmzr9P97gbjDScvWUfnZYCivjgwPO4WiL0YLlOn38o4IqouP166cnGOcoIOPptVJi9+UTWgPyh95KH+EB+bPeJSOPzB/qKV0HO8/1D/F+x+ML5JiiCUb7QAAAABJRU5ErkJggg=="),
		;
		
		private final String encodedString;
		/**
		 * Decoded once and then reused. Because enum constants exist once per process, every
		 * caller shares the same Bitmap.
		 */
		private Bitmap cachedBitmap;

		
		Drawables(String encodedString) {
			this.encodedString = encodedString;
		}
		
		public Bitmap getBitmap() {
			if (cachedBitmap == null) {
				// Decodes with the default flags. decodeByteArray returns null if the bytes are
				// not an image.
				byte[] imageAsBytes = Base64.decode(encodedString, Base64.DEFAULT);
	            cachedBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
			}

            return cachedBitmap;
		}
	}

	/**
	 * At most one native request is active. While this is non-null, requestNativeAd refuses new
	 * requests. It is cleared by isNativeAdError on error or by nativeDisplayAdFinished.
	 */
	private ACNativeAdRequest nativeAdRequest;
	/**
	 * These may be written from the background download thread started by loadNativeImages.
	 */
	private MWByteArrayBuffer nativeIconImage;
	private MWByteArrayBuffer nativePrivacyImage;
			
	// Returns the picture bytes
	private MWByteArrayBuffer downloadFromURL(String url)
	{
		// Reads the whole response one byte at a time into a buffer that starts at 1024 bytes. Any
		// failure marks the current native request as errored and returns null.
		MWByteArrayBuffer returnValue = null;
		InputStream in = null;
		
		try {
			URL imageUrl = new URL(url);
			// The connection is wrapped by Firebase Performance instrumentation, and response
			// caching is turned off.
			URLConnection imageConn = (URLConnection) FirebasePerfUrlConnection.instrument(imageUrl.openConnection());
			imageConn.setUseCaches(false);
			in = imageConn.getInputStream();
			
			// a bufferedstream is used
			BufferedInputStream bs = new BufferedInputStream(in);
			
			returnValue = new MWByteArrayBuffer(1024);
			
			int b;
			// read() returns -1 only at end of stream. Each other value is one byte from 0 to 255,
			// stored as a byte.
			while ((b = bs.read()) != -1) {
				returnValue.append((byte)b);
			}
			// Errors while closing are ignored, so data already read is still returned.
			try {
				bs.close();
				in.close();
			}
			catch (Throwable t1) {
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
			// Any download failure returns null, which leaves the icon or privacy image unset, and
			// puts the request in error.
			nativeAdRequest.error = true;
			return null;
		}

		return returnValue;
	}
        
    private void loadPrivacyFromDrawable()
    {
        Bitmap bm = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.getBitmap();
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        nativePrivacyImage = new MWByteArrayBuffer(bos.toByteArray());
    }

	
	/**
	 * Takes one of two paths. If nativeAdMWX2 is present, its image bytes are used directly, with
	 * the embedded drawable as fallback for the privacy image. Otherwise both image URLs are
	 * downloaded on a new background thread.
	 */
	protected void loadNativeImages()
	{
		if (nativeAdRequest == null) {
			return;
		}
		
        if (nativeAdRequest.nativeAdMWX2 != null) {
            final byte[] iconBytes = nativeAdRequest.nativeAdMWX2.getIconImage();
            if (iconBytes != null) {
                nativeIconImage = new MWByteArrayBuffer(iconBytes);
            }
            
            final byte[] privacyBytes = nativeAdRequest.nativeAdMWX2.getPrivacyImage();
            if (privacyBytes != null) {
                nativePrivacyImage = new MWByteArrayBuffer(privacyBytes);
            }
            else {
            	loadPrivacyFromDrawable();
            }
        }
        else {
            // The URL attributes are read on the calling thread, before the download thread
            // starts.
            final String iconURL = getNativeAdAttribute("IconImageUrl");    	
        	final String privacyURL = getNativeAdAttribute("PrivacyInformationIconImageUrl");  
        
           	new Thread(new Runnable() {
    			@Override
    			public void run() {
    				// A null or empty privacy URL falls back to the embedded drawable, so no
    				// download is attempted for it.
    				if ((privacyURL != null) && (privacyURL.length() > 0) ) {
    					nativePrivacyImage = downloadFromURL(privacyURL);
    				}
    				else {
    					loadPrivacyFromDrawable();
    				}
    				
    				// isNativeAdReady stays false until this download assigns nativeIconImage. A
    				// failed download leaves it null and marks the request as errored.
    				if (iconURL != null) {
    		          nativeIconImage = downloadFromURL(iconURL);
    				}
    			}
    		}).start();
        }
	}
	
	public void requestNativeAd()
	{
		requestNativeAd(null);
	}
	
	/**
	 * Only one request may run at a time; a second call logs an error and returns.
	 */
	public void requestNativeAd(String placement)
	{
		try {
			if (nativeAdRequest != null) {
				Log.e("UnityAdControl", "requestNativeAd already in progress");
				return;
			}
			
			// clear the icon and privacy images
			nativeIconImage = null;
			// The old images are cleared so isNativeAdReady cannot report images from an earlier
			// ad.
			nativePrivacyImage = null;
			
			// create a new ACNativeAdRequest
			nativeAdRequest = new ACNativeAdRequest(0, 0, 0, 0, 0, 0, 0);
			
			// If getNative returns false, the request is marked as errored so the next
			// isNativeAdError call frees the slot. If adControl is null, the request is neither
			// ready nor errored.
			if ((adControl != null) && (! adControl.getNative(activity, nativeAdRequest, placement))) {
				Log.e("UnityAdControl", "requestNativeAd getNative false");
				nativeAdRequest.error = true;
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Ready requires both the downloaded or supplied icon and the request's own ready flag.
	 */
	public boolean isNativeAdReady()
	{
		if (nativeAdRequest == null) {
			return false;
		}
		
		if (nativeIconImage == null) {
			return false;
		}
		
		return nativeAdRequest.ready;
	}
	
	/**
	 * Also returns true when no request exists. On error it clears the request as a side effect,
	 * which allows a new requestNativeAd.
	 */
	public boolean isNativeAdError()
	{
		if (nativeAdRequest == null) {
			return true;
		}
		
		if (nativeAdRequest.error) {
			nativeAdRequest = null;
			return true;
		}
		
		return false;
	}
	
	// Returns the icon image bytes
	public byte[] getNativeAdIconImage()
	{
		if (nativeIconImage == null) {
			return null;
		}
		// Returns the buffer contents as a byte array, or null while no icon is loaded.
		return nativeIconImage.toByteArray();
	}
	
	// Returns the privacy information image bytes
	public byte[] getNativeAdPrivacyImage()
	{
		if (nativePrivacyImage == null) {
			return null;
		}
		return nativePrivacyImage.toByteArray();
	}
	
	/**
	 * Returns "" when there is no active request.
	 */
	public String getNativeAdAttribute(String attr)
	{
		if (nativeAdRequest == null) {
			return "";
		}
		
		return nativeAdRequest.getNativeAdAttribute(attr);
	}
	

	public void readyToDisplayNativeAd()
	{
		if (nativeAdRequest == null) {
			return;
		}
		
		nativeAdRequest.readyToDisplayNativeAd();
	}
	
	// called when the user clicks on the native ad icon image
	public void clickOnNativeAd()
	{
		if (nativeAdRequest == null) {
			if (logging) {
				Log.i("UnityAdControl", "clickOnNativeAd exit");
			}
			return;
		}
		try {
			nativeAdRequest.clickOnUIThread();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	// Finishes the native ad display and clears the current request
	public void nativeDisplayAdFinished()
	{
		if (nativeAdRequest == null) {
			return;
		}
		// Ends the display and frees the single request slot for the next requestNativeAd.
		nativeAdRequest.displayFinished();
		nativeAdRequest = null;
	}
	
	public String unityAdNetName()
	{
		// Returns "Unknown" when there is no active request.
		if (nativeAdRequest == null) {
			return "Unknown";
		}
		
		return nativeAdRequest.unityAdNetName();
	}
	
	private void clickPrivacyOnUIThread() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					 // If nativeAdMWX2 is present, it handles the privacy click itself. Otherwise
					 // the privacy click-through URL is opened with an ACTION_VIEW intent. If the
					 // request was cleared before this runs, the exception is caught and printed.
					 if (nativeAdRequest.nativeAdMWX2 != null) {
			            	nativeAdRequest.nativeAdMWX2.privacyClick();
			            	return;
			            }
					
					 	String nativeAdPrivacyUrl = getNativeAdAttribute("PrivacyInformationIconClickThroughUrl");
						if (nativeAdPrivacyUrl != null) {
						    Uri uriUrl = Uri.parse(nativeAdPrivacyUrl);
						    Intent launchBrowserIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
							// This flag clears the browser activity from the task when it is
							// reset.
							launchBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						    activity.startActivity(launchBrowserIntent);
						}				
				}
				catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	// called when the user clicks on the native ad privacy information icon
	public void clickOnNativePrivacy()
	{
		if (nativeAdRequest == null) {
			if (logging) {
				Log.i("UnityAdControl", "clickOnNativePrivacy exit");
			}
			return;
		}
		try {
			clickPrivacyOnUIThread();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns defValue when the controller or its adparams are missing, or when the lookup throws.
	 * The Int and Bool variants below work the same way.
	 */
	public String getAdparamString(final String key, final String defValue) 
	{
		if (adControl == null) {
			return defValue;
		}
		AdParams2 adParams = adControl.getAdParams();
		if (adParams == null) {
			return defValue;
		}
		try {
			return adParams.getString(key, defValue);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		return defValue;
	}
	
	public int getAdparamInt(final String key, final int defValue) 
	{
		if (adControl == null) {
			return defValue;
		}
		AdParams2 adParams = adControl.getAdParams();
		if (adParams == null) {
			return defValue;
		}
		
		try {
			return adParams.getInt(key, defValue);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		return defValue;
	}
	
	public boolean getAdparamBool(final String key, final boolean defValue) 
	{
		if (adControl == null) {
			return defValue;
		}
		AdParams2 adParams = adControl.getAdParams();
		if (adParams == null) {
			return defValue;
		}
		
		try {
			return adParams.getBool(key, defValue);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		return defValue;
	}
	
	/**
	 * Returns the array as JSON in the form {"arraydata":[...]}, or defValue when the key has no
	 * array or the lookup fails.
	 */
	public String getAdparamArray(final String key, final String defValue)
	{
		if (adControl == null) {
			return defValue;
		}
		AdParams2 adParams = adControl.getAdParams();
		if (adParams == null) {
			return defValue;
		}
		
		try {
			ArrayList<String> list = adParams.getArray(key);
			if (list == null) {
				return defValue;
			}
			JSONObject json = convertArrayToJSON(list);
			
			return json.toString();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		return defValue;
	}

	
	/**
	 * Wraps the list under one key. For example ["a","b"] gives {"arraydata":["a","b"]}. A
	 * JSONException leaves the object without that key.
	 */
	private JSONObject convertArrayToJSON(ArrayList arrayList)
	{
		JSONObject json = new JSONObject();
		
		try {
			JSONArray jsonarray = new JSONArray();
			for (Object obj : arrayList) {
				jsonarray.put(obj);
			}
		
		    json.put("arraydata", jsonarray);
		}
		catch (final JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}

	//===========================================================================================
	// A D   C O N T R O L   E V E N T S 
	//===========================================================================================
	public void adWasDisplayed()
	{
	}
	
	public void setSound(boolean option) 
	{
		sounds = option;
	}
	

	public void setNoStartStop() 
	{
		// not implemented for unity
	}

	public void setCrashString(String key, String value) 
	{
		// Without a listener, crash data is dropped.
		if (unityListener != null) {
			// The key is the type and the value the message. Nothing is forwarded without a key; a
			// missing value is sent as a single space.
			if (key == null) {
				return;
			}
			
			if (value != null) {
				unityListener.adCrashData(key, value);
			}
			else {
				unityListener.adCrashData(key, " ");
			}
		}
	}
	
	private void dismissOnUIThread()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				unityListener.adDismissed();
			}
		});
	}

	/**
	 * Always reaches the listener on the main thread: directly when already there, otherwise by
	 * posting a runnable.
	 */
	@Override
	public void adDismissed() 
	{
		if (logging) {
			Log.i("UnityAdControl", "adDismissed");						
		}
		
		if (unityListener != null) {
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				unityListener.adDismissed();
			}
			else {
				dismissOnUIThread();
			}
		}
	}

	/**
	 * Forwarded on the calling thread, with no move to the main thread.
	 */
	public void offerwallCredits(int count, int total) 
	{
		if (logging) {
			Log.i("UnityAdControl", "offerwallCredits");	
		}

		if (unityListener != null) {
			unityListener.offerwallCredits(count, total);
		}
	}

	@Override
	public void onMWIDReceived(String mwid) 
	{
		if (unityListener != null) {
			unityListener.onMWIDReceived(mwid);
		}
	}

	/**
	 * This object supplies no internal ads, so this getter and the ones below return 0, null, or
	 * do nothing.
	 */
	@Override
	public int getInternalAdButton() 
	{
		return 0;
	}

	@Override
	public ArrayList<String> getInternalAdInfo(int index) 
	{
		return null;
	}

	@Override
	public int getInternalAdLayout() 
	{
		return 0;
	}

	@Override
	public int getInternalAdLayoutId() 
	{
		return 0;
	}

	@Override
	public int getMaxInternalAds() 
	{
		return 0;
	}

	@Override
	public void internalAdSkipAction(View view) 
	{
	}
	
	private void rewardOnUIThread()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				unityListener.adRewarded(rewardedErrorCode);
			}
		});
	}

	/**
	 * Stores the code first so the posted runnable can read it, then delivers it on the main
	 * thread the same way adDismissed does.
	 */
	@Override
	public void adRewarded(int errorCode) 
	{
		if (logging) {
			Log.i("UnityAdControl", "adRewarded(" + errorCode + ")");	
		}
		
		rewardedErrorCode = errorCode;
		
		if (unityListener != null) {
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				unityListener.adRewarded(rewardedErrorCode);
			}
			else {
				rewardOnUIThread();
			}
		}
	}

	@Override
	public void firstInterstitialLoaded() 
	{
		if (unityListener != null) {
			unityListener.firstInterstitialLoaded();	
		}
	}

	/**
	 * A null placement is sent to the listener as "".
	 */
	@Override
	public void adClick(String netName, String type, String placement )
	{
		if (unityListener != null) {
			if ( placement == null ) {
				placement = "";
			}
			unityListener.adClick(netName, type, placement);
		}
	}
	
	@Override	
	public void logAdEvent(String name, HashMap params) 
	{
		if (unityListener != null) {
			String outParams = convertEventToJSON(params);
			unityListener.logEvent(name, outParams);
		}
	}
	
	/**
	 * Turns each map entry into a key/value object. For example {"level":3} becomes
	 * {"eventdata":[{"key":"level","value":3}]}. Entry order follows the map's iteration order.
	 */
	private String convertEventToJSON(Map<String, Object> attrs)
	{
		JSONObject json = new JSONObject();
		try {
			JSONArray jsonarray = new JSONArray();
			for (Map.Entry<String, Object> entry : attrs.entrySet()) {
				JSONObject entjson = new JSONObject();
			    entjson.put("key", entry.getKey());
			    entjson.put("value", entry.getValue());
			    jsonarray.put(entjson);
			}
	
		    json.put("eventdata", jsonarray);
		}
		catch (final JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	/**
	 * Uses the same 0 to 6 mapping as setBannerGravity, plus -1 for NO_GRAVITY, which lets
	 * showAtLocation use the raw offsets. Other values fall back to top-left.
	 */
	private int getGravityFromPosition( int position )
	{
		int gravity = Gravity.LEFT | Gravity.TOP;
		
		switch (position) {
			case -1: // exact position
				gravity = Gravity.NO_GRAVITY;
				break;
			case 0: // top left
				gravity = Gravity.TOP | Gravity.LEFT; 
				break;
			case 1: // top center
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; 
				break;
			case 2: // top right
				gravity = Gravity.TOP | Gravity.RIGHT; 
				break;
			case 3: // center
				gravity = Gravity.CENTER; 
				break;
			case 4: // bottom left
				gravity = Gravity.BOTTOM | Gravity.LEFT; 
				break;
			case 5: // bottom center
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; 
				break;
			case 6: // bottom right
				gravity = Gravity.BOTTOM | Gravity.RIGHT; 
				break;
			default:
				gravity = Gravity.TOP | Gravity.LEFT; 
				break;
		}
		
		return gravity;		
	}

	@Override
	public void logAdData(Map<String, Object> params) 
	{
		if (unityListener != null) {
			String outParams = convertEventToJSON(params);
			unityListener.logAdData(outParams);
		}
	}
	
	@Override
	public void requestSuccessfull(String netName)
	{
		unityListener.requestSuccess();
	}
	
	@Override
	public void requestFailed(String netName, String error)
	{
		unityListener.requestError();
	}

	/**
	 * Before the controller exists, the choice is only flagged and then applied by the constructor
	 * runnable.
	 */
	public void optOutCCPA()
	{
		if (adControl == null) {
			callOptOut = true;
			return;
		}
		adControl.optOutCCPA();
	}
	
	public void optInCCPA()
	{
		if (adControl == null) {
			callOptIn = true;
			return;
		}
		adControl.optInCCPA();
	}

	
	/**
	 * Is ignored before the controller exists; the value is not stored for later.
	 */
	public void setBannerRefreshTime(int seconds)
	{
		if (adControl == null) {
			return;
		}
		
		adControl.setBannerRefreshTime(seconds);
	}

	/**
	 * Before the controller exists, each tier name, including null, is appended to the queue that
	 * the constructor runnable replays in order.
	 */
	public void activateRewardedAd(String tierName)
	{
		if (logging) {
			if (tierName == null) {
				Log.i("UnityAdControl", "activateRewardedAd: null");
			}
			else {
				Log.i("UnityAdControl", "activateRewardedAd: "+ tierName);
			}
		}
		if (adControl == null) {
			if (tiersToActivate == null) {
				tiersToActivate = new ArrayList<String>();
			}
			needActivateRewardTier = true;
			tiersToActivate.add(tierName);
			return;
		}
		adControl.activateRewardedAd(tierName);
	}
	
	
	public boolean displayRewardedAdWithTierName(String tierName)
	{
		return displayRewardedAdWithTierName(tierName, null);
	}
	
	public boolean displayRewardedAdWithTierName(String tierName, String placement)
	{
		if (logging) {
			if (tierName == null) {
				Log.i("UnityAdControl", "displayRewardedAdWithTierName: null");
			}
			else {
				Log.i("UnityAdControl", "displayRewardedAdWithTierName: "+ tierName);
			}
		}
		return adControl.displayRewardedAdWithTierName(tierName, placement);
	}
	
	public int getTotalAdsDisplayed()
	{
		return adControl.getTotalAdsDisplayed();
	}
	
	public int getTotalAdsDisplayed(MWAdNetController.AdTypes type)
	{
		return adControl.getTotalAdsDisplayed(type);
	}
	
	public double getTotalAdsRevenue()
	{
		return adControl.getTotalAdsRevenue();
	}
	
	public double getTotalAdsRevenue(MWAdNetController.AdTypes type)
	{
		return adControl.getTotalAdsRevenue(type);
	}
	
	/**
	 * Copies the controller's list. Returns "" when it is empty, otherwise JSON in the form
	 * {"arraydata":[...]}.
	 */
	public String getRewardedTierNames()
	{
		String returnValue = "";
		List<String> list = adControl.getRewardedTierNames();
		ArrayList<String> arrayList = new ArrayList<String>(list);
		
		if (arrayList.size() == 0) {
			return returnValue;
		}
		JSONObject json = convertArrayToJSON(arrayList);
		returnValue = json.toString();
		
		return returnValue;
	}
	
	public boolean displayInternalRewardedAd()
	{
		return adControl.displayInternalRewardedAd();
	}
	
	/**
	 * Returns a constant compiled into this class, independent of the unityVersion passed to the
	 * constructor.
	 */
	public String getVersion()
	{
		return "3.2.8";
	}


}
