/*
 * Each callback names the reporting MraidView; onExpand and onOpen also pass a URL, and onBridge
 * passes a command with its string arguments.
 */
package com.cyreno.mwx2.internal.mraid;

import android.net.Uri;

import java.util.Map;

/**
 * What an MraidView reports to its controller.
 */
public interface MraidViewListener {
	void onLoaded(MraidView view);

	void onFailed(MraidView view);

	void onBridge(MraidView view, String command, Map<String, String> args);

	void onReorient(MraidView view);

	void onExpand(MraidView view, Uri url);

	void onClose(MraidView view);

	void onResize(MraidView view);

	void onOpen(MraidView view, Uri url);
}
