package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

/**
 * Hands interstitial controllers to MraidInterstitialActivity: a controller is kept under an int
 * id that travels in the activity's intent.
 */
public class MraidData {
	private static final MraidData instance = new MraidData();

	private final SparseArray<Object> data = new SparseArray<>();
	/**
	 * Ids only grow, so a removed id is not handed out again.
	 */
	private int nextId = 1;

	public static MraidData getInstance() {
		return instance;
	}

	public synchronized int set(Object value) {
		int id = nextId++;
		data.put(id, value);
		return id;
	}

	public synchronized Object get(int id) {
		return data.get(id);
	}

	/**
	 * SparseArray compares values by identity in a linear search; if one value is stored twice,
	 * only one entry goes.
	 */
	public synchronized void remove(Object value) {
		int index = data.indexOfValue(value);
		if (index >= 0) {
			data.removeAt(index);
		}
	}
}
