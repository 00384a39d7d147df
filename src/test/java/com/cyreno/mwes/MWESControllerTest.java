/*
 * Exercises the event, id and country controllers against ServerStandIn and against unreachable
 * hosts. The controllers hold their state in static fields. newProcess therefore clears those
 * fields by reflection before each test, and again partway through a test to mimic a restart that
 * keeps only files and shared preferences. The MWCallback records success, error and each received
 * id in calls. waitFor pumps the main looper until a condition holds, and queuedEvents counts the
 * files under the app's db folder to show which events still wait for upload.
 */
package com.cyreno.mwes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.cyreno.mwes.geo.GeoController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwes.mwes.Session;
import com.cyreno.mwes.mwid.MWIDController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MWESControllerTest
{
	private static final String EVENTS = "https://api.prod.adserver.example/events";

	private Application app;
	/**
	 * Callback results in arrival order; mwidCall takes the first id entry from here.
	 */
	private final List<String> calls = new ArrayList<>();
	private final MWCallback callback = new MWCallback()
	{
		public void onSuccess() { calls.add("success"); }
		public void onError() { calls.add("error"); }
		public void onMWIDReceived(String mwid) { calls.add("mwid " + mwid); }
	};

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerStandIn.launch();
	}

	/** A new process: the static state of the controllers starts empty. */
	private static void newProcess() throws Exception
	{
		set(MWIDController.class, "context", null);
		set(MWIDController.class, "preferences", null);
		set(MWIDController.class, "mwid", null);
		set(MWIDController.class, "hasMWIDBeenRequested", false);
		set(GeoController.class, "countryISOCode", null);
		set(GeoController.class, "cachedCountryISOCodeDate", 0L);
		set(GeoController.class, "requestFailed", false);
		set(MWEventService.class, "sharedInstance", null);
		set(MWEventService.class, "endpoint", null);
		set(MWEventService.class, "uploadThreshold", 0);
	}

	/**
	 * Writes a static field by name regardless of its access. The value must box to the field's
	 * type, which is why the long and int fields are given 0L and 0.
	 */
	private static void set(Class<?> cls, String name, Object value) throws Exception
	{
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// The same polling as the other tests, with 20 ms steps and a 10 s limit. The sleep lets
		// background threads progress between looper advances.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private String mwidCall()
	{
		// Returns the text after the five-character "mwid " prefix of the first id entry. It
		// returns null while no id has arrived, which waitFor treats as not yet.
		for (String call : calls)
			if (call.startsWith("mwid "))
				return call.substring(5);
		return null;
	}

	private int queuedEvents()
	{
		int count = 0;
		// Each queue is a subdirectory of db (ac2 here) and each of its files is one stored event,
		// so the sum is the number of pending events. A missing db folder counts as zero.
		File[] tables = new File(app.getFilesDir(), "db").listFiles();
		for (File table : tables == null ? new File[0] : tables)
			count += table.list().length;
		return count;
	}

	@Before
	public void setUp() throws Exception
	{
		newProcess();
		app = RuntimeEnvironment.getApplication();
		// GEO_URL is a mutable static that one test points at an unreachable host, so it is set
		// back to the server's path before every test.
		GeoController.GEO_URL = "https://api.prod.adserver.example/ads/adserver/geo";
	}

	@Test
	public void initGetsIdAndCountryFromServerAndEventsReachIt() throws Exception
	{
		MWESController.setEndpoint(EVENTS);
		MWESController.initMWES(app, "db", "ac2", "100", callback);
		// initMWES fetches the id and the country in the background. The country is awaited
		// through the shared preference it is cached under, then read through the controller.
		waitFor(() -> mwidCall() != null);
		assertEquals(MWESController.getMWID(), mwidCall());
		waitFor(() -> "US".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("cachedCountryISOCode", null)));
		assertEquals("US", MWESController.getCountryISOCode(app));

		HashMap<String, Object> event = new HashMap<>();
		event.put("level", 3);
		MWESController.startSession();
		MWESController.addEvent(event);
		MWESController.logError("lost");
		// Events are written to disk first. The upload below is what removes them, so zero
		// afterwards shows that both entries were accepted.
		assertEquals(2, queuedEvents());
		// Cleared so the first entry after this is the upload's own result, not the earlier id
		// callback.
		calls.clear();
		MWEventService.sharedInstance().uploadEventsWithCallback(callback);
		waitFor(() -> !calls.isEmpty());
		assertEquals("success", calls.get(0));
		assertEquals(0, queuedEvents());
	}

	@Test
	public void eventsStayQueuedUntilAnUploadSucceedsAndCarryTheSession() throws Exception
	{
		// The first upload goes to an unreachable endpoint, to show that a failed upload leaves
		// the event on disk.
		MWESController.setEndpoint("https://unreachable.example/events");
		// The service is made with a null callback; results arrive through the callback passed to
		// each upload instead.
		MWEventService service = MWEventService.initMWES(app, "db", "ac2", "100", null);
		MWESController.startSession("ac2");
		HashMap<String, Object> event = new HashMap<>();
		event.put("name", "ad_shown");
		MWESController.addEvent(event, "ac2");
		// The queue's single file must carry a session_id, because a session was started for the
		// same queue before the event was added.
		File stored = new File(app.getFilesDir(), "db/ac2").listFiles()[0];
		assertTrue(new String(Files.readAllBytes(stored.toPath())).contains("\"session_id\""));

		service.uploadEventsWithCallback(callback);
		waitFor(() -> !calls.isEmpty());
		assertEquals("error", calls.get(0));
		assertEquals(1, queuedEvents());

		MWESController.setEndpoint(EVENTS);
		// With an automatic upload threshold of 2, the event kept from the failed upload plus this
		// new one reach it. An upload then starts without being called and drains the queue.
		MWESController.enableAutoUploadEvents(2);
		MWESController.addEvent(event, "ac2");
		waitFor(() -> queuedEvents() == 0);
	}

	@Test
	public void idIsKeptAcrossStarts() throws Exception
	{
		new MWIDController(app, callback).requestMWID();
		waitFor(() -> mwidCall() != null);
		String first = mwidCall();

		// Only files and preferences outlive the reset, so getting the same id back shows it comes
		// from storage.
		newProcess();
		calls.clear();
		new MWIDController(app, callback).requestMWID();
		waitFor(() -> mwidCall() != null);
		assertEquals(first, mwidCall());
	}

	@Test
	public void cachedIdReachesTheCallbackWhenThePostFails() throws Exception
	{
		new MWIDController(app, callback).requestMWID();
		waitFor(() -> mwidCall() != null);
		String cached = mwidCall();

		calls.clear();
		// The post fails at the unreachable host, yet the callback must still receive the id
		// cached by the first request.
		new MWIDController(app, callback).postMWID(new URL("https://unreachable.example/api/mw-id"), new JSONObject());
		waitFor(() -> mwidCall() != null);
		assertEquals(cached, mwidCall());
	}

	@Test
	public void aSessionStartedAfterItsLengthBeginsAnew() throws Exception
	{
		// A length of 50 followed by a 100 ms pause puts the second start past the session's
		// length, so it must produce a different, non-null id.
		Session session = new Session(50);
		session.start();
		String first = session.getId();
		Thread.sleep(100);
		session.start();
		assertNotNull(session.getId());
		assertNotEquals(first, session.getId());
	}

	@Test
	public void offlineIdIsMadeWithoutNetworkAndKeptByTheServerLater() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the controller must still produce an id and mark it with the
		// isOffline preference.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		new MWIDController(app, callback).requestMWID();
		waitFor(() -> mwidCall() != null);
		String offline = mwidCall();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("isOffline", false));

		// Once the network and a fresh state are back, the next request must return the same
		// offline id and remove the isOffline flag.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		newProcess();
		calls.clear();
		new MWIDController(app, callback).requestMWID();
		waitFor(() -> mwidCall() != null);
		assertEquals(offline, mwidCall());
		assertFalse(prefs.contains("isOffline"));
	}

	@Test
	public void countryFallsBackToSimThenLocaleAndTheCacheExpiresAfterItsPeriod() throws Exception
	{
		// The geo lookup fails at this host, so the country falls back to the SIM's "fr",
		// upper-cased to "FR".
		GeoController.GEO_URL = "https://unreachable.example/geo";
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
		GeoController.requestGeoLocation(app);
		// The first log line under the MWESController tag is the sign that the failed lookup has
		// finished.
		waitFor(() -> !ShadowLog.getLogsForTag("MWESController").isEmpty());
		assertEquals("FR", MWESController.getCountryISOCode(app));

		newProcess();
		// With an empty SIM code and cleared statics, the last fallback is the default Locale's
		// country, upper-cased.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");
		assertEquals(java.util.Locale.getDefault().getCountry().toUpperCase(), MWESController.getCountryISOCode(app));

		newProcess();
		GeoController.GEO_URL = "https://api.prod.adserver.example/ads/adserver/geo";
		long day = 24 * 60 * 60 * 1000L;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// A cached "DE" dated one day back is still within the cache period. The request must keep
		// it, and the fixed 300 ms sleep gives any request that wrongly went out time to overwrite
		// it.
		prefs.edit().putString("cachedCountryISOCode", "DE").putLong("cachedCountryISOCodeDate", System.currentTimeMillis() - day).commit();
		GeoController.requestGeoLocation(app);
		Thread.sleep(300);
		assertEquals("DE", MWESController.getCountryISOCode(app));

		// Backdating by exactly CACHE_LIFETIME days expires the cache, so the server's "US"
		// replaces "DE" and the stored date is rewritten.
		prefs.edit().putLong("cachedCountryISOCodeDate", System.currentTimeMillis() - GeoController.CACHE_LIFETIME * day).commit();
		GeoController.requestGeoLocation(app);
		waitFor(() -> "US".equals(prefs.getString("cachedCountryISOCode", null)));
		assertNotEquals(System.currentTimeMillis() - GeoController.CACHE_LIFETIME * day, prefs.getLong("cachedCountryISOCodeDate", 0));
		assertNotNull(MWESController.getCountryISOCode(app));
	}
}
