// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import java.util.List;

/** A script session; it keeps the request and the settings it was created with. */
public class ScriptSession
{
	private SessionRequest request;
	private List<String> config;
	private int size;
	private int limit;
	private int retries;
	private boolean cache;
	private int priority;
	private int count;
	private boolean debug;
	private int delay;
	private boolean enabled;
	private int port;
	private boolean verbose;
	private boolean secure;
	private NativeObject nativeObject;

	private ScriptSession()
	{
	}

	/** Keeps the settings set on it and creates sessions with them. */
	public static class SessionFactory
	{
		private int limit;
		private int retries;
		private boolean cache;
		private int priority;
		private int count;
		private boolean debug;
		private int delay;
		private boolean enabled;
		private int port;
		private boolean verbose;
		private boolean secure;
		private NativeObject nativeObject;

		public SessionFactory()
		{
		}

		public void setLimit(int limit)
		{
			this.limit = limit;
		}

		public void setRetries(int retries)
		{
			this.retries = retries;
		}

		public void setCache(boolean cache)
		{
			this.cache = cache;
		}

		public void setPriority(int priority)
		{
			this.priority = priority;
		}

		public void setCount(int count)
		{
			this.count = count;
		}

		public void setDebug(boolean debug)
		{
			this.debug = debug;
		}

		public void setDelay(int delay)
		{
			this.delay = delay;
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		public void setVerbose(boolean verbose)
		{
			this.verbose = verbose;
		}

		public void setSecure(boolean secure)
		{
			this.secure = secure;
		}

		public void setNativeObject(NativeObject nativeObject)
		{
			this.nativeObject = nativeObject;
		}

		public ScriptSession create(SessionRequest request, List<String> config, int size)
		{
			ScriptSession session = new ScriptSession();
			session.request = request;
			session.config = config;
			session.size = size;
			session.limit = limit;
			session.retries = retries;
			session.cache = cache;
			session.priority = priority;
			session.count = count;
			session.debug = debug;
			session.delay = delay;
			session.enabled = enabled;
			session.port = port;
			session.verbose = verbose;
			session.secure = secure;
			session.nativeObject = nativeObject;
			return session;
		}
	}
}
