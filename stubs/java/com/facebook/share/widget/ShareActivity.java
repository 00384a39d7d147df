// Stand-in for the Facebook share screen: shows what would be shared and a "Close" button.
package com.facebook.share.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the intent's text, the bitmap under EXTRA_IMAGE if one was sent, and a Close button that
 * finishes the screen.
 */
public class ShareActivity extends Activity
{
	static final String EXTRA_TEXT = "text";
	static final String EXTRA_IMAGE = "image";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra(EXTRA_TEXT));
		layout.addView(text);
		Bitmap image = getIntent().getParcelableExtra(EXTRA_IMAGE);
		if (image != null)
		{
			ImageView view = new ImageView(this);
			view.setImageBitmap(image);
			layout.addView(view);
		}
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(v -> finish());
		layout.addView(close);
		setContentView(layout);
	}
}
