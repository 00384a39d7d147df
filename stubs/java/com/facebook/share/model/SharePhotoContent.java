// Stand-in for the Facebook share SDK's photo content.
package com.facebook.share.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects photos through its builder and turns them into text: one 320x240 photo plus one without
 * a bitmap gives "2 photo(s), 320x240, no image".
 */
public class SharePhotoContent extends ShareContent
{
	private final List<SharePhoto> photos;

	private SharePhotoContent(List<SharePhoto> photos)
	{
		this.photos = photos;
	}

	public List<SharePhoto> getPhotos()
	{
		return photos;
	}

	@Override
	public String describe()
	{
		StringBuilder text = new StringBuilder(photos.size() + " photo(s)");
		for (SharePhoto photo : photos)
		{
			Bitmap bitmap = photo.getBitmap();
			text.append(bitmap == null ? ", no image" : ", " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}
		return text.toString();
	}

	public static class Builder
	{
		private final List<SharePhoto> photos = new ArrayList<>();

		public Builder addPhoto(SharePhoto photo)
		{
			photos.add(photo);
			return this;
		}

		public SharePhotoContent build()
		{
			return new SharePhotoContent(photos);
		}
	}
}
