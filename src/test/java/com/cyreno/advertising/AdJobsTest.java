/*
 * Drives the ad layer end to end under Robolectric. Each test starts the ad control, waits for a
 * load, asks it to show something, then plays the screen that opened with run, pressing views
 * located by find, and checks the recorded listener calls, counters and controller state. Together
 * the tests cover interstitial, rewarded, in-house, banner, native and offerwall ads, privacy
 * choices and sound muting, and how tiers, backfill, weighted choice, daily caps and bidders
 * choose the source. Several tests write a configuration with cache and then start from an
 * unreachable URL so that this configuration is used; SOURCES is shared as an unfinished prefix
 * that each of those tests closes with its own tiers.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import host.Renderer;
import io.bidmachine.rewarded.RewardedAd;
import io.bidmachine.rewarded.RewardedListener;
import io.bidmachine.utils.BMError;
import standin.StandInAdActivity;

/**
 * Renderer is installed as a shadow for every test here; its pages list lets the MWX test reach
 * the web views that the creative loads into.
 */
@Config(shadows = Renderer.class)
public class AdJobsTest extends AdTestBase
{
	/** The first shown view of that class, or with that text, under the view. */
	static View find(View view, String key)
	{
		// The search is depth first with children in index order, and a view that matches is
		// returned before its children are searched. A key matches either the simple class name or
		// the exact text of a TextView, so both "VideoView" and "Close" work as keys.
		if (view.getClass().getSimpleName().equals(key) || (view instanceof TextView && key.contentEquals(((TextView) view).getText())))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), key);
				if (found != null)
					return found;
			}
		// Null when nothing under the view matches; callers either assert on it or click the
		// result straight away.
		return null;
	}

	/** Runs the screen the SDK opened: presses each of the views named, in order, then closes it. */
	<T extends Activity> T run(Class<T> screen, String... presses) throws Exception
	{
		// This consumes the next intent started from the host activity, so the SDK must have
		// opened its screen from that activity before run is called.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		// setup runs create, start and resume with the SDK's own intent, so the screen receives
		// the SDK's extras.
		ActivityController<T> controller = Robolectric.buildActivity(screen, opened).setup();
		for (String press : presses)
		{
			// "video ends" is not a view: it fires the VideoView's completion listener, because no
			// video actually plays in this environment.
			if (press.equals("video ends"))
				shadowOf((VideoView) find(controller.get().getWindow().getDecorView(), "VideoView")).getOnCompletionListener().onCompletion(null);
			else
				find(controller.get().getWindow().getDecorView(), press).performClick();
			// Idling the main looper runs any work a press posted, such as listener callbacks,
			// before the next press.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A press such as Close may already have finished the screen; finish is called only if it
		// has not, and the rest of the lifecycle then runs so the ad's closing callbacks fire.
		if (!controller.get().isFinishing())
			controller.get().finish();
		controller.pause().stop().destroy();
		return controller.get();
	}

	@Test
	public void interstitialShowsReportsItsClickAndDismissalThenWaitsItsTime() throws Exception
	{
		UnityAdControl ads = start("jigsawpuzzle", false);
		waitFor(ads::isInterstitialReady);
		assertTrue(ads.displayAd("level_end"));
		// Opening the ad and then closing it should give both adClick and adDismissed.
		run(StandInAdActivity.class, "Open ad", "Close");
		waitFor(() -> calls.contains("adDismissed"));
		assertTrue(calls.contains("adClick"));
		assertTrue(calls.contains("logAdData"));
		assertTrue(calls.contains("logEvent"));
		assertTrue(calls.contains("adCrashData disp"));
		// Right after a display the time between ads has not yet passed, so both the time check
		// and a second display return false.
		assertFalse(ads.isTimeForAd());
		assertFalse(ads.displayAd());
		assertFalse(ads.getLastDisplayAdNetworkName().equals("(None)"));
		assertTrue(ads.getLastAdNets().startsWith("D:"));
		// Exactly one interstitial has been counted for this run.
		assertEquals(1, ads.getTotalAdsDisplayed(MWAdNetController.AdTypes.INTERSTITIAL));
	}

	@Test
	public void rewardedGrantsItsRewardAndASkippedAdGivesARewardErrorAfterTheTimeout() throws Exception
	{
		UnityAdControl ads = start("jigsawpuzzle", false);
		assertTrue(ads.getRewardedTierNames().contains("Rewarded"));
		// Rewarded ads are activated explicitly before waiting for one to be available.
		ads.activateRewardedAd();
		waitFor(ads::isRewardedAdAvailable);
		assertTrue(ads.displayRewardedAd("hint"));
		run(StandInAdActivity.class, "Close");
		waitFor(() -> calls.contains("adRewarded 0") && calls.contains("adDismissed"));
		assertEquals("AdMob", ads.getLastRewardedAdNetworkName());
		// The expected rewarded revenue after the one display is 2.5 / 1000, that is 0.0025, with
		// a tolerance of 1e-9.
		assertEquals(2.5 / 1000, ads.getTotalAdsRevenue(MWAdNetController.AdTypes.REWARDED), 1e-9);

		// Clearing the record lets the checks below see only the calls from the second display.
		calls.clear();
		waitFor(ads::isRewardedAdAvailable);
		assertTrue(ads.displayRewardedAd());
		run(StandInAdActivity.class, "Skip");
		// Skipping the ad gives "adRewarded 1" once the timeout passes, and never the granted
		// "adRewarded 0".
		waitFor(() -> calls.contains("adRewarded 1"));
		assertFalse(calls.contains("adRewarded 0"));
	}

	@Test
	public void inHouseAdsShowWhenNoNetworkHasOneAndTheVideoRewards() throws Exception
	{
		UnityAdControl ads = start("assets://adparams.json", false);
		// No network fills from this asset configuration; after the main looper clock moves on 21
		// seconds, the ad that displayAd shows is the in-house one in MWInternalAdActivity.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
		assertTrue(ads.displayAd());
		run(MWInternalAdActivity.class, "ImageView", "X");
		waitFor(() -> calls.contains("adDismissed"));
		assertTrue(calls.contains("adClick"));

		calls.clear();
		assertTrue(ads.displayInternalRewardedAd());
		// The video screen rewards only when its video completes, so run fires the completion
		// before pressing X.
		run(MWInternalVideoActivity.class, "video ends", "X");
		waitFor(() -> calls.contains("adRewarded 0") && calls.contains("adDismissed"));
		assertEquals("Internal", ads.getLastRewardedAdNetworkName());
	}

	@Test
	public void inHouseTrackingLinksKeepTheirPercentEscapes() throws Exception
	{
		List<String> tracked = Collections.synchronizedList(new ArrayList<>());
		// Port 0 lets the system pick a free port, which is read back when the URL is built below.
		HttpServer tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tracker.createContext("/", exchange -> {
			// The raw query is recorded so the percent escapes are compared exactly as they were
			// sent.
			tracked.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		tracker.start();
		// The %s is filled with the first argument of each trigger call, and each call adds
		// "click" or "imp" after the already encoded target URL.
		String url = "http://127.0.0.1:" + tracker.getAddress().getPort() + "/track?id=%s&to=https%3A%2F%2Fwww.publisher.example%2F";
		MWInternalVideoActivity.triggerKochavaLink("InternalVideo", url + "click");
		MWInternalVideoActivity.triggerImpressionLink("InternalVideo", url + "imp");
		MWInternalAdActivity.triggerKochavaLink("gaid", url + "click");
		MWInternalAdActivity.triggerImpressionLink("gaid", url + "imp");
		// The trigger calls return before their requests reach the server, so the test waits for
		// all four.
		waitFor(() -> tracked.size() == 4);
		tracker.stop(0);
		// Each recorded query keeps %3A and %2F encoded: for example "InternalVideo" takes the
		// place of %s and "click" follows the encoded slash.
		assertTrue(tracked.contains("id=InternalVideo&to=https%3A%2F%2Fwww.publisher.example%2Fclick"));
		assertTrue(tracked.contains("id=InternalVideo&to=https%3A%2F%2Fwww.publisher.example%2Fimp"));
		assertTrue(tracked.contains("id=gaid&to=https%3A%2F%2Fwww.publisher.example%2Fclick"));
		assertTrue(tracked.contains("id=gaid&to=https%3A%2F%2Fwww.publisher.example%2Fimp"));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp-xxhdpi")
	public void ageSurveyButtonsFitATallScreen() throws Exception
	{
		// The screen is opened directly with a demoad extra, without starting the ad control.
		Intent survey = new Intent(activity, MWInternalAdActivity.class).putExtra("demoad", 2);
		MWInternalAdActivity screen = Robolectric.buildActivity(MWInternalAdActivity.class, survey).setup().get();
		// Half a second on the main looper lets the screen lay out its buttons before their
		// positions are read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// At 360dp wide and xxhdpi density (3.0), the width is 1080 pixels, and each child must
		// fit within it.
		int width = screen.getResources().getDisplayMetrics().widthPixels;
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) layout.getChildAt(i).getLayoutParams();
			assertTrue(place.x >= 0 && place.x + place.width <= width);
		}
	}

	@Test
	public void bannerIsAttachedReportedReadyAndCleared() throws Exception
	{
		UnityAdControl ads = start("jigsawpuzzle", false);
		// A short refresh time lets a refresh load the next banner within the wait below.
		ads.setBannerRefreshTime(5);
		ads.showBanner(6);
		waitFor(() -> calls.contains("adBannerReady"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		View banner = find(content, "AdView");
		assertNotNull(banner);
		assertTrue(banner.isShown());
		// each banner load reports its display; a refresh loads the next one
		long loads = calls.stream().filter("logAdData"::equals).count();
		// The count taken before the wait is the baseline; a larger count means a refreshed banner
		// was loaded and reported.
		waitFor(() -> calls.stream().filter("logAdData"::equals).count() > loads);

		ads.clearBanner();
		// The banner is removed through the main looper, so the looper is idled before the view
		// tree is searched again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, find(content, "AdView"));

		calls.clear();
		ads.setBannerExactPosition(true);
		// With exact positioning on, the two-argument showBanner form is used and must still
		// report a ready banner.
		ads.showBanner(10, 20);
		waitFor(() -> calls.contains("adBannerReady"));
	}

	@Test
	public void nativeAdIsPolledReadAndReportsItsEvents() throws Exception
	{
		UnityAdControl ads = start("jigsawpuzzle", false);
		ads.requestNativeAd();
		waitFor(ads::isNativeAdReady);
		assertFalse(ads.isNativeAdError());
		assertEquals("Stand-in native ad", ads.getNativeAdAttribute("Title"));
		assertEquals("Open", ads.getNativeAdAttribute("CallToAction"));
		// Both images come back as non-empty byte arrays once the ad is ready.
		assertTrue(ads.getNativeAdIconImage().length > 0);
		assertTrue(ads.getNativeAdPrivacyImage().length > 0);
		ads.readyToDisplayNativeAd();
		// Clicking the ad opens MWXBrowser, which run checks and closes before the display is
		// marked finished.
		ads.clickOnNativeAd();
		run(MWXBrowser.class);
		ads.nativeDisplayAdFinished();
		waitFor(() -> calls.contains("logAdData"));
	}

	@Test
	public void aNativeAdWithNoAdapterStillOpensOnClick() throws Exception
	{
		UnityAdControl ads = start("jigsawpuzzle", false);
		ads.requestNativeAd();
		waitFor(ads::isNativeAdReady);
		// With the request's adapter removed, the click must still open the browser.
		ReflectionHelpers.<ACNativeAdRequest>getField(ads, "nativeAdRequest").nativeAdapter = null;
		ads.clickOnNativeAd();
		shadowOf(Looper.getMainLooper()).idle();
		run(MWXBrowser.class);
	}

	@Test
	public void offerwallShowsAndCreditsTheUser() throws Exception
	{
		UnityAdControl ads = start("jigsawpuzzle", false);
		waitFor(ads::isOfferwallAvailable);
		// the offerwall network shows on the activity it last saw resumed
		host.pause().resume();
		assertTrue(ads.displayOfferwall());
		run(StandInAdActivity.class, "Close");
		// The offerwall reports credits as well as the dismissal after its screen is closed.
		waitFor(() -> calls.contains("offerwallCredits") && calls.contains("adDismissed"));
	}

	@Test
	public void privacyChoicesAreStoredAndTakeNoSaleSourcesOut() throws Exception
	{
		UnityAdControl ads = start("jigsawpuzzle", false);
		ads.optOutCCPA();
		// The stored opt-out string differs from the opt-in one below only in its third character,
		// and the opted-out source list no longer holds Vungle.
		assertEquals("1YYN", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null));
		assertFalse(ads.getSourceNames().contains("\"Vungle\""));
		ads.optInCCPA();
		assertEquals("1YNN", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null));

		// Revoking consent takes AdMob out of the source list.
		ads.revokeConsent();
		assertFalse(ads.getSourceNames().contains("\"AdMob\""));
	}

	@Test
	public void activityLifecycleReachesTheSourcesAndSoundOffMutesMusicDuringAnAd() throws Exception
	{
		UnityAdControl ads = start("jigsawpuzzle", false);
		// Logging is turned on so that the controller's onPause and onResume logs show up under
		// its tag.
		ads.setLogging(true);
		host.pause().stop();
		host.restart().resume();
		assertTrue(ShadowLog.getLogsForTag("MWAdNetController").stream().anyMatch(log -> log.msg.equals("onPause")));
		assertTrue(ShadowLog.getLogsForTag("MWAdNetController").stream().anyMatch(log -> log.msg.equals("onResume")));

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The music volume is set to a known value so that it can be compared once the ad is
		// dismissed.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		ads.setSound(false);
		waitFor(ads::isInterstitialReady);
		assertTrue(ads.displayAd());
		// While the ad is up with sound off, the music stream is muted or its volume is 0.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC) || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
		run(StandInAdActivity.class, "Close");
		waitFor(() -> calls.contains("adDismissed"));
		// After dismissal the volume is back at 5 and the stream is no longer muted.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void eachAdapterRequestsShowsAndReportsThroughItsNetwork() throws Exception
	{
		// Each row gives a configuration name followed by the sources it is expected to request
		// and show one by one.
		String[][] configs = {
				{"jigsawpuzzle", "AdMob", "GAM", "FAN", "MAX", "Vungle", "Unity", "DigitalTurbine", "IronSource", "Amazon", "BidMachine"},
				{"applovin", "AppLovin"},
				{"ism", "ISM"}};
		for (String[] config : configs)
		{
			UnityAdControl ads = start(config[0], true);
			for (String source : List.of(config).subList(1, config.length))
			{
				calls.clear();
				assertTrue(source, ads.requestAdFromSource(source));
				waitFor(() -> calls.contains("requestSuccess"));
				assertTrue(source, ads.displayAdFromSource(source));
				run(StandInAdActivity.class, "Close");
				waitFor(() -> calls.contains("adDismissed"));
			}
			// Each configuration is started on a new host activity.
			activity = Robolectric.buildActivity(Activity.class).setup().get();
		}

		// the exchange's own creative is rendered in a web view
		UnityAdControl ads = start("jigsawpuzzle", true);
		calls.clear();
		// The list is emptied so that get(0) is the page created by this request.
		Renderer.pages.clear();
		ads.requestAdFromSource("MWX");
		waitFor(() -> !Renderer.pages.isEmpty());
		shadowOf(Renderer.pages.get(0)).getWebViewClient().shouldOverrideUrlLoading(Renderer.pages.get(0), "mraid://load");
		waitFor(() -> calls.contains("requestSuccess"));
		assertTrue(ads.displayAdFromSource("MWX"));
		// This screen is started from the application, not the host activity, so it is looked for
		// there and waited for.
		waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(MraidInterstitialActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class, opened).setup();
		// The creative's close URL and the screen's teardown together lead to adDismissed.
		shadowOf(Renderer.pages.get(0)).getWebViewClient().shouldOverrideUrlLoading(Renderer.pages.get(0), "mraid://close");
		screen.pause().stop().destroy();
		waitFor(() -> calls.contains("adDismissed"));
	}

	@Test
	public void aSourceWithNoFillFallsThroughToTheNextBackfillSource() throws Exception
	{
		// The tier's only weighted source is FANNoFill, so when it does not fill, its backfill GAM
		// becomes the tier's current adapter.
		cache(activity, "{\"Options\":{\"appname\":\"x\",\"appurl\":\"https://www.publisher.example/\",\"minadtime\":6},"
				+ "\"Sources\":[{\"class\":\"MWFANAdapter\",\"name\":\"FANNoFill\",\"netid\":\"1_nofill\"},"
				+ "{\"class\":\"MWGAMAdapter\",\"name\":\"GAM\",\"netid\":\"/1/gam\"},"
				+ "{\"class\":\"MWMWXNativeAdapter\",\"name\":\"MWXNative\",\"netid\":\"native-1\",\"primaryhost\":\"api.prod.adserver.example\"}],"
				+ "\"Tiers\":[{\"name\":\"Interstitial\",\"priority\":1,\"sources\":[{\"name\":\"FANNoFill\",\"weight\":100}],\"backfill\":[\"GAM\"]}]}");
		UnityAdControl ads = start("https://unreachable.example/adparams/x.json", false);
		waitFor(ads::isInterstitialReady);
		assertEquals("GAM", MWAdNetController._instance.tiers.get(0).currentAdapter.sourceName);
	}

	@Test
	public void weightedChoiceGivesEachValueToOneSourceOnly() throws Exception
	{
		start("jigsawpuzzle", false);
		MWAdNetTier tier = MWAdNetController._instance.tiers.get(0);
		// AdMob 30, GAM 20, ...: AdMob takes 0..29, GAM 30..49
		for (int value : new int[] {0, 29, 30, 49})
		{
			// The tier's random source is replaced so that nextInt always returns the chosen
			// value, which makes the weighted pick predictable.
			tier.rand = new Random()
			{
				@Override
				public int nextInt(int bound)
				{
					return value;
				}
			};
			// findSourceByWeight is not reachable from here, so it is called by reflection.
			MWAdNetAdapter chosen = ReflectionHelpers.callInstanceMethod(tier, "findSourceByWeight");
			// The value is placed against the running weight totals: 0 and 29 fall within AdMob's
			// first 30, and 30 and 49 within GAM's next 20.
			assertEquals(String.valueOf(value), value < 30 ? "AdMob" : "GAM", chosen.sourceName);
		}
	}

	/**
	 * Left open after the Interstitial tier, so each test appends any further tiers and the
	 * closing "]}". GAM's dailycap is 1 and the two price floors are 0.10 and 2.00.
	 */
	static final String SOURCES = "{\"Options\":{\"appname\":\"x\",\"appurl\":\"https://www.publisher.example/\",\"minadtime\":6},"
			+ "\"Sources\":[{\"class\":\"MWGAMAdapter\",\"name\":\"GAM\",\"netid\":\"/1/gam\",\"pricefloor\":\"0.10\",\"dailycap\":1},"
			+ "{\"class\":\"MWBidMachineAdapter\",\"name\":\"BidMachine\",\"netid\":\"bm\",\"zoneid\":\"bm-1\",\"pricefloor\":\"2.00\"},"
			+ "{\"class\":\"MWMWXNativeAdapter\",\"name\":\"MWXNative\",\"netid\":\"native-1\",\"primaryhost\":\"api.prod.adserver.example\"}],"
			+ "\"Tiers\":[{\"name\":\"Interstitial\",\"priority\":1,\"sources\":[{\"name\":\"GAM\",\"weight\":100}]}";

	@Test
	public void aDailyCapTakesTheSourceOutAfterItsDisplays() throws Exception
	{
		cache(activity, SOURCES + "]}");
		UnityAdControl ads = start("https://unreachable.example/adparams/x.json", false);
		waitFor(ads::isInterstitialReady);
		// The adapter is captured before the display, because a capped source may no longer be the
		// tier's current one afterwards.
		MWAdNetAdapter gam = MWAdNetController._instance.tiers.get(0).currentAdapter;
		assertTrue(ads.displayAd());
		run(StandInAdActivity.class, "Close");
		waitFor(() -> calls.contains("adDismissed"));
		// With a daily cap of 1, one display is enough to disable GAM.
		assertFalse(gam.enabled);
	}

	@Test
	public void aHigherBidderPriceIsShownBeforeTheTiersAd() throws Exception
	{
		// Adds a bidder tier whose backfill is BidMachine with its 2.00 floor; the test expects
		// that source to be shown in place of the Interstitial tier's GAM.
		cache(activity, SOURCES + ",{\"name\":\"Bidder\",\"priority\":2,\"bidder\":1,\"backfill\":[\"BidMachine\"]}]}");
		UnityAdControl ads = start("https://unreachable.example/adparams/x.json", false);
		MWAdNetController controller = MWAdNetController._instance;
		// Both the Interstitial tier and the bidder tier must hold an adapter before the display,
		// or only one of them could take part.
		waitFor(() -> ads.isInterstitialReady() && controller.bidderTier.currentAdapter != null);
		assertTrue(ads.displayAd());
		run(StandInAdActivity.class, "Close");
		waitFor(() -> calls.contains("adDismissed"));
		assertEquals("BidMachine", ads.getLastDisplayAdNetworkName());
	}

	@Test
	public void aBidderWhoseAdIsGoneGivesWayToTheReadyOne() throws Exception
	{
		cache(activity, "{\"Options\":{\"appname\":\"x\",\"appurl\":\"https://www.publisher.example/\",\"minadtime\":6},"
				+ "\"Sources\":[{\"class\":\"MWMAXAdapter\",\"name\":\"MAX\",\"netid\":\"max-sdk-key\",\"zoneid\":\"max-interstitial-1\"},"
				+ "{\"class\":\"MWBidMachineAdapter\",\"name\":\"BidMachine\",\"netid\":\"bm\",\"zoneid\":\"bm-1\",\"pricefloor\":\"2.00\"},"
				+ "{\"class\":\"MWMWXNativeAdapter\",\"name\":\"MWXNative\",\"netid\":\"native-1\",\"primaryhost\":\"api.prod.adserver.example\"}],"
				+ "\"Tiers\":[{\"name\":\"Bidder\",\"priority\":1,\"bidder\":1,\"backfill\":[\"MAX\",\"BidMachine\"]}]}");
		UnityAdControl ads = start("https://unreachable.example/adparams/x.json", false);
		MWAdNetController controller = MWAdNetController._instance;
		MWAdNetAdapter max = controller.getSourcesByName().get("MAX");
		waitFor(() -> max.isAdReady() && controller.getSourcesByName().get("BidMachine").isAdReady());
		// MAX won with the highest bid, then its ad went away
		ReflectionHelpers.setField(max, "adPrice", 9.0);
		// Destroying the ad makes MAX no longer ready even though it keeps the higher price.
		ReflectionHelpers.<MaxInterstitialAd>getField(max, "interstitialAd").destroy();
		controller.bidderTier.currentAdapter = max;
		// minadtime is 6 in this configuration, so advancing 6 seconds lets displayAd pass the
		// time check.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertTrue(ads.displayAd());
		run(StandInAdActivity.class, "Close");
		// The ready BidMachine ad is shown in place of the winner whose ad is gone.
		assertEquals("BidMachine", ads.getLastDisplayAdNetworkName());
	}

	@Test
	public void aBidderThatThrowsOnRefreshLeavesLaterRequestsFree() throws Exception
	{
		cache(activity, SOURCES + ",{\"name\":\"Bidder\",\"priority\":2,\"bidder\":1,\"backfill\":[\"BidMachine\"]}]}");
		start("https://unreachable.example/adparams/x.json", false);
		MWAdNetBidderTier tier = MWAdNetController._instance.bidderTier;
		// This adapter always reports ready but throws from refresh.
		MWAdNetAdapter failing = new MWAdNetAdapter()
		{
			@Override
			public boolean isAdReady()
			{
				return true;
			}

			@Override
			public void refresh()
			{
				throw new IllegalStateException("network SDK failed");
			}
		};
		failing.sourceName = "Failing";
		failing.enabled = true;
		failing.refreshOpt = 1;
		// Placed at index 0, so it comes before BidMachine in the bidder tier's other sources.
		tier.otherSources.add(0, failing);
		// The exception does not escape startRequests, which returns false and leaves otherActive
		// false, so later requests are not blocked.
		assertFalse(tier.startRequests());
		assertFalse(tier.otherActive);
	}

	@Test
	public void soundOffWithNoAdToShowLeavesTheMusicVolume() throws Exception
	{
		// internalads is 0 and the only source is FANNoFill, so no ad can be shown.
		cache(activity, "{\"Options\":{\"appname\":\"x\",\"appurl\":\"https://www.publisher.example/\",\"minadtime\":6,\"internalads\":0},"
				+ "\"Sources\":[{\"class\":\"MWFANAdapter\",\"name\":\"FANNoFill\",\"netid\":\"1_nofill\"},"
				+ "{\"class\":\"MWMWXNativeAdapter\",\"name\":\"MWXNative\",\"netid\":\"native-1\",\"primaryhost\":\"api.prod.adserver.example\"}],"
				+ "\"Tiers\":[{\"name\":\"Interstitial\",\"priority\":1,\"sources\":[{\"name\":\"FANNoFill\",\"weight\":100}]}]}");
		UnityAdControl ads = start("https://unreachable.example/adparams/x.json", false);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		ads.setSound(false);
		// This moves the clock past the minadtime of 6 seconds, so the display fails only for lack
		// of an ad.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertFalse(ads.displayAd());
		// A display that fails must not change the music volume.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aRewardedBidSourceAloneMakesItsReadyAdAvailable() throws Exception
	{
		// rvbid is 1 and the Rewarded tier has no weighted sources, only BidMachine as backfill.
		cache(activity, "{\"Options\":{\"appname\":\"x\",\"appurl\":\"https://www.publisher.example/\",\"rvbid\":1},"
				+ "\"Sources\":[{\"class\":\"MWBidMachineAdapter\",\"name\":\"BidMachine\",\"netid\":\"bm\",\"zoneid\":\"bm-1\"},"
				+ "{\"class\":\"MWMWXNativeAdapter\",\"name\":\"MWXNative\",\"netid\":\"native-1\",\"primaryhost\":\"api.prod.adserver.example\"}],"
				+ "\"Tiers\":[{\"name\":\"Rewarded\",\"priority\":1,\"rewarded\":1,\"backfill\":[\"BidMachine\"]}]}");
		UnityAdControl ads = start("https://unreachable.example/adparams/x.json", false);
		ads.activateRewardedAd();
		waitFor(() -> MWAdNetController._instance.getSourcesByName().get("BidMachine").isAdReady());
		assertTrue(ads.isRewardedAdAvailable());
	}

	@Test
	public void aRewardTheNetworkGivesOnAnotherThreadReachesTheGame() throws Exception
	{
		UnityAdControl ads = start("jigsawpuzzle", false);
		ads.activateRewardedAd();
		waitFor(ads::isRewardedAdAvailable);
		assertTrue(ads.displayRewardedAd("hint"));
		// The reward is given from a separate thread and joined before the screen closes, so it
		// reaches the game first.
		Thread network = new Thread(MWAdNetController._instance.rewardedTier.lastSourceDisplayed::adRewarded);
		network.start();
		network.join();
		run(StandInAdActivity.class, "Skip");
		// Although "Skip" is pressed, the reward already given yields "adRewarded 0".
		waitFor(() -> calls.contains("adRewarded 0") && calls.contains("adDismissed"));
	}

	@Test
	public void aStoredOptOutWithAnyLastCharacterTakesNoSaleSourcesOut() throws Exception
	{
		// The opt-out string is stored before start, and its fourth character differs from the one
		// optOutCCPA writes.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YYY").commit();
		UnityAdControl ads = start("jigsawpuzzle", false);
		assertFalse(ads.getSourceNames().contains("\"Vungle\""));
	}

	@Test
	public void anAdThatFailsToShowIsReportedAndItsNetworkShowsAgain() throws Exception
	{
		// Adds two Unity sources with the same placement as GAM's backfill, and a Rewarded tier
		// with BidMachine.
		cache(activity, SOURCES.replace("\"Sources\":[", "\"Sources\":["
				+ "{\"class\":\"MWUnityAdapter\",\"name\":\"Unity\",\"netid\":\"unity-game-1\",\"zoneid\":\"unity-interstitial-1\"},"
				+ "{\"class\":\"MWUnityAdapter\",\"name\":\"Unity2\",\"netid\":\"unity-game-1\",\"zoneid\":\"unity-interstitial-1\"},")
				.replace("{\"name\":\"GAM\",\"weight\":100}]", "{\"name\":\"GAM\",\"weight\":100}],\"backfill\":[\"Unity\",\"Unity2\"]")
				+ ",{\"name\":\"Rewarded\",\"priority\":2,\"rewarded\":1,\"sources\":[{\"name\":\"BidMachine\",\"weight\":100}]}]}");
		UnityAdControl ads = start("https://unreachable.example/adparams/x.json", true);
		ads.setLogging(true);
		Map<String, MWAdNetAdapter> sources = ReflectionHelpers.getField(MWAdNetController._instance, "sourcesByName");

		// both Unity sources load the one placement: once Unity has shown its ad, Unity2's show fails
		for (String source : new String[] {"Unity", "Unity2"})
		{
			calls.clear();
			assertTrue(ads.requestAdFromSource(source));
			waitFor(() -> calls.contains("requestSuccess"));
		}
		assertTrue(ads.displayAdFromSource("Unity"));
		run(StandInAdActivity.class, "Close");
		waitFor(() -> calls.contains("adDismissed"));
		calls.clear();
		// Unity2's show fails without opening a screen, so no run is needed; the failure is still
		// reported as adDismissed.
		assertTrue(ads.displayAdFromSource("Unity2"));
		waitFor(() -> calls.contains("adDismissed"));
		calls.clear();
		// After the failure Unity can request and show again.
		assertTrue(ads.requestAdFromSource("Unity"));
		waitFor(() -> calls.contains("requestSuccess"));
		assertTrue(ads.displayAdFromSource("Unity"));
		run(StandInAdActivity.class, "Close");
		waitFor(() -> calls.contains("adDismissed"));

		// The failure is sent straight to GAM's display callback, and the adapter logs it under
		// its tag.
		FullScreenContentCallback gam = ReflectionHelpers.getField(sources.get("GAM"), "displayCallback");
		gam.onAdFailedToShowFullScreenContent(ReflectionHelpers.callConstructor(AdError.class, ClassParameter.from(String.class, "Show failed")));
		assertTrue(ShadowLog.getLogsForTag("MWAdNetAdapter").stream().anyMatch(log -> log.msg.endsWith("onAdFailedToShowFullScreenContent")));

		calls.clear();
		assertTrue(ads.requestAdFromSource("BidMachine"));
		waitFor(() -> calls.contains("requestSuccess"));
		assertTrue(ads.displayAdFromSource("BidMachine"));
		RewardedAd shown = ReflectionHelpers.getField(sources.get("BidMachine"), "rewardedAd");
		// A BidMachine show failure from its listener is also reported as adDismissed.
		ReflectionHelpers.<RewardedListener>getField(shown, "listener").onAdShowFailed(shown, new BMError("Show failed"));
		waitFor(() -> calls.contains("adDismissed"));
	}

	@Test
	public void anAmazonBidThatCannotBeUsedIsDroppedSoANewOneIsAskedFor() throws Exception
	{
		// the bid's price point (its slot) matches no entry of the price table
		cache(activity, SOURCES.replace("\"Sources\":[", "\"Sources\":[{\"class\":\"MWAmazonBidderAdapter\",\"name\":\"AmazonBidder\","
				+ "\"amazonapp\":\"amazon-app-1\",\"amazonslot\":\"slot-1\",\"amazonprice\":[{\"keyword\":\"slot-2\",\"price\":\"1.10\"}]},") + "]}");
		start("https://unreachable.example/adparams/x.json", false);
		// A floor of 0.0 still gives no keywords, because the slot matches no entry in the price
		// table.
		assertBidDropped(MWAdNetController._instance, 0.0);

		// the bid's price (1.10) is below the floor
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		start("jigsawpuzzle", false);
		assertBidDropped(MWAdNetController._instance, 5.0);
	}

	/**
	 * Requests a bid and waits for its answer, then checks that the bid gives no keywords at the
	 * floor. It then asks again, checks that the old bid info was cleared straight away, and waits
	 * for the new answer.
	 */
	static void assertBidDropped(MWAdNetController controller, double floor) throws Exception
	{
		MWAmazonBidderAdapter bidder = controller.amazonBidderAdapter;
		controller.requestAmazonBid();
		waitFor(() -> bidder.bidInfo != null);
		// Null keywords means the bid cannot be used at this floor.
		assertNull(controller.getAmazonKeywords(floor));
		controller.requestAmazonBid();
		// a new request clears the last bid's info until its answer
		assertNull(bidder.bidInfo);
		waitFor(() -> bidder.bidInfo != null);
	}
}
