/*
 * Tests drive MraidView and its banner and interstitial controllers under Robolectric. Bridge URLs
 * are fed through the WebView's client, and controller callbacks are called directly. The tests
 * then check private fields, window flags, started intents, and the listener callbacks that
 * dynamic proxies record in order. The helpers build a recording listener, run
 * MraidInterstitialActivity around a controller, and read the URL handed to the in-app browser.
 * The close-button delay in MWXSettings is global, so the test that changes it resets it in a
 * finally block.
 */
package com.cyreno.mwx2.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MraidViewTest
{
	@Test
	public void bridgeCommandsAreParsedIntoTheViewAndItsListener()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MraidView view = new MraidView(activity, new Rect(0, 0, 320, 50), MraidPlacementType.INLINE, null);
		List<String> calls = new ArrayList<>();
		// The proxy logs each callback name, and for onBridge it also logs the second and third
		// arguments, so a command the view does not handle itself shows up with its name and
		// parameters.
		view.setListener((MraidViewListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MraidViewListener.class},
				(proxy, method, args) -> calls.add(method.getName() + (method.getName().equals("onBridge") ? " " + args[1] + " " + args[2] : ""))));
		// A page is loaded with a base URL before any navigation is simulated, so the client sees
		// bridge URLs on a WebView that already holds content.
		view.webView.loadDataWithBaseUrl("http://localhost", "<html></html>", "text/html", "utf-8", null);

		// Each URL is offered to the WebViewClient as a navigation, in this order, which is how a
		// page's bridge commands reach the view.
		for (String url : new String[] {
				"mwx://precachecomplete",
				"mraid://load",
				"mraid://resizeProperties?offsetX=1&offsetY=2&width=30&height=40&customClosePosition=bottom-left&allowOffscreen=false&useCustomClose=true",
				"mraid://expandProperties?width=300&height=250&useCustomClose=true",
				"mraid://orientationProperties?allowOrientationChange=false&forceOrientation=landscape",
				"mraid://MNReward?type=gems&amount=3"})
			shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView, url);

		assertFalse((Boolean) ReflectionHelpers.getField(view, "allowOffscreen"));
		assertEquals(MraidButtonPosition.BOTTOM_LEFT, ReflectionHelpers.getField(view, "customClosePosition"));
		// Built from the resize properties: offsetX 1 and offsetY 2 give the left and top, then
		// 1+30=31 and 2+40=42 give the right and bottom.
		assertEquals(new Rect(1, 2, 31, 42), ReflectionHelpers.getField(view, "resizePosition"));
		// The expand width 300 and height 250 are kept as a size at the origin, with no offset.
		assertEquals(new Rect(0, 0, 300, 250), ReflectionHelpers.getField(view, "expandSize"));
		assertTrue((Boolean) ReflectionHelpers.getField(view, "useCustomClose"));
		assertFalse(view.allowOrientationChange);
		assertEquals(MraidOrientation.LANDSCAPE, view.forceOrientation);
		// Setting resize and expand properties alone does not move the view out of DEFAULT.
		assertEquals(MraidState.DEFAULT, ReflectionHelpers.getField(view, "state"));
		// Only load, orientationProperties and the unknown MNReward command reach the listener;
		// precachecomplete and the property commands are absorbed by the view.
		assertEquals(List.of("onLoaded", "onReorient", "onBridge MNReward {amount=3, type=gems}"), calls);
	}

	/** A listener of the given type that records the name of each callback. */
	@SuppressWarnings("unchecked")
	private static <T> T recorder(Class<T> type, List<String> calls)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> calls.add(method.getName()));
	}

	/** The interstitial's own activity, running the given controller. */
	private static ActivityController<MraidInterstitialActivity> screen(Activity activity, MraidInterstitialViewController controller)
	{
		// MraidData.set stores the controller, and its return value is the "interstitial" extra
		// the activity is launched with.
		Intent intent = new Intent(activity, MraidInterstitialActivity.class).putExtra("interstitial", MraidData.getInstance().set(controller));
		// setup runs create, start and resume, so the interstitial is on screen before the test
		// calls into the controller.
		return Robolectric.buildActivity(MraidInterstitialActivity.class, intent).setup();
	}

	/** The URL handed to the in-app browser that was opened; the browser is run and closed. */
	private static String browsed(Activity activity)
	{
		Intent opened = shadowOf(activity).getNextStartedActivity();
		// The next started activity must be the in-app browser and not some other handler for the
		// URL.
		assertEquals(MWXBrowser.class.getName(), opened.getComponent().getClassName());
		// The browser is run through setup and destroy so it does not outlive the check.
		Robolectric.buildActivity(MWXBrowser.class, opened).setup().destroy();
		return opened.getStringExtra("MNECTAR_DESTINATION_URL_KEY");
	}

	@Test
	public void bannerControllerOnAViewGroupExpandsAndClosesInItsActivity()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout group = new FrameLayout(activity);
		List<String> calls = new ArrayList<>();
		// The FrameLayout is the ad's parent, so expand and close must find the window through the
		// group's context.
		MraidBannerViewController controller = new MraidBannerViewController(new Banner(activity, "banner-1", 0, new HashMap<>()), group,
				recorder(MraidBannerListener.class, calls));
		// The view is set directly, so no HTML load is needed before the expand and close
		// callbacks.
		controller.mraidView = new MraidView(activity, new Rect(0, 0, 320, 50), MraidPlacementType.INLINE, null);

		controller.onExpand(controller.mraidView, null);
		// Expanding sets FLAG_FULLSCREEN on the hosting activity's window.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		controller.onClose(controller.mraidView);
		assertEquals(List.of("onExpanded", "onCollapsed"), calls);
		// Closing clears the fullscreen flag again, and the listener has seen exactly one expand
		// and one collapse.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void clickUrlsReachTheBrowserAsGiven()
	{
		// The query holds an encoded URL with its own '?' and '&', so any decoding or re-encoding
		// on the way to the browser would change the string.
		String url = "https://www.publisher.example/landing?next=" + Uri.encode("https://www.publisher.example/?a=1&b=2");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MraidBannerViewController banner = new MraidBannerViewController(new Banner(activity, "banner-1", 0, new HashMap<>()), activity,
				recorder(MraidBannerListener.class, new ArrayList<>()));
		banner.allowClicks = true;
		banner.onOpen(null, Uri.parse(url));
		assertEquals(url, browsed(activity));

		MraidInterstitialViewController interstitial = new MraidInterstitialViewController(activity,
				recorder(MraidInterstitialListener.class, new ArrayList<>()), null);
		// The interstitial opens the browser from its own activity, so the started intent is read
		// from screen.get() rather than the first activity.
		ActivityController<MraidInterstitialActivity> screen = screen(activity, interstitial);
		interstitial.onOpen(interstitial.mraidView, Uri.parse(url));
		assertEquals(url, browsed(screen.get()));
	}

	@Test
	public void interstitialClosedByTheAdIsDismissedOnce()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> calls = new ArrayList<>();
		// A one-element array lets the listener lambda reach the controller that is assigned after
		// the listener is built.
		MraidInterstitialViewController[] controller = new MraidInterstitialViewController[1];
		// as the ads do, the listener destroys its controller when dismissed
		MraidInterstitialListener listener = (MraidInterstitialListener) Proxy.newProxyInstance(MraidInterstitialListener.class.getClassLoader(),
				new Class<?>[] {MraidInterstitialListener.class}, (proxy, method, args) -> {
					calls.add(method.getName());
					if (method.getName().equals("onDismiss"))
						controller[0].destroy();
					return null;
				});
		controller[0] = new MraidInterstitialViewController(activity, listener, null);
		ActivityController<MraidInterstitialActivity> screen = screen(activity, controller[0]);
		controller[0].onClose(controller[0].mraidView);
		// onClose from the ad finishes the interstitial activity.
		assertTrue(screen.get().isFinishing());
		// Running the rest of the lifecycle must not repeat the dismiss callbacks, even though the
		// listener already destroyed the controller inside onDismiss.
		screen.pause().stop().destroy();
		assertEquals(List.of("onShown", "onDismiss", "onDismissed"), calls);
	}

	@Test
	public void destroyedControllerReportsNoLateFailure()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> calls = new ArrayList<>();
		MraidInterstitialViewController controller = new MraidInterstitialViewController(activity, recorder(MraidInterstitialListener.class, calls), null);
		// Loading starts work that can report back later; destroying the controller at once must
		// silence all of it.
		controller.loadHtml("<html></html>", "http://localhost", null, 1000, false);
		controller.destroy();
		// idleFor runs every main-looper task due within two seconds, so any delayed callback
		// posted by the load has had its chance to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of(), calls);
	}

	@Test
	public void delayedCloseButtonStaysShownAfterLaterUpdates()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A delay of 2 keeps the close button hidden for two seconds after the view becomes
		// visible.
		MWXSettings.setMWXDelay(2);
		try
		{
			MraidView view = new MraidView(activity, new Rect(0, 0, 320, 480), MraidPlacementType.INTERSTITIAL, null);
			activity.setContentView(view);
			view.setIsVisible(true);
			// The button is hidden at first and shown only when the delay has elapsed on the main
			// looper.
			assertEquals(View.GONE, view.closeButton.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(View.VISIBLE, view.closeButton.getVisibility());
			// A new frame with the width and height swapped re-lays out the view, and the close
			// button must stay visible through it.
			view.setFrame(new Rect(0, 0, 480, 320));
			assertEquals(View.VISIBLE, view.closeButton.getVisibility());
		}
		finally
		{
			// The delay is a global setting, so it is reset even when an assertion fails.
			MWXSettings.setMWXDelay(0);
		}
	}
}
