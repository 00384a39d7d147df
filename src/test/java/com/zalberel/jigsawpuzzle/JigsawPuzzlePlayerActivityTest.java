/*
 * Tests run JigsawPuzzlePlayerActivity under Robolectric, with the DeviceAudio shadow standing in
 * for AudioManager. Every message the activity sends to the game through
 * UnityPlayer.messageHandler is collected in a list, and tests assert on its exact order. The
 * areas covered are encrypted deep links, permission notices and requests, audio volume, photo
 * sharing, the installed bundle-ID lookup, survey results and the app-settings screen. The link
 * helper must encrypt exactly as the activity decrypts, or the deep-link tests fail. Dialogs and
 * started activities are read back through Robolectric shadows.
 */
package com.zalberel.jigsawpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.facebook.share.widget.ShareActivity;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import host.DeviceAudio;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAudio.class)
public class JigsawPuzzlePlayerActivityTest
{
	/**
	 * Each entry is "object method message"; JUnit makes a new instance per test, so the list
	 * starts empty every time.
	 */
	private final List<String> messages = new ArrayList<>();

	@Before
	public void installAndCollectMessages()
	{
		// normal permissions are granted at install
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		// The handler is static, so it is reassigned before every test to point at this instance's
		// list.
		UnityPlayer.messageHandler = (object, method, message) -> messages.add(object + " " + method + " " + message);
	}

	private static JigsawPuzzlePlayerActivity launch(Intent intent)
	{
		return Robolectric.buildActivity(JigsawPuzzlePlayerActivity.class, intent).setup().get();
	}

	/**
	 * Builds a deep link the way the activity expects to receive it: AES/CBC with PKCS5 padding,
	 * then Base64, placed in the p parameter.
	 */
	private static String link(String path) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		// Arrays.copyOf pads the key bytes with zeros, or truncates them, to exactly 32 bytes,
		// giving a 256-bit AES key.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf("DEEPLINK_KEY_PLACEHOLDER".getBytes("UTF-8"), 32), "AES"),
				new IvParameterSpec(new byte[16]));
		String value = Base64.getEncoder().encodeToString(cipher.doFinal(path.getBytes("UTF-8")));
		// Base64 output can contain '+', '/' and '=', so it is URL-encoded to survive as a query
		// value.
		return "jigsawpuzzle://open?p=" + URLEncoder.encode(value, "UTF-8");
	}

	@Test
	public void mainActivityStartsThePlayerActivity()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(JigsawPuzzlePlayerActivity.class.getName(), started.intent.getComponent().getClassName());
		// MainActivity starts the player for a result with request code 1.
		assertEquals(1, started.requestCode);
	}

	@Test
	public void deepLinkPathIsDecryptedOnceAtStartAndOnNewIntent() throws Exception
	{
		ActivityController<JigsawPuzzlePlayerActivity> controller = Robolectric.buildActivity(
				JigsawPuzzlePlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link("puzzles/daily/42")))).setup();
		assertEquals("puzzles/daily/42", controller.get().getDeepLinkPath());
		// The path is handed out once; a second read returns "" until a new link arrives.
		assertEquals("", controller.get().getDeepLinkPath());

		// A link delivered through onNewIntent is decrypted the same way as the launch intent.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link("packs/7"))));
		assertEquals("packs/7", controller.get().getDeepLinkPath());
	}

	@Test
	public void malformedDeepLinksAreIgnored() throws Exception
	{
		ActivityController<JigsawPuzzlePlayerActivity> controller = Robolectric.buildActivity(
				JigsawPuzzlePlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jigsawpuzzle://open"))).setup();
		// A link with no p parameter, a query key with no value, and a p value that does not
		// decrypt to a path are all skipped without a crash.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jigsawpuzzle://open?novalue")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jigsawpuzzle://open?p=AAAAAAAAAAAAAAAAAAAAAA")));
		// None of the three links leaves a pending path, so the read returns "".
		assertEquals("", controller.get().getDeepLinkPath());
	}

	@Test
	public void deepLinksWithBadEscapesOrBase64AreIgnored()
	{
		// "%ZZ" is not a valid percent-escape, and "A" alone is not valid Base64; neither may
		// throw out of the activity.
		ActivityController<JigsawPuzzlePlayerActivity> controller = Robolectric.buildActivity(
				JigsawPuzzlePlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jigsawpuzzle://open?p=%ZZ"))).setup();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jigsawpuzzle://open?p=A")));
		assertEquals("", controller.get().getDeepLinkPath());
	}

	@Test
	public void permissionNoticeShowsDialogWhoseOkRequestsThePermission()
	{
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		// The third argument asks for a notice, so with the permission missing a dialog explains
		// it before any request is made.
		activity.showLocationPermissionNotice("Location", "For puzzles near you", true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("For puzzles near you", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs work posted by the button click, so the permission request has been made
		// before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// OK asks for exactly ACCESS_COARSE_LOCATION, and no result reaches the game while the
		// request is still pending.
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		assertTrue(messages.isEmpty());
	}

	@Test
	public void permissionNoticesReportSuccessWithoutDialogWhenNotNeeded()
	{
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		// These permissions are granted after launch, so the checks see them at call time rather
		// than at start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.showLocationPermissionNotice("h", "t", true);
		activity.showExternalStoragePermissionNotice("h", "t", false);
		// A granted permission is reported as Success at once, whatever the notice flag, and no
		// dialog is shown.
		assertEquals(Arrays.asList("_LoadingManager HasLocationPermission Success",
				"_LoadingManager HasExternalStoragePermission Success"), messages);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void permissionNoticesReportFailureWhenNotGrantedAndNoNoticeAsked()
	{
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		// A missing permission with no notice requested is reported as Failed at once, with no
		// dialog and no request.
		activity.showLocationPermissionNotice("h", "t", false);
		activity.showExternalStoragePermissionNotice("h", "t", false);
		assertEquals(Arrays.asList("_LoadingManager HasLocationPermission Failed",
				"_LoadingManager HasExternalStoragePermission Failed"), messages);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void permissionsRequestAsksOnlyForWhatIsMissing()
	{
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		// Only READ_EXTERNAL_STORAGE is granted, so the request must leave it out.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.showPermissionsRequest();
		// The request lists only what is missing, coarse location first and then write storage.
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void versionCodeComesFromTheManifestAndLargeScreensAreTablets()
	{
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		// The expected version code 1 is read from the test manifest.
		assertEquals(1, activity.getVersionCode());
		// The "xlarge" qualifier gives an extra-large screen, which the activity counts as a
		// tablet.
		assertTrue(activity.isTablet(activity));
	}

	@Test
	public void audioIsSuppressedToZeroAndRestored()
	{
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The starting volume is 6, so muting and restoring can be told apart.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		activity.suppressAudio();
		// DeviceAudio lets volume steps reach 0, so full suppression is visible here.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.unsuppressAudio();
		// Unsuppressing returns the stream to the volume it had before, 6.
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void sharePhotoOpensTheShareScreenWithThePhoto() throws Exception
	{
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		File file = new File(activity.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// A 40x30 PNG is written so the share text can report the photo's dimensions.
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.sharePhoto(file.getPath());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
		// The share intent carries a text extra that names the photo count and the pixel size.
		assertTrue(started.getStringExtra("text").contains("1 photo(s), 40x30"));
	}

	@Test
	public void installedBundleIdsListValuesOfLaunchablePackagesAndBadJsonGivesEmpty()
	{
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		ComponentName launcher = new ComponentName("com.example.installed", "com.example.installed.Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Only com.example.installed gets a MAIN/LAUNCHER activity, so it is the only package that
		// counts as installed.
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		// Each map in AndroidBundleIdList pairs a package name with a value; only the values of
		// installed packages come back, as a JSON array.
		assertEquals("[\"installed\"]", activity.getInstalledBundleIds(
				"{\"AndroidBundleIdList\":[{\"com.example.installed\":\"installed\"},{\"com.example.missing\":\"missing\"}]}"));
		// JSON that fails to parse gives an empty string, not an empty array.
		assertEquals("", activity.getInstalledBundleIds("{\"AndroidBundleIdList\":["));
	}

	@Test
	public void surveyResultReachesTheGame()
	{
		ActivityController<JigsawPuzzlePlayerActivity> controller = Robolectric.buildActivity(JigsawPuzzlePlayerActivity.class).setup();
		JigsawPuzzlePlayerActivity activity = controller.get();
		activity.prepareSurveyMonkey("app", "HASH1");
		activity.showSurvey();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// showSurvey starts the survey for a result under SM_REQUEST_CODE, which is how the result
		// is matched later.
		assertEquals(JigsawPuzzlePlayerActivity.SM_REQUEST_CODE, request.requestCode);

		Activity survey = Robolectric.buildActivity(SurveyActivity.class, request.intent).setup().get();
		// Backing out of SurveyActivity sets its own result code and intent, which are then handed
		// back to the player.
		survey.onBackPressed();
		shadowOf(activity).receiveResult(request.intent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
		// RESULT_OK with no data counts as Success, so the game gets one message per result, in
		// arrival order.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("SurveyManager OnSurveyFinished Survey cancelled by the user",
				"SurveyManager OnSurveyFinished Success"), messages);
	}

	@Test
	public void otherResultsAreNotSurveysAndAResultWithoutErrorFails()
	{
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		// A request code other than SM_REQUEST_CODE sends nothing to SurveyManager, whatever its
		// result or data.
		activity.onActivityResult(64207, Activity.RESULT_CANCELED, new Intent());
		activity.onActivityResult(64207, Activity.RESULT_OK, null);
		// A cancelled survey result whose intent carries no error is reported as Failed.
		activity.onActivityResult(JigsawPuzzlePlayerActivity.SM_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
		assertEquals(Arrays.asList("SurveyManager OnSurveyFinished Failed"), messages);
	}

	@Test
	public void appSettingsOpenForThisPackage()
	{
		JigsawPuzzlePlayerActivity activity = launch(new Intent());
		activity.openAppSettings();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// The data URI names this app's package, so the settings page opened is this app's details
		// page.
		assertEquals("package:com.zalberel.jigsawpuzzle", started.getDataString());
		// The intent has no explicit component, so the system resolves the settings screen from
		// the action.
		assertFalse(started.getComponent() != null);
	}
}
