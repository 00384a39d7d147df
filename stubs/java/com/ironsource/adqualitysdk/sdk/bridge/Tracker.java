// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import java.util.ArrayList;
import java.util.List;

/** Keeps the classes, interfaces, targets and objects it was built with. */
public class Tracker
{
	private List<Class<?>> classes;
	private List<Class<?>> interfaces;
	private List<Class<?>> targets;
	private List<NativeObject> objects;

	private Tracker()
	{
	}

	/** Collects what is added to it and builds a Tracker from it. */
	public static class TrackerFactory
	{
		private final List<Class<?>> classes = new ArrayList<>();
		private final List<Class<?>> interfaces = new ArrayList<>();
		private final List<Class<?>> targets = new ArrayList<>();
		private final List<NativeObject> objects = new ArrayList<>();

		public TrackerFactory()
		{
		}

		public void addClass(Class<?> type)
		{
			classes.add(type);
		}

		public void addInterface(Class<?> type)
		{
			interfaces.add(type);
		}

		public void addTarget(Class<?> type)
		{
			targets.add(type);
		}

		public void addObject(NativeObject object)
		{
			objects.add(object);
		}

		public Tracker create()
		{
			Tracker tracker = new Tracker();
			tracker.classes = new ArrayList<>(classes);
			tracker.interfaces = new ArrayList<>(interfaces);
			tracker.targets = new ArrayList<>(targets);
			tracker.objects = new ArrayList<>(objects);
			return tracker;
		}
	}
}
