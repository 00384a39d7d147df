/*
 * Builds the ad request URL as one string: the endpoint with fixed version parameters, then
 * device, network, screen and app values from RequestData, then at most one identifier, keywords
 * and any extra parameters. Each value passes through Uri.encode, and optional values are dropped
 * when null or empty. AdRequestHandler calls getAdRequestUrl from its background task and posts
 * the request to the result.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.util.Locale;
import java.util.Map;

/**
 * PURPOSE
 * This object builds a request URL based on the exchange's preferred format.
 * 
 * DESIGN
 * This object internalizes decision criteria for building correct URL based
 * on app version, client SDK version, ad unit id, and what's set on device.
 */
public final class AdRequestUrlBuilder {
	
	/*
	 * 
	 *  ________________/ PRIVATE CONSTANTS \________________  
	 * 
	*/

	private static final String MW_MWX_ID_ONES = "11111111-1111-1111-1111-111111111111";
	/**
	 * An mwid equal to either of these constants is not sent as mwxid.
	 */
	private static final String MW_MWX_ID_ZEROS = "00000000-0000-0000-0000-000000000000";

	/*
	 * 
	 *  ________________/ PRIVATE VARIABLES \________________  
	 * 
	*/

	private Context context;
	/**
	 * Null or empty selects the default endpoint when the URL is built.
	 */
	private String hostname;
	private String adUnitId;
	private String keywords;
	/**
	 * Null until setExtraParams is called; while null or empty, no extra parameters are added.
	 */
	private Map<String, String> extraParams;

	/*
	 * 
	 *  ________________/ CONSTRUCTORS \________________  
	 * 
	*/

	/**
	 * Parameterized Constructor
	 * 
	 * @param context
	 * @param hostname Request endpoint; the default endpoint is used when null or empty.
	 * @param adUnitId
	 * @param keywords
	 */
	public AdRequestUrlBuilder(Context context, String hostname, String adUnitId, String keywords) {
		// Keeps the application context rather than the given one; context must not be null, since
		// it is dereferenced here.
		this.context = context.getApplicationContext();
		this.hostname = hostname;
		this.adUnitId = adUnitId;
		this.keywords = keywords;
	}

	/*
	 * 
	 *  ________________/ PUBLIC METHODS \________________  
	 * 
	*/

	/**
	 * Returns the ad request URL built from the endpoint and the device and app data.
	 */
	public synchronized String getAdRequestUrl() {
		
		// The values below are fetched each time the URL is built rather than cached in this
		// builder.
		RequestData requestData = RequestData.getInstance(this.context);
		String appVersion = requestData.getAppVersion();
		String networkOperator = requestData.getNetworkOperator();
		String udidStr = requestData.getUserIdentifier();
		String doNotTrackInt = requestData.isDoNotTrack() ? "1" : "0";
		String deviceStr = String.format(Locale.US,"%s,%s,%s", 
			requestData.getDeviceManufacturer(),
			requestData.getDeviceModel(),
			requestData.getDeviceProduct());
		// Only WIFI maps to "2"; every other network type maps to "3".
		String connectionInt = requestData.getNetworkType() == NetworkType.WIFI ? "2" : "3";
		String carrier = requestData.getNetworkOperatorName();
		String ISOCC = requestData.getIsoCountryCode();
		// The operator string is split after its third character: "310260" gives MCC "310" and MNC
		// "260", while a string of three or fewer characters gives an empty MNC, which is then
		// omitted.
		String MNC = (networkOperator == null) ? "" : networkOperator.substring( Math.min(3, networkOperator.length()) );
		String MCC = (networkOperator == null) ? "" : networkOperator.substring( 0, Math.min(3, networkOperator.length()) );
		String screenWidth = String.valueOf( requestData.getScreenWidth() );
		String screenHeight = String.valueOf( requestData.getScreenHeight() );
		String screenScale = String.valueOf( requestData.getDensity() );
		String orientationStr = requestData.getOrientation();
		String bundleId = requestData.getPackageName();
		String zone = requestData.getTimeZone();
		String gaid = AdvertisingInfoUtil.getGoogleAdvertisingID();
		
		StringBuilder sb = new StringBuilder();

		// The endpoint is followed directly by "?", so it should carry no query of its own; v, nv
		// and mr are fixed values and av is the app version.
		sb.append( String.format(Locale.US,"%s?v=%s&nv=%s&av=%s&mr=1",
			this.hostname != null && !"".equals( this.hostname) ? this.hostname : "https://api.adserver.example/ads/adserver/m/ad",
			"6",
			"7.0.2.28",
			appVersion));
		if (adUnitId != null) sb.append( String.format(Locale.US,"&id=%s",Uri.encode(adUnitId)) );
		sb.append( String.format(Locale.US,"&udid=%s",Uri.encode(udidStr)) );
		sb.append( String.format(Locale.US,"&dnt=%s",Uri.encode(doNotTrackInt)) );
		sb.append( String.format(Locale.US,"&dn=%s",Uri.encode(deviceStr)) );
		sb.append( String.format(Locale.US,"&ct=%s",Uri.encode(connectionInt)) );
		// Carrier, country code, MNC and MCC are optional and are appended only when non-empty.
		if ( carrier != null && carrier.length() > 0 )                        sb.append( String.format(Locale.US,"&cn=%s",Uri.encode(carrier)) );
		if ( ISOCC != null && ISOCC.length() > 0 )                            sb.append( String.format(Locale.US,"&iso=%s",Uri.encode(ISOCC)) );
		if ( MNC.length() > 0 )                                               sb.append( String.format(Locale.US,"&mnc=%s",Uri.encode(MNC)) );
		if ( MCC.length() > 0 )                                               sb.append( String.format(Locale.US,"&mcc=%s",Uri.encode(MCC)) );
		sb.append( String.format(Locale.US,"&w=%s",Uri.encode(screenWidth)) );
		sb.append( String.format(Locale.US,"&h=%s",Uri.encode(screenHeight)) );
		sb.append( String.format(Locale.US,"&sc=%s",Uri.encode(screenScale)) );
		sb.append( String.format(Locale.US,"&o=%s",Uri.encode(orientationStr)) );
		sb.append( String.format(Locale.US,"&bundle=%s",Uri.encode(bundleId)) );
		sb.append( String.format(Locale.US,"&z=%s",Uri.encode(zone)) );

		String mwid = MWXSettings.mwid;
		// At most one identifier is sent: mwxid when mwid is set and matches neither constant,
		// otherwise asid only when gaid is null or zero-filled and an app set id is present.
		if ( mwid != null && mwid.length() > 0 && !mwid.equals(MW_MWX_ID_ZEROS) && !mwid.equals(MW_MWX_ID_ONES)) {
			sb.append( String.format(Locale.US,"&mwxid=%s",Uri.encode(mwid)) );
		} else if ( (gaid == null || gaid.equals("00000000-0000-0000-0000-000000000000"))
				&& MWXSettings.appSetID != null && MWXSettings.appSetID.length() > 0 ) {
			// no usable advertising id, so fall back to the app set id
			sb.append( String.format(Locale.US,"&asid=%s",Uri.encode(MWXSettings.appSetID)) );
		}

		// The q parameter is present only when keywords are non-null; an empty string still yields
		// "&q=".
		if ( keywords != null ) {
			sb.append( String.format(Locale.US,"&q=%s",Uri.encode( (keywords != null) ? keywords : "")) );
		}

		// extra params
		if ( extraParams != null && !extraParams.isEmpty() ) {
			// Order follows the map's key set; key and value are both encoded, and a null value is
			// sent empty, so {"k": null} adds "&k=".
			for (String key : extraParams.keySet()) {
				String value = extraParams.get(key);
				sb.append( String.format(Locale.US,"&%s=%s",Uri.encode(key),Uri.encode((value != null) ? value : "")) );
			}
		}

		// done
		return sb.toString();
	}

	/**
	 * @param extraParams the extraParams to set
	 */
	protected void setExtraParams(Map<String,String> extraParams) {
		// Stores the reference, so later changes to the map appear in URLs built afterwards.
		this.extraParams = extraParams;
	}
}
