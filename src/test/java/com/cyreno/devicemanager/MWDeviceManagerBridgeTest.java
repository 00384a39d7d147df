/*
 * Checks the static device bridge inside Robolectric's default environment: the bundle version,
 * the top cutout value of -1, headset state read through AudioManager, and the intent started for
 * notification settings. A second test checks that FileManagerBridge's document directory ends in
 * the Pictures folder.
 */
package com.cyreno.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.cyreno.filemanager.FileManagerBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MWDeviceManagerBridgeTest
{
	@Test
	public void reportsTheDeviceAndOpensNotificationSettings()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The getters below take no context, so they work from the one stored here; setContext
		// must run first.
		MWDeviceManagerBridge.setContext(activity);
		assertEquals("1.0", MWDeviceManagerBridge.getBundleVersion());
		assertEquals(-1, MWDeviceManagerBridge.getTopCutout(activity));

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(MWDeviceManagerBridge.getAreHeadphonesConnected());
		// The same AudioManager instance is switched to a wired headset, so a true result shows
		// the bridge reads the current state on each call.
		audio.setWiredHeadsetOn(true);
		assertTrue(MWDeviceManagerBridge.getAreHeadphonesConnected());

		MWDeviceManagerBridge.goToNotificationSettings("general");
		// The intent is read from this activity's shadow because the bridge started it from the
		// activity it was given.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
		assertEquals("com.zalberel.jigsawpuzzle", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void documentDirectoryIsThePicturesFolder()
	{
		assertTrue(FileManagerBridge.GetExternalStorageDocumentDirectory().endsWith("/Pictures"));
	}
}
