// Stand-in for the SurveyMonkey Android SDK: opens a plain survey screen (SurveyActivity) for result.
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;

public class SurveyMonkey
{
	public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String collectorHash)
	{
		Intent intent = new Intent(activity, SurveyActivity.class);
		intent.putExtra(SurveyActivity.EXTRA_HASH, collectorHash);
		activity.startActivityForResult(intent, requestCode);
	}
}
