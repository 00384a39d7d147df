// Stand-in for the Unity engine's player view (unity-classes.jar): the engine is not part of this
// project. Messages sent to the game go to the handler that the host example sets, which prints them.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	/** Receives each message sent to a game object. */
	public interface MessageHandler
	{
		void onMessage(String gameObject, String method, String message);
	}

	public static Activity currentActivity;
	public static MessageHandler messageHandler;

	public UnityPlayer(Context context)
	{
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		if (messageHandler != null)
			messageHandler.onMessage(gameObject, method, message);
	}

	/**
	 * Only clears currentActivity here; the real player shuts the engine down.
	 */
	public void quit()
	{
		if (currentActivity == getContext())
			currentActivity = null;
	}
}
