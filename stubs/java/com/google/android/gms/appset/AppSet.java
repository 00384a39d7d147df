// Stand-in for Google Play services' app set id (play-services-appset).
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class AppSet
{
	/** The app set id is a random UUID made once per install and kept in the app's preferences. */
	public static AppSetIdClient getClient(Context context)
	{
		return () -> {
			SharedPreferences prefs = context.getSharedPreferences("play_services_stand_in", Context.MODE_PRIVATE);
			String id = prefs.getString("app_set_id", null);
			if (id == null)
			{
				id = UUID.randomUUID().toString();
				prefs.edit().putString("app_set_id", id).commit();
			}
			return Task.forResult(new AppSetIdInfo(id));
		};
	}
}
