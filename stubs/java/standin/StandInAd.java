// Shared by the ad SDK stand-ins (not part of any SDK): shows an ad as a plain full-screen screen
// (StandInAdActivity) or as a plain banner view, and tells the stand-in what the user does with it.
package standin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class StandInAd
{
	/** What happens to a full-screen ad; each is called on the main thread. */
	public interface Events
	{
		void onShown();

		void onClicked();

		/** completed: the ad ran to its end (a rewarded ad earns its reward), not skipped. */
		void onClosed(boolean completed);
	}

	private static final Map<Integer, Events> shown = new HashMap<>();
	private static int nextId = 1;

	private StandInAd()
	{
	}

	/** Opens the full-screen ad; text says which network and ad it is. */
	public static synchronized void showFullScreen(Context context, String text, Events events)
	{
		int id = nextId++;
		shown.put(id, events);
		Intent intent = new Intent(context, StandInAdActivity.class)
				.putExtra(StandInAdActivity.EXTRA_ID, id)
				.putExtra(StandInAdActivity.EXTRA_TEXT, text);
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static synchronized Events events(int id)
	{
		return shown.get(id);
	}

	static synchronized void done(int id)
	{
		shown.remove(id);
	}

	/** A plain banner: a solid bar that names the ad; a click calls onClick. */
	public static View banner(Context context, String text, Runnable onClick)
	{
		TextView view = new TextView(context);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32));
		view.setTextColor(Color.WHITE);
		view.setOnClickListener(v -> onClick.run());
		return view;
	}
}
