/*
 * Checks under Robolectric that Leanplum actions reach the Unity game as messages. setUp points
 * UnityPlayer.messageHandler at a list that records each (object, method, message) call and then
 * calls SetupMessages. The first test shows that this sends ActionSetUpSuccess first, and the
 * later tests count the messages for their fired actions from index 1.
 */
package com.cyreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.leanplum.Leanplum;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JIGMessagesTest
{
	/**
	 * Filled by the handler set in setUp; JUnit makes a new test instance for each test, so every
	 * test starts with an empty list.
	 */
	private final List<String[]> messages = new ArrayList<>();

	@Before
	public void setUp()
	{
		UnityPlayer.messageHandler = (object, method, message) -> messages.add(new String[] {object, method, message});
		JIGMessages.SetupMessages();
	}

	@Test
	public void firedActionsReachTheGame()
	{
		assertEquals("ActionSetUpSuccess", messages.get(0)[1]);
		Map<String, Object> values = new HashMap<>();
		values.put("Pack ID", 12);
		// Pack ID goes in as the int 12 and reaches the game as the string "12".
		assertTrue(Leanplum.triggerAction("Action: Go To Pack", values));
		assertEquals("LeanplumAnalyticsProvider", messages.get(1)[0]);
		assertEquals("GoToPackAction", messages.get(1)[1]);
		assertEquals("12", messages.get(1)[2]);

		values.clear();
		values.put("Message ID", "m1");
		values.put("Reward.Enable", true);
		Leanplum.triggerAction("Action: Reward", values);
		// The reward arrives as a JSON string: the boolean true is sent as "1", and One Time Only,
		// which the test never sets, is sent as "0".
		JsonObject reward = JsonParser.parseString(messages.get(2)[2]).getAsJsonObject();
		assertEquals("m1", reward.get("Message ID").getAsString());
		assertEquals("1", reward.get("Reward.Enable").getAsString());
		assertEquals("0", reward.get("Reward.One Time Only").getAsString());
	}

	@Test
	public void performIAMActionRunsTheStoredMessagesAction()
	{
		Map<String, Object> values = new HashMap<>();
		values.put("Message ID", "promo1");
		values.put("Close Button.Action", "Action: Close");
		values.put("Close Button.Action.Tracking UID", "t9");
		Leanplum.triggerAction("Promo Module: Generic", values);
		assertEquals("OpenPromoModuleGeneric", messages.get(1)[1]);

		// An unknown message id sends nothing, so only the setup and promo messages are in the
		// list.
		JIGMessages.PerformIAMAction("Close Button.Action", "unknown");
		assertEquals(2, messages.size());
		// With a known id, the stored Close Button action runs as IAMCloseAction and carries the
		// Tracking UID that was set under that action's key.
		JIGMessages.PerformIAMAction("Close Button.Action", "promo1");
		assertEquals("IAMCloseAction", messages.get(2)[1]);
		assertEquals("t9", JsonParser.parseString(messages.get(2)[2]).getAsJsonObject().get("Tracking UID").getAsString());
	}

	@Test
	public void rewardMessageButtonActionsRunThroughPerformIAMAction()
	{
		Map<String, Object> values = new HashMap<>();
		values.put("Message ID", "reward1");
		values.put("Accept Button.Action", "Action: Close");
		values.put("Accept Button.Action.Tracking UID", "r7");
		Leanplum.triggerAction("Message: Reward", values);
		assertEquals("RewardMessage", messages.get(1)[1]);

		// Reward messages keep their button actions in the same way, so Accept Button.Action runs
		// and carries its own Tracking UID.
		JIGMessages.PerformIAMAction("Accept Button.Action", "reward1");
		assertEquals("IAMCloseAction", messages.get(2)[1]);
		assertEquals("r7", JsonParser.parseString(messages.get(2)[2]).getAsJsonObject().get("Tracking UID").getAsString());
	}
}
