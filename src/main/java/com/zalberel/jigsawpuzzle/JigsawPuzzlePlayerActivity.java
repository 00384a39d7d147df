/*
 * Hosts the Unity player and exposes Java helpers that Unity calls, sending results back with
 * UnitySendMessage to the "SurveyManager" and "_LoadingManager" objects. A deep link from the
 * launch intent or a later one is URL-decoded, its query value Base64-decoded and AES-decrypted,
 * and kept in deeplinkPath until getDeepLinkPath reads and clears it. Permission helpers report
 * Success or Failed straight away, or show a dialog that leads to a system request. Other helpers
 * mute and restore music volume with a saved level, launch a survey whose result comes back
 * through onActivityResult, share a photo, check which apps are installed, and open this app's
 * settings page.
 */
package com.zalberel.jigsawpuzzle;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.prime31.UnityPlayerNativeActivity;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JigsawPuzzlePlayerActivity extends UnityPlayerNativeActivity
{
	private static final String EXTRA_FROM = "google.message_id";
	private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
	private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";

	
	/**
	 * One request code is shared by every permission request in this class, so
	 * onRequestPermissionsResult cannot tell them apart; it only logs the results.
	 */
	private final int MY_PERMISSIONS_REQUEST_CODE = 55555;

	private AudioManager audioManager;
    /**
     * -999 marks "not suppressed"; any other value is the music volume saved by suppressAudio for
     * unsuppressAudio to restore.
     */
    private int audioVolume = -999;
    
    /**
     * Holds the last decrypted deep link until getDeepLinkPath takes it; empty means nothing is
     * pending.
     */
    private String deeplinkPath = "";

    private SurveyMonkey survey = new SurveyMonkey();
    /**
     * Passed to startSMFeedbackActivityForResult in showSurvey and matched in onActivityResult to
     * pick out the survey result.
     */
    public static final int SM_REQUEST_CODE = 0;
    public static final String SM_ERROR = "smError";
    public static final String SM_RESPONDENT = "smRespondent";

    /**
     * Set by prepareSurveyMonkey; showSurvey passes the hash, so prepareSurveyMonkey has to run
     * first or the survey starts with an empty hash.
     */
    private String _surveyHash = "";
    private String _sampleApp = "";
    
    
   	@Override
	protected void onNewIntent(Intent intent)
	{
		// A deep link that arrives while the activity is running takes the same parsing path as
		// the launch intent; setIntent is not called, so getIntent still returns the launch
		// intent.
		onDeepLink(intent);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	
	Log.d("UnityActivity","onCreate called");
	 if( mUnityPlayer!= null)
	 {
	 	// forcing the unity player to quit
	 	mUnityPlayer.quit();
	 	mUnityPlayer=null;
	 }
	 
	super.onCreate(savedInstanceState);

	int permissionInternet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
	int permissionNetworkState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
	int permissionW = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	int permissionR = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
	
	
	// Only network state and internet are requested at launch; location and storage are asked for
	// later through the notice and request methods.
	List<String> permissionsList = new ArrayList<String>();
	
	Log.d("UnityActivity","NetworkState Permission Check : " + permissionNetworkState);
	if(permissionNetworkState != PackageManager.PERMISSION_GRANTED) {
		permissionsList.add(Manifest.permission.ACCESS_NETWORK_STATE);
	}
	Log.d("UnityActivity","Internet Permission Check : " + permissionInternet);
	if(permissionInternet != PackageManager.PERMISSION_GRANTED) {
		permissionsList.add(Manifest.permission.INTERNET);
	}
	

	String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
	// No request is made when every checked permission is already granted.
	if(permissions.length > 0) {
		ActivityCompat.requestPermissions(this, permissions,MY_PERMISSIONS_REQUEST_CODE);
	}

	audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	
	// The launch intent's deep link, if any, is parsed here and waits in deeplinkPath.
	onDeepLink(getIntent());
	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are left to the superclass only.
		if(requestCode != SM_REQUEST_CODE)
		{
			return;
		}
		if(resultCode == RESULT_OK)
		{
			UnityPlayer.UnitySendMessage("SurveyManager", "OnSurveyFinished","Success");
		}
		else
		{
			// When the result is not OK, "Failed" is sent unless the returned data carries an
			// SMError, whose description is sent instead.
			String errorDescription = "Failed";
            if(data != null)
            {
                SMError error = (SMError) data.getSerializableExtra(SM_ERROR);
                if(error != null)
                {
                    errorDescription = error.getDescription();
                }
                Log.d("UnityActivity","SMError: " + errorDescription);
            }
            UnityPlayer.UnitySendMessage("SurveyManager", "OnSurveyFinished",errorDescription);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		this.isFinishing();
		super.onDestroy();
	}
	
   protected void onDeepLink(Intent intent) {
		String action = intent.getAction();
		
		if(Intent.ACTION_VIEW.equals(action))
		{
		String dataStr = intent.getDataString();
			if(dataStr != null)
			{
				try
				{
					// The whole string is URL-decoded before it is split, so percent-encoded '?'
					// and '=' act as delimiters afterwards.
					dataStr = URLDecoder.decode(dataStr, StandardCharsets.UTF_8.name());
				
					int questionMarkIndex = dataStr.indexOf('?');
					if(questionMarkIndex != -1)
					{
						String params = dataStr.substring(questionMarkIndex+1, dataStr.length());
						String[] paramsSplit = params.split("=",2);
						
						if(paramsSplit.length == 2)
						{
							byte[] decodedParamBytes = Base64.decode(paramsSplit[1], Base64.NO_PADDING);

							// decrypt returns null on any crypto failure, and then the previously
							// stored deeplinkPath is left unchanged.
							String deeplink = decrypt(decodedParamBytes, "DEEPLINK_KEY_PLACEHOLDER");
								
							if(deeplink != null)
							{
								deeplinkPath = deeplink;
							}
						}
						else
						{
							Log.d("UnityActivity","Deep link: "+dataStr+" is wrongly formatted (check =)");
						}
					}
					else
					{
						Log.d("UnityActivity","Deep link: "+dataStr+" is wrongly formatted (check ?)");
					}
				
				}
				catch(UnsupportedEncodingException | IllegalArgumentException e)
				{
				Log.d("UnityActivity","Deep link: "+dataStr+ " caused " + e);
				}
			}
		}
	}
	
	/**
	 * AES in CBC mode with PKCS5 padding and a fixed 16-byte IV, one AES block. The key string's
	 * UTF-8 bytes are cut or zero-filled to exactly 32 bytes, giving an AES-256 key; for example,
	 * a 24-byte key string gets 8 zero bytes appended. The plaintext is turned into a String with
	 * the platform default charset. Any exception listed below is logged and the method returns
	 * null.
	 */
	private static String decrypt(byte[] cipherText, String key){
		Cipher cipher;

		try {
			byte[]  ivBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

			IvParameterSpec iv = new IvParameterSpec(ivBytes);
			byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 32);

			SecretKeySpec decryptKey = new SecretKeySpec(keyBytes, "AES");

			cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

			cipher.init(Cipher.DECRYPT_MODE, decryptKey,iv);

			return new String(cipher.doFinal(cipherText));
			} 
			catch (NoSuchAlgorithmException ex) {
			Log.d("UnityActivity", ex.toString());
			} 
			catch (UnsupportedEncodingException ex) {
				Log.d("UnityActivity", ex.toString());
			} 
			catch (NoSuchPaddingException ex) {
			Log.d("UnityActivity", ex.toString());
			} 
			catch (InvalidKeyException ex) {
			Log.d("UnityActivity", ex.toString());
			} 
			catch (BadPaddingException ex) {
				Log.d("UnityActivity", ex.toString());
			} 
			catch (IllegalBlockSizeException ex) {
				Log.d("UnityActivity", ex.toString());
			} 
			catch (InvalidAlgorithmParameterException ex) {
			Log.d("UnityActivity", ex.toString());
			} 

			return null;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
			// Only logs each result; grantResults is read at the same index as permissions. No
			// Unity message is sent from here.
			for(int i=0;i<permissions.length;i++)
			{
				Log.d("UnityActivity","permission granted for: " + permissions[i] +" result is " + grantResults[i]);
			}
			
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Sends "Success" if coarse location is already granted. Otherwise, when the system suggests a
	 * rationale or alwaysShow is true, a dialog is shown whose Ok button starts the permission
	 * request; if neither holds, "Failed" is sent. The outcome of that request is not reported to
	 * Unity by this class.
	 */
	public void showLocationPermissionNotice(String header, String text,boolean alwaysShow)
	{
		Log.d("UnityActivity","showLocationPermissionNotice");
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

		if(permission ==  PackageManager.PERMISSION_GRANTED)
		{
			//already granted or theres no need to ask (default granted)
			UnityPlayer.UnitySendMessage("_LoadingManager", "HasLocationPermission","Success");
		}
		else
		{
			boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
			Log.d("UnityActivity","shouldShowRequestPermissionRationale: "+showRequest);
			if(showRequest || alwaysShow)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(JigsawPuzzlePlayerActivity.this);
				// The dialog cannot be cancelled, so Ok, which always leads to the request, is the
				// only way to dismiss it.
				builder.setCancelable(false);
				builder.setTitle(header);
				builder.setMessage(text);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				showLocationPermissionRequest();
				}
			});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				//not granted, and no notice asked for
				UnityPlayer.UnitySendMessage("_LoadingManager", "HasLocationPermission","Failed");
			}

		}
	}
	public void showExternalStoragePermissionNotice(String header, String text,boolean alwaysShow)
	{
		Log.d("UnityActivity","showExternalStoragePermissionNotice");
		int permissionW = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionR = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

		// Success needs both read and write storage to be granted; if either is missing, the
		// dialog or Failed path is taken.
		if(permissionR ==  PackageManager.PERMISSION_GRANTED && permissionW ==  PackageManager.PERMISSION_GRANTED)
		{
			//already granted or theres no need to ask (default granted)
			UnityPlayer.UnitySendMessage("_LoadingManager", "HasExternalStoragePermission","Success");
		}
		else
		{
			// Only the write permission's rationale flag is checked here.
			boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(showRequest || alwaysShow)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(JigsawPuzzlePlayerActivity.this);
				builder.setCancelable(false);
				builder.setTitle(header);
				builder.setMessage(text);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					showExternalPermissionRequest();
				}
			});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				//not granted, and no notice asked for
				UnityPlayer.UnitySendMessage("_LoadingManager", "HasExternalStoragePermission","Failed");
			}

		}
	}
	public void showLocationPermissionRequest()
	{
		List<String> permissionsList = new ArrayList<String>();
		
		permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		
		// The list always holds exactly one entry, so the request below is always made.
		String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
		if(permissions.length > 0) {
			ActivityCompat.requestPermissions(this, permissions,MY_PERMISSIONS_REQUEST_CODE);
		}
	}
	
	public void showExternalPermissionRequest()
	{
		// Asks only for whichever of the two storage permissions is still missing, in a single
		// request.
		int permissionW = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionR = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		
		List<String> permissionsList = new ArrayList<String>();
		
		Log.d("UnityActivity","Read Storage Permission Check : " + permissionR);
		if(permissionR != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		Log.d("UnityActivity","Storage Permission Check : " + permissionW);
		if(permissionW != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
		if(permissions.length > 0) {
			ActivityCompat.requestPermissions(this, permissions,MY_PERMISSIONS_REQUEST_CODE);
		}
	}
	
	/**
	 * Collects whichever of the five permissions are missing and asks for them all in one system
	 * request; nothing is requested if all are granted.
	 */
	public void showPermissionsRequest()
	{
		int permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		int permissionInternet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
		int permissionNetworkState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
		int permissionW = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionR = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		
		
		List<String> permissionsList = new ArrayList<String>();
		
		Log.d("UnityActivity","Location Permission Check : " + permissionLocation);
		if(permissionLocation != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		Log.d("UnityActivity","NetworkState Permission Check : " + permissionNetworkState);
		if(permissionNetworkState != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		Log.d("UnityActivity","Internet Permission Check : " + permissionInternet);
		if(permissionInternet != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.INTERNET);
		}
		
		Log.d("UnityActivity","Read Storage Permission Check : " + permissionR);
		if(permissionR != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		Log.d("UnityActivity","Storage Permission Check : " + permissionW);
		if(permissionW != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
		if(permissions.length > 0) {
			ActivityCompat.requestPermissions(this, permissions,MY_PERMISSIONS_REQUEST_CODE);
		}
	}
	
	public int getVersionCode()
	{
		// Stays 0 if the package lookup throws NameNotFoundException, which is silently ignored.
		int code = 0;
		
		PackageManager manager = getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
				code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		return code;
	}

	public boolean isTablet(Context context) {
		// The mask keeps only the screen-size bits; because the size constants rise from small to
		// xlarge, both large and xlarge screens count as tablets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Saves the current music volume and then lowers it one step per saved unit. For example,
	 * volume 7 gives 7 ADJUST_LOWER calls and ends at 0. Flag 0 shows no volume UI. While a saved
	 * value exists, further calls return early, so the saved level is not overwritten with 0.
	 */
	public void suppressAudio() {
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(audioVolume != -999) {
			Log.d("UnityActivity", "audioManager already supressed volume = " + currentVolume);
			return;
		}

		audioVolume = currentVolume;
		for (int i = 0; i < audioVolume; i++) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
		}
		Log.d("UnityActivity", "audioManager supressed to " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

	}

	public void unsuppressAudio() {
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(audioVolume == -999) {
			Log.d("UnityActivity", "audioManager not supressed volume = " + currentVolume);
			return;
		}
		// The saved level is restored only if the volume is still 0; if it was changed in the
		// meantime it is left as is. Either way the sentinel is reset below, so the saved level is
		// dropped.
		if(currentVolume == 0) {
			for (int i = 0; i < audioVolume; i++) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
			}

		}
		Log.d("UnityActivity", "audioManager unsupressed to " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		audioVolume = -999;
	}
	
	/**
	 * Decodes the file into a bitmap and opens the share dialog with that single photo.
	 */
	public void sharePhoto(String path)
    {
        Bitmap image = BitmapFactory.decodeFile(path);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();

        // ShareDialog is a facebook sdk class
        ShareDialog.show
                (this, new SharePhotoContent.Builder().addPhoto(photo).build());
    }
	
	/**
	 * The read is one-shot: the value is returned and cleared, so a second call returns "" until
	 * another deep link is parsed.
	 */
	public String getDeepLinkPath()
	{
		String path = deeplinkPath;
		deeplinkPath = "";
		
		return path;
	}
	
	/**
	 * Expects JSON such as {"AndroidBundleIdList":[{"com.a.b":"A"},{"com.c.d":"C"}]}. If only
	 * com.a.b has a launch intent, the result is ["A"]. The input is parsed with json-simple and
	 * the output written with org.json. A parse error is logged and "" is returned.
	 */
	public String getInstalledBundleIds(String appsCollection)
	{
		String bundles = "";
		
		JSONParser parser = new JSONParser();
		try {
		JSONObject jsonObject = (JSONObject) parser.parse(appsCollection);
		JSONArray bundleIdList = (JSONArray) jsonObject.get("AndroidBundleIdList");
		
		final PackageManager pm = getApplicationContext().getPackageManager();
		
		ArrayList<String> installedBundles = new ArrayList<String>();
		
		for(int i = 0; i < bundleIdList.size(); i++)
		{
			JSONObject dict = (JSONObject) bundleIdList.get(i);
			// each key is a package name, its value is what gets reported when installed
			for(Object key : dict.keySet())
			{
				String bundleId = (String) key;
				
				// A package counts as installed only if it has a launchable activity; an installed
				// package without one is treated as absent.
				Intent launchIntent = pm.getLaunchIntentForPackage(bundleId);
				if(launchIntent != null)
				{
					String val = (String) dict.get(key);
					installedBundles.add(val);
				}
			}
			
		}
		
		org.json.JSONArray jsonArray = new org.json.JSONArray(installedBundles);
		bundles = jsonArray.toString();
		
		}
		catch (ParseException pe)
		{
			Log.d("UnityActivity","parse exception position: " + pe.getPosition());
			Log.d("UnityActivity", pe.toString());
		}
		
		
		return bundles;
		
	}

    /**
     * Only stores the values; showSurvey reads _surveyHash when it launches.
     */
    public void prepareSurveyMonkey(String sampleApp, String surveyHash)
    {
        _sampleApp = sampleApp;
        _surveyHash = surveyHash;
    }

    public void showSurvey()
    {
        // The result returns through onActivityResult with SM_REQUEST_CODE.
        survey.startSMFeedbackActivityForResult(JigsawPuzzlePlayerActivity.this, SM_REQUEST_CODE, _surveyHash);
    }

    public void openAppSettings() {
        // Open the Android Settings screen for this app.
        final String packageName = getPackageName();
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK opens the settings screen in its own task instead of on top of this activity's
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
