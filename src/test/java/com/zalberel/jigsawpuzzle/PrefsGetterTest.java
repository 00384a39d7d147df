/*
 * Tests that PrefsGetter reads the "JP_Settings" preferences and turns Base64 Java-serialized
 * values into JSON. Plain strings pass through unchanged, keys it does not list are left out, and
 * a VerificationKey entry is added. The serialized helper stores values in the form that
 * PrefsGetter decodes.
 */
package com.zalberel.jigsawpuzzle;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalberel.jigsawpuzzle.helpers.SavedGameSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PrefsGetterTest
{
	/**
	 * Java-serializes the value with ObjectOutputStream and Base64-encodes the bytes, the string
	 * form the saved game entries take.
	 */
	private static String serialized(Serializable value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(value);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	@Test
	public void serializedPrefsBecomeJsonObjectsAndOthersStayRaw() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		SavedGameSummary summary = new SavedGameSummary(7, "lighthouse.jpg", 10, 8, true);
		SharedPreferences.Editor prefs = context.getSharedPreferences("JP_Settings", Context.MODE_PRIVATE).edit();
		// A list holding one storage dictionary should come out as a JSON array of objects.
		prefs.putString("JP_GameSummaries", serialized(new ArrayList<>(Arrays.asList(summary.storageDictionary()))));
		// A single serialized summary should come out as a JSON object rather than an array.
		prefs.putString("JP_CompletedGameSummaries", serialized(summary));
		prefs.putString("JP_SelectedBGIndex", "3");
		prefs.putString("NotListed", "x");
		prefs.commit();

		JsonObject json = JsonParser.parseString(new PrefsGetter().GetUserPrefsAsJSONString(context)).getAsJsonObject();
		assertEquals("VerificationSucceeded", json.get("VerificationKey").getAsString());
		JsonObject stored = json.getAsJsonArray("JP_GameSummaries").get(0).getAsJsonObject();
		assertEquals(7, stored.get("GameID").getAsInt());
		assertEquals("lighthouse.jpg", stored.get("SourceImage").getAsString());
		assertEquals(true, stored.get("RotatePieces").getAsBoolean());
		// piecesAcross is 10, matching the constructor's third argument.
		assertEquals(10, json.getAsJsonObject("JP_CompletedGameSummaries").get("piecesAcross").getAsInt());
		assertEquals("3", json.get("JP_SelectedBGIndex").getAsString());
		// Four entries means VerificationKey plus the three listed keys; "NotListed" is dropped
		// even though it is stored.
		assertEquals(4, json.size());
	}
}
