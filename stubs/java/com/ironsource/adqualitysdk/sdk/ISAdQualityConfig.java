// Stand-in for the ironSource Ad Quality SDK public API (com.ironsource.adqualitysdk.sdk): nothing is
// measured or sent; it keeps what it is given and logs it.
package com.ironsource.adqualitysdk.sdk;

/** The settings IronSourceAdQuality.initialize takes; made with its Builder. */
public class ISAdQualityConfig
{
	final String userId;
	final boolean testMode;
	final ISAdQualityLogLevel logLevel;

	private ISAdQualityConfig(Builder builder)
	{
		userId = builder.userId;
		testMode = builder.testMode;
		logLevel = builder.logLevel;
	}

	@Override
	public String toString()
	{
		return "userId=" + userId + ", testMode=" + testMode + ", logLevel=" + logLevel;
	}

	/** Collects the settings. */
	public static class Builder
	{
		private String userId;
		private boolean testMode;
		private ISAdQualityLogLevel logLevel = ISAdQualityLogLevel.INFO;

		public Builder()
		{
		}

		public Builder setUserId(String userId)
		{
			this.userId = userId;
			return this;
		}

		public Builder setTestMode(boolean testMode)
		{
			this.testMode = testMode;
			return this;
		}

		public Builder setLogLevel(ISAdQualityLogLevel logLevel)
		{
			this.logLevel = logLevel;
			return this;
		}

		public ISAdQualityConfig build()
		{
			return new ISAdQualityConfig(this);
		}
	}
}
