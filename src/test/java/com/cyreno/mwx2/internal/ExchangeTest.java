package com.cyreno.mwx2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.Renderer;
import server.ServerStandIn;
import standin.StandInAdActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Renderer.class)
public class ExchangeTest
{
	/** An ad server in this JVM that answers what a test sets and records every request. */
	private HttpServer server;
	private String base;
	/**
	 * Each entry is "METHOD URI BODY". Synchronized because the server's handler threads add to it
	 * while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Sent only on ad-path responses. setUp puts in the impression and click trackers, and tests
	 * add or remove others.
	 */
	private final Map<String, String> headers = new HashMap<>();
	/**
	 * Used only for the ad path; every other path is answered with 200.
	 */
	private int status = 200;
	private String body = "";
	/** The connection drops after the body's first part. */
	private boolean dropped;
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Only the ad path gets the configured status, headers and body; tracker and asset
			// paths get an empty 200.
			boolean ad = exchange.getRequestURI().getPath().endsWith("/m/ad");
			byte[] bytes = (ad ? body : "").getBytes(StandardCharsets.UTF_8);
			if (ad)
				headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
			int code = ad ? status : 200;
			// A length of -1 means no body, which a 204 requires and which is also used for empty
			// answers. 0 means chunked, so a dropped answer sends its first chunk and then breaks,
			// instead of arriving as a complete response.
			exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : dropped ? 0 : bytes.length);
			exchange.getResponseBody().write(bytes);
			if (dropped)
			{
				exchange.getResponseBody().flush();
				// Throwing from the handler abandons the exchange without closing it properly,
				// which the client sees as a broken transfer.
				throw new java.io.IOException("dropped");
			}
			exchange.close();
		});
		server.start();
		// Port 0 at create lets the OS choose a free port, which is read back here.
		base = "http://localhost:" + server.getAddress().getPort();
		headers.put("X-Imptracker", base + "/imp");
		// The default trackers point at this server, so tests can wait for hits on /imp and
		// /click.
		headers.put("X-Clickthrough", base + "/click?ad_domain=adhost.example");
		body = "<html><body>ad</body></html>";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// pages is static, so pages from an earlier test would otherwise be counted and navigated.
		Renderer.pages.clear();
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server at once so the next test starts its own.
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private <T> T listener(Class<T> type)
	{
		// Records every method the proxy receives, with no special case for Object methods. A
		// method whose name ends in RewardUser gets its second argument's type and amount
		// appended, for example "onRewardableRewardUser coins 10".
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			calls.add(method.getName() + (method.getName().endsWith("RewardUser") ? " " + ((MWXReward) args[1]).getType()
					+ " " + ((MWXReward) args[1]).getAmount() : ""));
			return null;
		});
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls every 10 ms for at most 10 s, advancing the main looper by 10 ms each round, and
		// fails at the deadline.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private boolean requested(String path)
	{
		// Streaming over a synchronized list needs its lock held, because the wrapper only
		// synchronizes single calls.
		synchronized (requests)
		{
			// Matches by prefix, so a path also matches requests to it that carry a query, such as
			// the click tracker's ad_domain query.
			return requests.stream().anyMatch(request -> request.startsWith("GET " + path));
		}
	}

	/** The page's script navigates, as the creative would in a web engine. */
	private static void navigate(String url)
	{
		// Always acts on the newest page, so a test with several ads must navigate right after
		// each one renders.
		WebView page = Renderer.pages.get(Renderer.pages.size() - 1);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		// Idles the main looper so any work the client posts runs before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerLoadsShowsTracksAndOpensTheBrowserOnClick() throws Exception
	{
		MWXBanner banner = MWXBanner.getBanner(activity, "banner-1", 0, new HashMap<>());
		banner.setLayoutParams(new FrameLayout.LayoutParams(320, 50));
		activity.addContentView(banner, banner.getLayoutParams());
		banner.setHostname(base + "/ads/adserver/m/ad");
		banner.setListener(listener(MWXBannerListener.class));
		banner.loadAd();
		waitFor(() -> !Renderer.pages.isEmpty());
		// The markup must be loaded with the server's origin as its base URL.
		assertEquals(base, shadowOf(Renderer.pages.get(0)).getLastLoadDataWithBaseURL().baseUrl);

		navigate("mraid://load");
		assertEquals(List.of("onBannerLoaded"), calls);
		assertEquals(1, banner.getChildCount());
		waitFor(() -> requested("/imp"));

		// Before allowClicks, an open request is ignored and records no callback.
		navigate("mraid://open?url=" + Uri.encode("https://www.publisher.example/landing"));
		assertEquals(List.of("onBannerLoaded"), calls);
		banner.allowClicks();
		navigate("mraid://open?url=" + Uri.encode("https://www.publisher.example/landing"));
		assertEquals(List.of("onBannerLoaded", "onBannerClicked"), calls);
		waitFor(() -> requested("/click"));
		// The click opens the in-app browser by starting an activity from the test activity.
		browse(shadowOf(activity).getNextStartedActivity());
	}

	/** Runs the in-app browser that was opened, uses its back, forward and refresh buttons, closes it. */
	private static void browse(Intent opened)
	{
		assertEquals(MWXBrowser.class.getName(), opened.getComponent().getClassName());
		// The browser is built by hand from the recorded intent, because Robolectric records
		// started activities but does not launch them.
		ActivityController<MWXBrowser> browser = Robolectric.buildActivity(MWXBrowser.class, opened).setup();
		// View id 1 is the toolbar, and the page is the second child of the toolbar's parent.
		android.view.ViewGroup bar = (android.view.ViewGroup) browser.get().findViewById(1);
		WebView page = (WebView) ((android.view.ViewGroup) bar.getParent()).getChildAt(1);
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
		// Two history entries give the back and forward buttons something to act on.
		shadowOf(page).pushEntryToHistory("https://www.publisher.example/");
		shadowOf(page).pushEntryToHistory("https://www.publisher.example/next");
		// Together, the first three toolbar buttons must produce exactly one back, one forward and
		// one reload; the fourth closes the browser.
		for (int button = 0; button < 3; button++)
			bar.getChildAt(button).performClick();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertEquals(1, shadowOf(page).getGoForwardInvocations());
		assertEquals(1, shadowOf(page).getReloadInvocations());
		bar.getChildAt(3).performClick();
		assertTrue(browser.get().isFinishing());
		browser.pause().stop().destroy();
	}

	@Test
	public void bannerPayloadRendersThroughItsOwnControllerAndABidderBannerLoadsWithMeasurementOn() throws Exception
	{
		MWXBanner banner = MWXBanner.getBanner(activity, "banner-1", 0, new HashMap<>());
		banner.setLayoutParams(new FrameLayout.LayoutParams(320, 50));
		banner.setListener(listener(MWXBannerListener.class));
		// The payload carries the ad's headers inside its JSON, so no request is made. The page
		// exists as soon as the call returns, which is why the size is checked without waiting.
		banner.loadAdPayload("{\"ads\":[{\"headers\":[{\"X-Imptracker\":\"" + base + "/imp\"}],\"payload\":\"<html>ad</html>\"}]}");
		assertEquals(1, Renderer.pages.size());
		navigate("mraid://load");
		assertEquals(List.of("onBannerLoaded"), calls);

		calls.clear();
		// A custom event class name in the answer sends the ad to a bidder network. Loading must
		// still end in onBannerLoaded with measurement switched on.
		headers.put("X-Custom-Event-Class-Name", "google");
		headers.put("X-Custom-Event-Class-Data", "{\"placement_id\":\"google-placement\"}");
		headers.put("X-MWX-Enable-Om-Viewability", "1");
		body = "{\"bid\":\"google\"}";
		banner.activity = activity;
		banner.setHostname(base + "/ads/adserver/m/ad");
		banner.loadAd();
		waitFor(() -> !calls.isEmpty());
		assertEquals(List.of("onBannerLoaded"), calls);
	}

	private static boolean refreshThreadRuns()
	{
		// The refresh worker is found by its thread name among all live threads.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("Ad Refresh Interval Thread"));
	}

	@Test
	public void bannerRefreshThreadStartsWithALaterIntervalAndEndsWithTheBanner() throws Exception
	{
		MWXBanner banner = MWXBanner.getBanner(activity, "banner-1", 0, new HashMap<>());
		banner.setHostname(base + "/ads/adserver/m/ad");
		// A nonzero interval makes loadAd start the refresh thread. clearBanner must end it, which
		// the second wait checks.
		banner.setAutoRefreshInterval(30);
		banner.loadAd();
		waitFor(() -> !requests.isEmpty());
		assertTrue(refreshThreadRuns());
		banner.clearBanner();
		waitFor(() -> !refreshThreadRuns());
	}

	@Test
	public void interstitialShowsAndItsCloseFiresTheExchangeTracker() throws Exception
	{
		// The close tracker header; the test ends by waiting for a hit on it.
		headers.put("X-MWX-Tracker", base + "/closed");
		MWXInterstitial interstitial = MWXInterstitial.getInterstitial(activity, "interstitial-1", new HashMap<>());
		interstitial.setHostname(base + "/ads/adserver/m/ad");
		interstitial.setListener(listener(MWXInterstitialListener.class));
		interstitial.loadAd();
		waitFor(() -> !Renderer.pages.isEmpty());
		// Not ready yet, even though the page exists, until the creative signals load.
		assertFalse(interstitial.isAdReady());
		navigate("mraid://load");
		assertTrue(interstitial.isAdReady());

		interstitial.showAd();
		// The interstitial's activity intent is recorded on the application's shadow rather than
		// the test activity's, so the activity is started from the application context.
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MraidInterstitialActivity.class.getName(), shown.getComponent().getClassName());
		ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class, shown).setup();
		waitFor(() -> requested("/imp"));
		navigate("mraid://close");
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		// The full order of callbacks, with onInterstitialShow coming before onInterstitialShown.
		assertEquals(List.of("onInterstitialLoaded", "onInterstitialShow", "onInterstitialShown", "onInterstitialDismissed"), calls);
		waitFor(() -> requested("/closed"));
	}

	@Test
	public void rewardableGrantsTheServersRewardElseTheDefault() throws Exception
	{
		// a video creative earns the server's currencies when it completes; a plain one the default
		headers.put("x-rewarded-currencies", "{\"rewards\":[{\"name\":\"coins\",\"amount\":\"10\"}]}");
		headers.put("X-Vastvideoplayer", "1");
		headers.put("X-Precacherequired", "1");
		// The first pass is a video creative. The second is plain HTML, with the video headers
		// removed but the currency header kept.
		for (boolean video : new boolean[] {true, false})
		{
			if (!video)
			{
				headers.remove("X-Vastvideoplayer");
				headers.remove("X-Precacherequired");
			}
			Renderer.pages.clear();
			MWXRewardable rewardable = MWXRewardable.getRewardable(activity, "rewarded-1", new HashMap<>());
			rewardable.setHostname(base + "/ads/adserver/m/ad");
			rewardable.setListener(listener(MWXRewardableListener.class));
			rewardable.loadAd();
			waitFor(() -> !Renderer.pages.isEmpty());
			navigate(video ? "mwx://precachecomplete" : "mraid://load");
			rewardable.showAd();
			ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			if (video)
				navigate("mwx://omcomplete");
			navigate("mraid://close");
			screen.pause().stop().destroy();
		}
		assertTrue(calls.contains("onRewardableRewardUser coins 10"));
		// The plain pass must end with the default reward of type Dollar and amount 1.
		assertEquals("onRewardableRewardUser Dollar 1", calls.get(calls.size() - 1));
	}

	@Test
	public void rewardableClosedBeforeItsVideoEarnsTheRewardGrantsNothing() throws Exception
	{
		headers.put("x-rewarded-currencies", "{\"rewards\":[{\"name\":\"coins\",\"amount\":\"10\"}]}");
		headers.put("X-Vastvideoplayer", "1");
		headers.put("X-Precacherequired", "1");
		MWXRewardable rewardable = MWXRewardable.getRewardable(activity, "rewarded-1", new HashMap<>());
		rewardable.setHostname(base + "/ads/adserver/m/ad");
		rewardable.setListener(listener(MWXRewardableListener.class));
		rewardable.loadAd();
		waitFor(() -> !Renderer.pages.isEmpty());
		navigate("mwx://precachecomplete");
		rewardable.showAd();
		ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		navigate("mraid://close");
		screen.pause().stop().destroy();
		assertEquals(List.of("onRewardableLoaded", "onRewardableShow", "onRewardableShown", "onRewardableDismissed"), calls);
	}

	/** A bidder ad is shown and closed; the next answer, an HTML ad, is rendered and shown, not the old bidder. */
	@Test
	public void anHtmlAnswerAfterABidderAdIsNotGivenToTheOldBidder() throws Exception
	{
		headers.put("X-Custom-Event-Class-Name", "google");
		headers.put("X-Custom-Event-Class-Data", "{\"placement_id\":\"google-placement\"}");
		body = "{\"bid\":\"google\"}";
		MWXInterstitial interstitial = MWXInterstitial.getInterstitial(activity, "interstitial-1", new HashMap<>());
		MWXRewardable rewardable = MWXRewardable.getRewardable(activity, "rewarded-1", new HashMap<>());
		interstitial.unityActivity = activity;
		rewardable.unityActivity = activity;
		interstitial.setHostname(base + "/ads/adserver/m/ad");
		rewardable.setHostname(base + "/ads/adserver/m/ad");
		interstitial.setListener(listener(MWXInterstitialListener.class));
		rewardable.setListener(listener(MWXRewardableListener.class));
		interstitial.loadAd();
		rewardable.loadAd();
		waitFor(() -> interstitial.isAdReady() && rewardable.isAdReady());
		// Each bidder ad is shown in StandInAdActivity and dismissed by finishing it. The looper
		// is idled before and after so the show and dismiss work runs before the next ad.
		for (Runnable show : new Runnable[] {interstitial::showAd, rewardable::showAd})
		{
			show.run();
			shadowOf(Looper.getMainLooper()).idle();
			ActivityController<StandInAdActivity> screen = Robolectric.buildActivity(StandInAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
			screen.get().finish();
			screen.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}

		headers.remove("X-Custom-Event-Class-Name");
		headers.remove("X-Custom-Event-Class-Data");
		body = "<html><body>ad</body></html>";
		interstitial.loadAd();
		// The same two objects now get HTML answers. Each must render its own page, seen through
		// the page count, and both shows must start the MRAID activity.
		waitFor(() -> Renderer.pages.size() == 1);
		navigate("mraid://load");
		rewardable.loadAd();
		waitFor(() -> Renderer.pages.size() == 2);
		navigate("mraid://load");
		for (Runnable show : new Runnable[] {interstitial::showAd, rewardable::showAd})
		{
			show.run();
			assertEquals(MraidInterstitialActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void nativeAdLoadsItsAssetsAndFiresItsTrackers() throws Exception
	{
		// The landing URL embeds an encoded query, so the check on the opened intent shows the
		// click keeps it unchanged.
		String landing = "https://www.publisher.example/landing?next=" + Uri.encode("https://www.publisher.example/?a=1&b=2");
		body = "{\"title\":\"T\",\"text\":\"Body\",\"ctatext\":\"Go\",\"iconimage\":\"" + base + "/icon.png\","
				+ "\"clk\":\"" + landing + "\",\"clktracker\":\"" + base + "/nclick\",\"imptracker\":[\"" + base + "/nimp\"]}";
		Native ad = new Native(activity, "native-1", new Native.NativeAdListener()
		{
			public void nativeAdLoaded() { calls.add("loaded"); }
			public void nativeAdError() { calls.add("error"); }
		});
		ad.setHostname(base + "/ads/adserver");
		ad.setKeywords("gdpr:0,consent:1");
		ad.loadAd();
		waitFor(() -> !calls.isEmpty());
		assertEquals(List.of("loaded"), calls);
		// The keywords go out URL-encoded as q, followed directly by the asset list the native ad
		// asks for.
		assertTrue(requests.get(0).contains("&q=gdpr%3A0%2Cconsent%3A1&assets=ctatext%2Ctitle%2Ciconimage%2Ctext "));
		assertEquals("T", ad.getTitleText());
		assertEquals("Body", ad.getMainText());
		assertEquals("Go", ad.getCallToActionText());
		// The icon URL from the answer is fetched during the load.
		assertTrue(requested("/icon.png"));

		ad.impression();
		ad.click();
		waitFor(() -> requested("/nimp") && requested("/nclick"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		// The browser intent carries the landing URL under this extra.
		assertEquals(landing, opened.getStringExtra("MNECTAR_DESTINATION_URL_KEY"));
		browse(opened);
	}

	@Test
	public void nativeAdMadeWithTheApplicationOpensItsPrivacyPage() throws Exception
	{
		body = "{\"title\":\"T\",\"text\":\"Body\",\"ctatext\":\"Go\",\"iconimage\":\"" + base + "/icon.png\","
				+ "\"clk\":\"https://www.publisher.example/landing\",\"clktracker\":\"" + base + "/nclick\",\"imptracker\":[]}";
		// Built with the application context instead of an activity. The privacy page is then
		// started from the application, whose shadow records the intent.
		Native ad = new Native(activity.getApplicationContext(), "native-1", new Native.NativeAdListener()
		{
			public void nativeAdLoaded() { calls.add("loaded"); }
			public void nativeAdError() { calls.add("error"); }
		});
		ad.setHostname(base + "/ads/adserver");
		ad.loadAd();
		waitFor(() -> !calls.isEmpty());
		ad.privacyClick();
		browse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void deepLinkOpensThePrimaryUrlElseTheFallbackWithTheirTrackers() throws Exception
	{
		// With checkActivities on, starting an intent that no activity resolves fails, so each
		// deep-link target needs a registered handler.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Uri link = Uri.parse("deeplink+://navigate?primaryUrl=" + Uri.encode("puzzlestandin://open") + "&primaryTrackingUrl=" + Uri.encode(base + "/primary")
				+ "&fallbackUrl=" + Uri.encode("https://www.publisher.example/") + "&fallbackTrackingUrl=" + Uri.encode(base + "/fallback"));
		new MWX2DeepLink(activity, link).open();
		// Neither target resolves, so neither tracking URL is hit.
		assertFalse(requested("/primary") || requested("/fallback"));

		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.publisher.example/"));
		// Registering a handler only for the fallback URL lets that branch open, while the primary
		// scheme still has none. Only the fallback tracker may fire.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, new android.content.pm.ResolveInfo());
		new MWX2DeepLink(activity, link).open();
		waitFor(() -> requested("/fallback"));
		assertFalse(requested("/primary"));
	}

	@Test
	public void openMeasurementSessionStartsAndEndsWithTheAd() throws Exception
	{
		// Launched in this test so the measurement script can be fetched into the static omidJS.
		ServerStandIn.launch();
		headers.put("X-MWX-Enable-Om-Viewability", "1");
		MWXInterstitial interstitial = MWXInterstitial.getInterstitial(activity, "interstitial-om", new HashMap<>());
		interstitial.setHostname(base + "/ads/adserver/m/ad");
		interstitial.loadAd();
		waitFor(() -> MWX2OMManager.omidJS != null && !Renderer.pages.isEmpty());
		assertTrue(MWX2OMManager.omidJS.contains("\n"));
		navigate("mraid://load");
		// Exactly one session must start when the ad signals load, counted from the OMID log tag.
		assertEquals(1, ShadowLog.getLogsForTag("OMID").stream().filter(log -> log.msg.startsWith("session started")).count());
		interstitial.showAd();
		ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		navigate("mraid://close");
		screen.pause().stop().destroy();
		assertTrue(ShadowLog.getLogsForTag("OMID").stream().anyMatch(log -> log.msg.equals("session finished")));
	}

	@Test
	public void videoMeasurementStartedWithNoSessionLeavesNoSettingsObserver()
	{
		// A video session is started and ended with no ad session running; afterwards no observer
		// may remain on system settings.
		MWX2OMManager omManager = new MWX2OMManager(activity);
		omManager.setOmEnabled(true);
		omManager.activate();
		omManager.startVideoSession();
		omManager.endVideoSession();
		assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
	}

	@Test
	public void bidderAnswersLoadAndShowThroughTheirNetworks() throws Exception
	{
		// Each row pairs a bid name with its class-name header. The last row uses a full class
		// name instead of a short key.
		String[][] networks = {{"google", "google"}, {"vungle", "vungle"}, {"unity", "unity"}, {"fan", "com.cyreno.mwx.FacebookInterstitial"}};
		for (String[] network : networks)
		{
			calls.clear();
			headers.put("X-Custom-Event-Class-Name", network[1]);
			headers.put("X-Custom-Event-Class-Data", "{\"placement_id\":\"" + network[0] + "-placement\"}");
			body = "{\"bid\":\"" + network[0] + "\"}";
			MWXInterstitial interstitial = MWXInterstitial.getInterstitial(activity, "interstitial-" + network[0], new HashMap<>());
			interstitial.unityActivity = activity;
			interstitial.setHostname(base + "/ads/adserver/m/ad");
			interstitial.setListener(listener(MWXInterstitialListener.class));
			interstitial.loadAd();
			waitFor(() -> calls.contains("onInterstitialLoaded"));
			interstitial.showAd();
			shadowOf(Looper.getMainLooper()).idle();
			Intent shown = shadowOf(activity).getNextStartedActivity();
			// The network name is given as the assertion message so a failure shows which row
			// broke.
			assertEquals(network[0], StandInAdActivity.class.getName(), shown.getComponent().getClassName());
			ActivityController<StandInAdActivity> screen = Robolectric.buildActivity(StandInAdActivity.class, shown).setup();
			screen.get().finish();
			screen.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(network[0], List.of("onInterstitialLoaded", "onInterstitialShown", "onInterstitialDismissed"), calls);
		}
	}

	private AdResponse post(MWXContextualParamsUtil.AdType type) throws Exception
	{
		// Built with a null context and a handler that ignores results; the test reads the
		// AdResponse that httpPost returns.
		DefaultRequestHandler handler = new DefaultRequestHandler(null, new AdResponseHandler()
		{
			public void processResponse(AdResponse adResponse) { }
			public void processError(AdResponse adResponse) { }
		}, type);
		return handler.httpPost(RequestData.getInstance(activity), base + "/ads/adserver/m/ad");
	}

	@Test
	public void noFillIsA204AClearTypeOrAnEmptyBodyAndOtherStatusesAreServerErrors() throws Exception
	{
		MWXContextualParamsUtil.AdType type = MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL;
		status = 204;
		// Each step changes one thing in the answer. A 204, a "clear" ad type with a 200, and an
		// empty 200 body are all no fill. A 500 is a server error, a complete HTML body has no
		// error code, and a stream cut after its first chunk is a server error.
		assertEquals(MWXErrorCode.NO_FILL, post(type).getErrorCode());
		status = 200;
		headers.put("X-Adtype", "clear");
		assertEquals(MWXErrorCode.NO_FILL, post(type).getErrorCode());
		headers.remove("X-Adtype");
		body = "";
		assertEquals(MWXErrorCode.NO_FILL, post(type).getErrorCode());
		status = 500;
		assertEquals(MWXErrorCode.SERVER_ERROR, post(type).getErrorCode());
		status = 200;
		body = "<html></html>";
		assertNull(post(type).getErrorCode());
		dropped = true;
		assertEquals(MWXErrorCode.SERVER_ERROR, post(type).getErrorCode());
	}

	@Test
	public void requestGoesOutWithNoActiveNetworkAndCountsTheClicks() throws Exception
	{
		MWXContextualParamsUtil.AdType type = MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL;
		// The count is read before the increment, so the request must report the old count plus
		// one.
		int clicks = MWXContextualParamsUtil.getClickCount(type);
		MWXContextualParamsUtil.incClick(type);
		ConnectivityManager network = (ConnectivityManager) RequestData.getInstance(activity).getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = network.getActiveNetworkInfo();
		// With no active network the request must still go out. finally restores the saved network
		// even if the post fails.
		shadowOf(network).setActiveNetworkInfo(null);
		try
		{
			assertNull(post(type).getErrorCode());
		}
		finally
		{
			shadowOf(network).setActiveNetworkInfo(active);
		}
		assertTrue(requests.get(0).contains("\"clickrate\":" + (clicks + 1)));
	}

	@Test
	public void headersAreReadIntoTheResponse() throws Exception
	{
		headers.put("X-AdTimeout", "12");
		headers.put("X-Custom-Event-Class-Name", "unity");
		headers.put("X-Custom-Event-Class-Data", "{\"placement_id\":\"p7\"}");
		headers.put("x-rewarded-currencies", "{\"rewards\":[{\"name\":\"gems\",\"amount\":\"3\"}]}");
		headers.put("X-MWX-Enable-Om-Viewability", "1");
		headers.put("X-MWX-Om-Vendor-Values", "{\"vendorKey\":\"k\"}");
		headers.put("X-Precacherequired", "1");
		headers.put("X-CreativeId", "c9");
		AdResponse response = post(MWXContextualParamsUtil.AdType.MWX_REWARDED);
		// The timeout header is given in seconds and read back in milliseconds: 12 becomes 12000.
		assertEquals(12000, response.getMWX2AdTimeout());
		assertTrue(response.isUnityAd());
		assertFalse(response.isFANAd());
		assertEquals("p7", response.getPlacement());
		assertEquals("gems", response.getRewardedCurrencyType());
		assertEquals("3", response.getRewardedCurrencyAmount());
		assertTrue(response.getMWX2EnableOMViewability());
		assertTrue(response.isOMEnabled());
		assertEquals("{\"vendorKey\":\"k\"}", response.getOMVendorValues());
		assertTrue(response.getPrecacheRequired());
		assertEquals("c9", response.getCreativeId());
		// The impression tracker comes from the default header set in setUp.
		assertEquals(base + "/imp", response.getImpressionTrackingUrl());
	}

	@Test
	public void keywordsMayBeNoString()
	{
		// A null keywords string must still yield an object.
		assertNotNull(MWXInterstitial.getInterstitialWithKeywordsString(activity, "interstitial-1", null));
		assertNotNull(MWXRewardable.getRewardableWithKeywordsString(activity, "rewarded-1", null));
	}

	@Test
	public void startSessionPostsTheDeviceData() throws Exception
	{
		// Both the context and the handler are null; only the posted body is checked.
		new DefaultRequestHandler(null, null, MWXContextualParamsUtil.AdType.NONE)
				.httpPost(RequestData.getInstance(activity), base + "/ads/adserver/startsession");
		assertTrue(requests.get(0).startsWith("POST /ads/adserver/startsession "));
		assertTrue(requests.get(0).contains("\"osver\""));
	}

	@Test
	public void requestUrlCarriesEveryParameterAndTheIdRule() throws Exception
	{
		// With an all-ones id as mwid, neither mwxid nor asid appears even though appSetID is set.
		// The plain id "mw-1" below does appear as mwxid.
		MWXSettings.mwid = "11111111-1111-1111-1111-111111111111";
		MWXSettings.appSetID = "app-set";
		MWXSettings.countryISOCode = "FR";
		AdRequestUrlBuilder builder = new AdRequestUrlBuilder(activity, base + "/ads/adserver/m/ad", "unit 1", "a:1,b:2");
		builder.setExtraParams(Map.of("x", "y z"));
		Uri url = Uri.parse(builder.getAdRequestUrl());
		// Every listed parameter must be present. The space in the unit id and in the extra value
		// survives encoding and decoding.
		for (String name : new String[] {"v", "nv", "av", "mr", "id", "udid", "dnt", "dn", "ct", "iso", "w", "h", "sc", "o", "bundle", "z", "q", "x"})
			assertTrue(name, url.getQueryParameter(name) != null);
		assertEquals("unit 1", url.getQueryParameter("id"));
		assertEquals("a:1,b:2", url.getQueryParameter("q"));
		assertEquals("y z", url.getQueryParameter("x"));
		assertEquals("FR", url.getQueryParameter("iso"));
		assertNull(url.getQueryParameter("mwxid"));
		assertNull(url.getQueryParameter("asid"));

		MWXSettings.mwid = "mw-1";
		url = Uri.parse(builder.getAdRequestUrl());
		assertEquals("mw-1", url.getQueryParameter("mwxid"));
		// These settings are static, so they are cleared for the tests that follow.
		MWXSettings.mwid = null;
		MWXSettings.countryISOCode = null;
	}

	@Test
	public void amazonLimitAdTrackingIsPassedAsLimited()
	{
		// An advertising id is also stored in the play_services_stand_in preferences. The asserts
		// show the id and limit flag from Settings.Secure are returned once MANUFACTURER is
		// overwritten.
		RuntimeEnvironment.getApplication().getSharedPreferences("play_services_stand_in", 0).edit()
				.putString("advertising_id", "00000000-0000-0000-0000-000000000000").commit();
		ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "Amazon");
		Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
		Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "amazon-id");
		AdvertiserInfo info = AdvertisingInfoUtil.getAdvertiserInfo(activity);
		assertEquals("amazon-id", info.getId());
		assertTrue(info.isLimitAdTracking());
		// Setting the flag back to 0 must turn the limit off, so the flag is read on every call.
		Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 0);
		assertFalse(AdvertisingInfoUtil.getAdvertiserInfo(activity).isLimitAdTracking());
	}
}
