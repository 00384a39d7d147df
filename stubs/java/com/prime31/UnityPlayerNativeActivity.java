// Stand-in for the prime31 plugin's Unity player activity: it makes the engine's player view and
// shows it, and keeps UnityPlayer.currentActivity, as the engine's activity does.
package com.prime31;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		UnityPlayer.currentActivity = this;
	}

	@Override
	protected void onDestroy()
	{
		if (mUnityPlayer != null)
			mUnityPlayer.quit();
		super.onDestroy();
	}
}
