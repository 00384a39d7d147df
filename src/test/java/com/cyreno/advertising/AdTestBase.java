/*
 * Shared Robolectric base for the ad SDK tests. ServerStandIn is launched once per class, and a
 * fresh Activity is built before each test. The listener proxy appends each callback the SDK makes
 * to calls, and waitFor pumps the main looper until a condition holds. start builds a
 * UnityAdControl on that activity and returns only once the listener has seen adParamsReady and
 * the control reports at least one source name. cache writes a configuration JSON into the app's
 * private files before a control is built.
 */
package com.cyreno.advertising;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ServerStandIn;

/** What the ad SDK's tests share: the server stand-in, the game's listener and the SDK's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase
{
	static final String PARAMS = "https://params.adhost.example/adparams/jigsawpuzzle.json";

	/**
	 * Synchronized so the proxy can append from whatever thread the SDK calls back on while
	 * waitFor's condition reads the list on the test thread.
	 */
	final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	ActivityController<Activity> host;
	Activity activity;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerStandIn.launch();
	}

	@Before
	public void setUp()
	{
		host = Robolectric.buildActivity(Activity.class).setup();
		activity = host.get();
	}

	/** The game's listener: it records each callback by name. */
	UnityAdControlListener listener()
	{
		return (UnityAdControlListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UnityAdControlListener.class},
				(proxy, method, args) -> {
					// Object methods are answered here so the proxy can be compared, hashed or
					// printed without being recorded as a callback; equals is identity and
					// hashCode is always 0.
					if (method.getDeclaringClass() == Object.class)
						return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
					// Only adRewarded and adCrashData get their first argument appended. For
					// example, an argument of 5 is recorded as "adRewarded 5", so a test can match
					// the whole string with contains.
					calls.add(method.getName() + (method.getName().matches("adRewarded|adCrashData") ? " " + args[0] : ""));
					return null;
				});
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls every 10 ms for at most 15 s. Each round advances the paused main looper by 10 ms
		// so posted work can run, and the test fails once the deadline passes.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	UnityAdControl start(String params, boolean isTest) throws Exception
	{
		UnityAdControl ads = new UnityAdControl(activity, listener(), params, isTest, true, false, "2022.3");
		waitFor(() -> calls.contains("adParamsReady"));
		// Both waits must pass before the control is returned, so callers can use the source list
		// at once.
		waitFor(() -> !ads.getSourceNames().isEmpty());
		return ads;
	}

	/** Puts a configuration where AdParams2 keeps its last download. */
	static void cache(Context context, String json) throws Exception
	{
		try (FileOutputStream out = context.openFileOutput("adParamsDL.json", Context.MODE_PRIVATE))
		{
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
	}
}
