// Stand-in for the Facebook share dialog: opens a plain share screen (ShareActivity) naming what
// would be shared; nothing is posted.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog
{
	public static void show(Activity activity, ShareContent content)
	{
		Intent intent = new Intent(activity, ShareActivity.class);
		intent.putExtra(ShareActivity.EXTRA_TEXT, "Share to Facebook: " + content.describe());
		if (content instanceof SharePhotoContent && !((SharePhotoContent) content).getPhotos().isEmpty())
		{
			// Only the first photo is shown as an image.
			SharePhoto photo = ((SharePhotoContent) content).getPhotos().get(0);
			intent.putExtra(ShareActivity.EXTRA_IMAGE, photo.getBitmap());
		}
		activity.startActivity(intent);
	}
}
