package com.cyreno.mwx2;

/**
 * Callbacks an app implements to follow a rewarded ad from load or failure through show, click and
 * dismissal, plus a callback carrying the reward to grant.
 */
public interface MWXRewardableListener {
	
	public void onRewardableLoaded( MWXRewardable rewardVideo );
	
	public void onRewardableFailed( MWXRewardable rewardVideo );
	
	public void onRewardableShow( MWXRewardable rewardVideo );
	
	public void onRewardableShown( MWXRewardable rewardVideo );
	
	public void onRewardableClicked( MWXRewardable rewardVideo );
	
	public void onRewardableDismissed( MWXRewardable rewardVideo );
	
	public void onRewardableRewardUser( MWXRewardable rewardVideo, MWXReward reward );
	
}
