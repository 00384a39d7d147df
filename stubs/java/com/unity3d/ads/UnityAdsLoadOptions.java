// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): no real network; every ad comes
// from the local stand-in.
package com.unity3d.ads;

/** Options of a load: the bid payload to load and an id that ties the show to this load. */
public class UnityAdsLoadOptions
{
	String adMarkup;
	String objectId;

	public UnityAdsLoadOptions()
	{
	}

	public void setAdMarkup(String adMarkup)
	{
		this.adMarkup = adMarkup;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}
}
