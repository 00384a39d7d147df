// Shared by the ad SDK stand-ins (not part of any SDK): a plain full-screen ad. It names the ad;
// "Open ad" is a click, "Close" (or back) closes it as completed, "Skip" closes it early.
package standin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StandInAdActivity extends Activity
{
	static final String EXTRA_ID = "standin.id";
	static final String EXTRA_TEXT = "standin.text";

	private int id;
	private boolean completed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		id = getIntent().getIntExtra(EXTRA_ID, 0);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.rgb(0x0d, 0x47, 0xa1));
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra(EXTRA_TEXT));
		text.setTextColor(Color.WHITE);
		layout.addView(text);
		layout.addView(button("Open ad", () -> {
			StandInAd.Events events = StandInAd.events(id);
			if (events != null)
				events.onClicked();
		}));
		layout.addView(button("Skip", () -> {
			completed = false;
			finish();
		}));
		layout.addView(button("Close", this::finish));
		setContentView(layout);
		StandInAd.Events events = StandInAd.events(id);
		if (events != null)
			events.onShown();
	}

	private Button button(String label, Runnable action)
	{
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(v -> action.run());
		return button;
	}

	@Override
	protected void onDestroy()
	{
		StandInAd.Events events = StandInAd.events(id);
		StandInAd.done(id);
		if (events != null)
			events.onClosed(completed);
		super.onDestroy();
	}
}
