package com.cyreno.mwx2.internal.mraid;

/**
 * The parts of the screen an expanded banner changes and restores; each value is a distinct key.
 */
public enum ScreenState {
	FULL_SCREEN_FLAG(1),
	FORCE_NOT_FULLSCREEN_FLAG(2),
	ACTION_BAR_ENABLED(3),
	SUPPORT_ACTION_BAR_ENABLED(4),
	TITLE_BAR_ENABLED(5),
	SYSTEM_UI_VISIBILITY(6);

	/**
	 * Used as keys for saved screen settings; new values must stay distinct.
	 */
	private final int value;

	ScreenState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
