/*
 * Checks the configuration side of the ad layer under Robolectric. It covers starting the ad
 * control from a configuration name or URL, loading the parameter document from an asset, the web
 * or a cached copy, and picking keyed parameters by country, group and app version. It also checks
 * that parameter listeners are told of each load, that disable rules apply and that bad source
 * entries are skipped. Each test builds state through the inherited start and cache helpers, then
 * reads it back through UnityAdControl, AdParams2 or the MWAdNetController singleton, using
 * waitFor where loading finishes later.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class AdControlTest extends AdTestBase
{
	@Test
	public void startsFromTheGamesCallAndAnswersFromTheConfiguration() throws Exception
	{
		// The preference is committed before start so that it is already stored when the
		// controller starts; the next assertion expects limitAdTracking to be true.
		activity.getSharedPreferences("play_services_stand_in", Context.MODE_PRIVATE).edit().putBoolean("limit_ad_tracking", true).commit();
		UnityAdControl ads = start("jigsawpuzzle", false);
		assertTrue(MWAdNetController._instance.limitAdTracking);
		assertTrue(com.cyreno.mwx2.internal.util.MWXContextualParamsUtil.isUnity());
		// getSourceNames returns a single string with each name in quotes, so the check wraps the
		// name in quotes and "Amazon" cannot match inside "AmazonBidder".
		String names = ads.getSourceNames();
		for (String source : new String[] {"AdMob", "GAM", "FAN", "MAX", "Vungle", "Unity", "DigitalTurbine", "IronSource",
				"Amazon", "AmazonBidder", "BidMachine", "MWX"})
			assertTrue(source, names.contains("\"" + source + "\""));
		// made by class name too, but AppLovin stands down while MAX runs
		assertTrue(ads.getAdSourceInfo("AppLovin").contains("Network: AppLovin"));
		// Info is looked up by source name; the MWXNative source reports its network as MWX2.
		assertTrue(ads.getAdSourceInfo("MWXNative").contains("Network: MWX2"));
		assertEquals("Welcome, puzzler", ads.getAdparamString("welcome", ""));
		assertEquals(3, ads.getAdparamInt("dailypuzzles", 0));
		assertTrue(ads.getAdparamBool("showhints", false));
		assertTrue(ads.getAdparamArray("packs", "").contains("cities"));
		// This configuration is expected to give no error, unlike the unknown adapter class in the
		// last test.
		assertEquals("", ads.getAdcontrolError());
		waitFor(ads::isInterstitialReady);
	}

	@Test
	public void testModeReportsAFailedRequestToTheListener() throws Exception
	{
		UnityAdControl ads = start(PARAMS, true);
		// The FANNoFill source is not expected to fill, yet the call still returns true; the
		// failure comes back later through the listener as requestError.
		assertTrue(ads.requestAdFromSource("FANNoFill"));
		waitFor(() -> calls.contains("requestError"));
	}

	@Test
	public void paramsComeFromAnAssetOrTheCachedCopyWhenTheServerIsUnreachable() throws Exception
	{
		AdParams2 fromAsset = new AdParams2(activity, "assets://adparams.json");
		waitFor(() -> fromAsset.ready);
		// status tells where the document came from: "Local" for an asset or the bundled default,
		// "Web" for the server and "Cache" for the stored copy.
		assertEquals("Local", fromAsset.status);
		assertEquals("Welcome", fromAsset.getString("welcome", ""));
		// with neither the server nor a cached copy, the bundled default
		AdParams2 bundled = new AdParams2(activity, "https://unreachable.example/adparams/jigsawpuzzle.json");
		waitFor(() -> bundled.ready);
		assertEquals("Local", bundled.status);
		assertEquals("Welcome", bundled.getString("welcome", ""));

		// The order matters: this web load comes before the unreachable URL below, which then
		// finds a copy and reports "Cache" with that copy's build instead of "Local".
		AdParams2 fromWeb = new AdParams2(activity, PARAMS);
		waitFor(() -> fromWeb.ready);
		assertEquals("Web", fromWeb.status);
		AdParams2 cached = new AdParams2(activity, "https://unreachable.example/adparams/jigsawpuzzle.json");
		waitFor(() -> cached.ready);
		assertEquals("Cache", cached.status);
		assertEquals("standin-1", cached.getBuild());
	}

	@Test
	public void everyListenerIsToldOfEachLoad() throws Exception
	{
		AdParams2 params = new AdParams2(activity, "assets://adparams.json", true);
		int[] told = new int[2];
		// The listeners are added after the constructor has loaded, so the counts cover only the
		// two onResume calls.
		params.addListener(() -> told[0]++);
		params.addListener(() -> told[1]++);
		params.onResume();
		// a later wake-up of the loading thread, past the 5 second throttle
		ReflectionHelpers.setField(params, "lastOnResumeTime", 0L);
		params.onResume();
		// Each of the two listeners was told once per onResume, so both counts are 2; without the
		// reset above the second call would be throttled and both would stay at 1.
		assertArrayEquals(new int[] {2, 2}, told);
	}

	@Test
	public void paramsKeysPreferCountryThenGroupThenAppVersion() throws Exception
	{
		// The assertions imply country US and app version 1.0: G1 lists US, so the keys a-US-1.0,
		// a-US, b-G1-1.0, b-G1 and c-G1 all apply and compete with the version and plain keys.
		cache(activity, "{\"Params\":{\"G1\":[\"CA\",\"US\"],"
				+ "\"a-US-1.0\":\"country+version\",\"a-US\":\"country\",\"a\":\"plain\","
				+ "\"b-G1-1.0\":\"group+version\",\"b-G1\":\"group\","
				+ "\"c-G1\":\"group\",\"c-1.0\":\"version\",\"c\":\"plain\","
				+ "\"d-1.0\":\"7\",\"d\":\"1\",\"e\":[\"x\",\"y\"],\"f\":\"true\"}}");
		AdParams2 params = new AdParams2(activity, PARAMS, true);
		assertEquals("Cache", params.status);
		// For a, the key with both country and version wins over the country-only key and the
		// plain key.
		assertEquals("country+version", params.getString("a", null));
		assertEquals("group+version", params.getString("b", null));
		// For c there is no key with both group and version, so the group key wins over the
		// version key and the plain key.
		assertEquals("group", params.getString("c", null));
		// The value strings parse as numbers: d-1.0 holds "7" and wins over plain d's "1".
		assertEquals(7, params.getInt("d", 0));
		assertEquals(List.of("x", "y"), params.getArray("e"));
		// The string "true" reads as true for getBool.
		assertTrue(params.getBool("f", false));
		// A name with no key at all returns the default that was passed in.
		assertEquals("fallback", params.getString("missing", "fallback"));
	}

	@Test
	public void disableRulesAndBadEntriesLeaveTheRestOfTheConfiguration() throws Exception
	{
		// The assertions require the first Disable rule's version to match this build and the
		// second's not to, so FAN is disabled and Unity stays on.
		cache(activity, "{\"Options\":{\"appname\":\"x\"},"
				+ "\"Disable\":[{\"version\":\"acv.3.2.8\",\"nets\":[\"FAN\"]},{\"version\":\"appv.9.9\",\"nets\":[\"Unity\"]}],"
				+ "\"Sources\":[{\"class\":\"MWFANAdapter\",\"name\":\"FAN\",\"netid\":\"1_2\"},"
				+ "{\"class\":\"MWUnityAdapter\",\"name\":\"Unity\",\"netid\":\"g\",\"zoneid\":\"z\"},"
				+ "{\"class\":\"MWNoSuchAdapter\",\"name\":\"Nothing\",\"netid\":\"n\"},"
				+ "{\"class\":\"MWMWXNativeAdapter\",\"name\":\"MWXNative\",\"netid\":\"native-1\",\"primaryhost\":\"api.prod.adserver.example\"}],"
				+ "\"Tiers\":[{\"priority\":1,\"sources\":[{\"name\":\"FAN\",\"weight\":10}]},"
				+ "{\"name\":\"Interstitial\",\"priority\":2,\"sources\":[{\"name\":\"Unity\",\"weight\":10}]}]}");
		// The URL cannot be reached, so the configuration written by cache above is the one in
		// use.
		UnityAdControl ads = start("https://unreachable.example/adparams/jigsawpuzzle.json", false);
		MWAdNetController controller = MWAdNetController._instance;
		assertTrue(controller.isNetDisabled("FAN"));
		assertFalse(controller.isNetDisabled("Unity"));
		// The unknown adapter class is named in the error string, and its source is left out while
		// the other sources still load.
		assertTrue(ads.getAdcontrolError().contains("MWNoSuchAdapter"));
		assertFalse(ads.getSourceNames().contains("Nothing"));
		// The first tier has no name and is dropped, which leaves only the Interstitial tier.
		assertEquals(1, controller.tiers.size());
		assertEquals("Interstitial", controller.tiers.get(0).name);
	}
}
