// Stand-in for the SurveyMonkey SDK's survey screen: names the survey, "Submit" finishes with
// RESULT_OK, "Cancel" or back finishes cancelled with an SMError under "smError".
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

public class SurveyActivity extends Activity
{
	static final String EXTRA_HASH = "collectorHash";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		// Shows only the collector hash as a title above two buttons, whereas the real SDK loads
		// and displays the survey's web page.
		title.setText("Survey " + getIntent().getStringExtra(EXTRA_HASH));
		layout.addView(title);
		Button submit = new Button(this);
		submit.setText("Submit");
		submit.setOnClickListener(v -> {
			setResult(RESULT_OK);
			finish();
		});
		layout.addView(submit);
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(v -> onBackPressed());
		layout.addView(cancel);
		setContentView(layout);
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED, new Intent().putExtra("smError", new SMError("Survey cancelled by the user")));
		finish();
	}
}
