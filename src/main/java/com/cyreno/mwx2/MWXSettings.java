/*
 * Keeps process-wide SDK settings in static fields and starts a session once. startSession stores
 * the context and host and sets the user agent, then looks up the app set id. Whether that lookup
 * succeeds, fails or throws, it posts a startsession request on a background thread. The location,
 * prefetch and delay values are static getters and setters.
 */
package com.cyreno.mwx2;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

final public class MWXSettings {
	
	public static final String SDK_VERSION = "7.0.2.28";
	public static final String API_VERSION = "6";
	
	private static final int DEFAULT_LOCATION_PRECISION = 6;
	
	private static LocationSetting LOCATION_SETTING = LocationSetting.DISABLED;
	private static int LOCATION_PRECISION = DEFAULT_LOCATION_PRECISION;
	private static boolean PREFETCH = false;
	
	private static int mwxDelay = 0;
	
	/**
	 * Set by the first startSession call and never reset here.
	 */
	public static boolean startSessionSent = false;
	
	public static String tcfString = null;
	public static String addConsentString = null;
	public static String mwid = null;
	public static String countryISOCode = null;
	public static String appSetID;
	
	public static Context context;
	private static String primaryHost;
	
	private MWXSettings() {}

	public static LocationSetting getLocationSetting() {
		return LOCATION_SETTING;
	}
	
	public static void setLocationSetting( LocationSetting locationSetting ) {
		LOCATION_SETTING = locationSetting;
	}
	
	public static int getLocationPrecision() {
		return LOCATION_PRECISION;
	}
	
	public static void setLocationPrecision( int precision ) {
		LOCATION_PRECISION = precision;
	}
	
	public static boolean getPrefetch() {
		return PREFETCH;
	}
	
	public static void setPrefetch( boolean prefetch ) {
		PREFETCH = prefetch;
	}
	
	public static void startSession( final Context context, final String primaryHost ) {
		
		try {
			
			// Only the first call gets past here. The flag is set before any network work, so
			// calling again does not retry a failed request.
			if( startSessionSent ) {
				return;
			}
			MWXSettings.context = context;
			MWXSettings.primaryHost = primaryHost;
			
			startSessionSent = true;
			
			// The user agent is set on the caller's thread, before the background request is
			// built.
			RequestData.setUserAgent(context);
			
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground( String ... params ) {

					try {
						AdRequestUrlBuilder builder = new AdRequestUrlBuilder(
								context, "https://" + MWXSettings.primaryHost + "/ads/adserver/startsession", null, null );
						String url = builder.getAdRequestUrl();
						DefaultRequestHandler requestHandler = new DefaultRequestHandler( null, null, MWXContextualParamsUtil.AdType.NONE );
						RequestData requestData = RequestData.getInstance( context );
						requestHandler.httpPost(requestData, url);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute( String response ) {
				}
				
			};
			
			try {
				// The session request is sent once the app set id lookup finishes, whether it succeeds or not
				Task appSetTask = AppSet.getClient(context).getAppSetIdInfo();
				appSetTask.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
					@Override
					public void onSuccess(AppSetIdInfo appSetIdInfo) {
						// The id is stored before the task starts, so it is set by the time the
						// request is built.
						MWXSettings.appSetID = appSetIdInfo.getId();
						task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, (String)null );
					}
				});
				appSetTask.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// On failure appSetID stays unset, but the request is still sent.
						task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, (String)null );
					}
				});
			} catch( Throwable t ) {
				// If setting up the lookup throws, the request is sent at once.
				task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, (String)null );
			}
		} catch( Throwable t ) {
			t.printStackTrace();
		}
		
	}
	
	public static void setMWXDelay( int delay ) {
		// Caps the delay at 7, so 10 becomes 7; smaller values, including negatives, are kept.
		if( delay > 7 ) {
			delay = 7;
		}
		mwxDelay = delay;
	}
	
	public static int getMWXDelay() {
		return( mwxDelay );
	}
	
}
