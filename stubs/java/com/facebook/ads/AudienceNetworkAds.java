// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; initialisation always succeeds.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Starts the SDK. */
public final class AudienceNetworkAds
{
	/** Told once the SDK has started. */
	public interface InitListener
	{
		/**
		 * The InitResult here has no methods, while Meta's gives isSuccess and getMessage.
		 */
		void onInitialized(InitResult result);
	}

	/** The outcome of initialisation. */
	public interface InitResult
	{
	}

	/** Collects the init settings; initialize() starts the SDK. */
	public static final class InitSettingsBuilder
	{
		private InitListener listener;

		private InitSettingsBuilder()
		{
		}

		public InitSettingsBuilder withInitListener(InitListener listener)
		{
			this.listener = listener;
			return this;
		}

		public void initialize()
		{
			final InitListener listener = this.listener;
			new Handler(Looper.getMainLooper()).post(() -> {
				initialized = true;
				if (listener != null)
					listener.onInitialized(new InitResult()
					{
					});
			});
		}
	}

	private static volatile boolean initialized;

	private AudienceNetworkAds()
	{
	}

	public static boolean isInitialized(Context context)
	{
		return initialized;
	}

	public static InitSettingsBuilder buildInitSettings(Context context)
	{
		return new InitSettingsBuilder();
	}
}
