package com.cyreno.mwx2.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MraidViewTest
{
	@Test
	public void bridgeCommandsAreParsedIntoTheViewAndItsListener()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MraidView view = new MraidView(activity, new Rect(0, 0, 320, 50), MraidPlacementType.INLINE, null);
		List<String> calls = new ArrayList<>();
		view.setListener((MraidViewListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MraidViewListener.class},
				(proxy, method, args) -> calls.add(method.getName() + (method.getName().equals("onBridge") ? " " + args[1] + " " + args[2] : ""))));
		view.webView.loadDataWithBaseUrl("http://localhost", "<html></html>", "text/html", "utf-8", null);

		for (String url : new String[] {
				"mwx://precachecomplete",
				"mraid://load",
				"mraid://resizeProperties?offsetX=1&offsetY=2&width=30&height=40&customClosePosition=bottom-left&allowOffscreen=false&useCustomClose=true",
				"mraid://expandProperties?width=300&height=250&useCustomClose=true",
				"mraid://orientationProperties?allowOrientationChange=false&forceOrientation=landscape",
				"mraid://MNReward?type=gems&amount=3"})
			shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView, url);

		assertFalse((Boolean) ReflectionHelpers.getField(view, "allowOffscreen"));
		assertEquals(MraidButtonPosition.BOTTOM_LEFT, ReflectionHelpers.getField(view, "customClosePosition"));
		assertEquals(new Rect(1, 2, 31, 42), ReflectionHelpers.getField(view, "resizePosition"));
		assertEquals(new Rect(0, 0, 300, 250), ReflectionHelpers.getField(view, "expandSize"));
		assertTrue((Boolean) ReflectionHelpers.getField(view, "useCustomClose"));
		assertFalse(view.allowOrientationChange);
		assertEquals(MraidOrientation.LANDSCAPE, view.forceOrientation);
		assertEquals(MraidState.DEFAULT, ReflectionHelpers.getField(view, "state"));
		assertEquals(List.of("onLoaded", "onReorient", "onBridge MNReward {amount=3, type=gems}"), calls);
	}
}
