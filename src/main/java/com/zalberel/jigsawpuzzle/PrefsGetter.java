/*
 * Collects a fixed set of keys from the "JP_Settings" shared preferences into one map and returns
 * it as a JSON string built with Gson. Each stored string is first tried as a Base64-encoded
 * Java-serialized object; if that yields an object, the object goes into the map, and otherwise
 * the raw string does. Keys that are absent or hold null are left out, while "VerificationKey" is
 * always present.
 */
package com.zalberel.jigsawpuzzle;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class PrefsGetter
{
	/**
	 * Returns null on any failure, such as bad Base64, data that is not a serialized stream, or an
	 * unknown class; addItemToJSONMap takes null to mean "store the raw string".
	 */
	static Object deserialize(String encoded)
	{
		try
		{
			byte[] data = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public String GetUserPrefsAsJSONString(Context c)
	{
		SharedPreferences inputPreferences = c.getSharedPreferences("JP_Settings", Context.MODE_PRIVATE);
		
		Map<String, Object> inPrefsObjects = new HashMap<String, Object>();
		
        inPrefsObjects.put("VerificationKey", inputPreferences != null?"VerificationSucceeded":"VerificaionFailed");
		   
		addItemToJSONMap(inputPreferences, inPrefsObjects, "JP_InProgressGameIDs");
		addItemToJSONMap(inputPreferences, inPrefsObjects, "JP_GameSummaries");
		addItemToJSONMap(inputPreferences, inPrefsObjects, "JP_CompletedGameSummaries");
		addItemToJSONMap(inputPreferences, inPrefsObjects, "JP_DefaultRotatePieces");
		addItemToJSONMap(inputPreferences, inPrefsObjects, "JP_PlaySoundEffects");
		addItemToJSONMap(inputPreferences, inPrefsObjects, "JP_SelectedBGIndex");
		addItemToJSONMap(inputPreferences, inPrefsObjects, "IsRepeatUser");
		
		return new Gson().toJson(inPrefsObjects);
	}
	
	private void addItemToJSONMap(SharedPreferences inputPreferences, Map<String, Object> inPrefsObjects, String key)
	{
		if (!inputPreferences.contains(key))
			return;

		// getString throws ClassCastException if the key holds a non-string value, and nothing
		// here catches it.
		String val = inputPreferences.getString(key, null);
		if (val != null)
		{
			// values are serialized objects when decodable, otherwise kept raw
			Object obj = deserialize(val);
			if (obj != null)
			{
				inPrefsObjects.put(key, obj);
			}
			else
			{
				inPrefsObjects.put(key, val);
			}
		}
	}
}
