// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): no real network; every ad comes
// from the local stand-in.
package com.unity3d.ads;

/** Options of a show: the id given to the load whose ad to show. */
public class UnityAdsShowOptions
{
	String objectId;

	public UnityAdsShowOptions()
	{
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}
}
