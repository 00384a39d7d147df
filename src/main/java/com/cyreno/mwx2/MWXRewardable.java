/*
 * Abstract rewarded ad handle with static factories that all delegate to Rewardable.getRewardable.
 * Keywords can be given as a map, as a JSON object string, or not at all, along with a Context or
 * a ViewGroup whose context is used. Subclasses load, including from a ready payload string, and
 * show and clean up. This class keeps only a lazily created list of bidder infos.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Rewardable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MWXRewardable {
	
	/**
	 * Null until the first addBidderInfo call.
	 */
	protected ArrayList<MWXBidderInfo> bidderInfo;
	
	public abstract void setListener( MWXRewardableListener listener );
	
	public abstract void setHostname( String secondaryHost );

	public abstract void loadAd();
	public abstract void loadAd( Map<String,String> contextualKeywords );
	public abstract void loadAdFromActivity( Activity activity );
	public abstract void loadAdPayload( String adPayload );

	public abstract boolean isAdReady();
	public abstract void showAd();
	
	public abstract AdResponse getAdResponse(); 
	
	public abstract void cleanup();

	public void addBidderInfo( MWXBidderInfo bidderInfo ) {
		
		// The list is created on first use, and entries are added as given, including duplicates.
		if( this.bidderInfo == null ) {
			this.bidderInfo = new ArrayList<MWXBidderInfo>();
		}
		
		this.bidderInfo.add( bidderInfo );
		
	}
	
	public static MWXRewardable getRewardable( Context context, String placementKey, Map<String,String> contextualKeywords ) {
		return Rewardable.getRewardable( context, placementKey, contextualKeywords );
	}
	
	/**
	 * Takes keywords as a JSON object string; if it is null or not valid JSON the ad is made with
	 * no keywords.
	 */
	public static Rewardable getRewardableWithKeywordsString( Context context, String placementKey, String contextualKeywords ) {
		
		if( contextualKeywords == null ) {
			return Rewardable.getRewardable( context, placementKey, null );
		}
		try {
			
			JSONObject keywordsObject = new JSONObject( contextualKeywords );
			Iterator<String> keyList = keywordsObject.keys();
			
			HashMap<String,String> keywordsMap = new HashMap<String,String>();
			while( keyList.hasNext() ) {
				String key = keyList.next();
				keywordsMap.put( key, keywordsObject.getString(key) );
			}
			
			return Rewardable.getRewardable( context, placementKey, keywordsMap );
			
		} catch( JSONException je ) {
			return Rewardable.getRewardable( context, placementKey, null );
		}
	}
	
	/**
	 * Only the container's context is used.
	 */
	public static MWXRewardable getRewardable( ViewGroup container, String placementKey, Map<String,String> contextualKeywords ) {
		return Rewardable.getRewardable( container.getContext(), placementKey, contextualKeywords );
	}
	
	public static MWXRewardable getRewardable( Context context, String placementKey ) {
		return getRewardable( context, placementKey, null );
	}
	
	public static MWXRewardable getRewardable( ViewGroup container, String placementKey ) {
		return getRewardable( container.getContext(), placementKey, null );
	}
	
	/**
	 * Public field, never set here.
	 */
	public Activity unityActivity;
	
}
