/*
 * Plays a bundled video ad full screen, and lets the user leave it or follow its click link only
 * after playback ends. onCreate copies the asset named by the creative extra into a cache file and
 * plays it in a VideoView. A close button sits on top of the video, and a background CountDownTask
 * rewrites its text with the seconds left. The clickable flag is false while playing and true on
 * completion, and it gates video taps, the close button and Back. Closing goes through dismiss,
 * which tells MWAdNetController, and tracking links fire on their own threads.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MWInternalVideoActivity extends Activity
{
	/**
	 * Cache copy of the asset video, which the VideoView plays by path; dismiss, a failed onCreate
	 * and onDestroy each delete it.
	 */
	private File tempFile;
	private String creative;
	private String clickurl;

	/**
	 * Set once clickAd has run, so the next onResume, when the user comes back from the link,
	 * closes the ad.
	 */
	private boolean adClicked;
	private boolean clickable;
	/**
	 * Stops onDestroy from reporting a dismissal to MWAdNetController a second time after dismiss
	 * has already done so.
	 */
	private boolean dismissed;

	/**
	 * Static so the static CountDownTask can change its text; each onCreate replaces it.
	 */
	private static MWInternalCloseButton closeButton;

	private String kochavaurl;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// All extras are read up front; if the extras bundle is missing, this throws and the
			// catch dismisses the activity.
			creative = getIntent().getExtras().getString("creative");
			clickurl = getIntent().getExtras().getString("clickurl");
			kochavaurl = getIntent().getExtras().getString("kochavaurl");
			String impurl = getIntent().getExtras().getString("impurl");

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			RelativeLayout layout = new RelativeLayout(this);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			layout.setLayoutParams(layoutParams);
			layout.setBackgroundColor(Color.BLACK);

			// Get media source
			tempFile = new File(getCacheDir(), "temp.mp4");
			tempFile.createNewFile();
			// The creative extra names an asset without its extension, so a creative of "promo"
			// reads assets/promo.mp4.
			InputStream inputStream = getAssets().open(creative + ".mp4");
			OutputStream outputStream = new FileOutputStream(tempFile);
			byte buffer[] = new byte[inputStream.available()];
			int length = 0;

			while ((length = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, length);
			}

			outputStream.flush();
			outputStream.close();
			inputStream.close();

			// Create the video player
			final VideoView video = new VideoView(this);
			RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			video.setLayoutParams(videoParams);
			video.setVideoURI(Uri.parse(tempFile.getPath()));

			// Playback, the blank button text and the countdown all start only once the media is
			// prepared, so getDuration is known to the task.
			video.setOnPreparedListener(mediaPlayer -> {
				mediaPlayer.setLooping(false);
				closeButton.setTextSize(16);
				closeButton.setText("");
				video.start();
				clickable = false;

				CountDownTask countdownTask = new CountDownTask();
				countdownTask.execute(video);
			});

			// Video taps count as clicks only after playback completes; clearing the URI stops the
			// video behind the opened link.
			video.setOnClickListener(view -> {
				if (clickable)
				{
					clickAd();
					video.setVideoURI(null);
				}
			});

			// On completion the button becomes a larger X, and the ad turns clickable and
			// dismissible.
			video.setOnCompletionListener(mediaPlayer -> {
				if (closeButton != null)
				{
					closeButton.setTextSize(26);
					closeButton.setText("X");
				}

				clickable = true;
			});

			layout.addView(video);

			// Create the close button
			closeButton = new MWInternalCloseButton(this);
			// While clickable is false, taps on the button do nothing.
			closeButton.setOnClickListener(view -> {
				if (clickable)
				{
					dismiss();
				}
			});
			// Added after the video so it is drawn above it; index -1 appends it to the end of the
			// child list.
			layout.addView(closeButton, -1);

			// A null or blank impression URL sends nothing.
			if (impurl != null && impurl.trim().length() > 0)
			{
				triggerImpressionLink("InternalVideo", impurl);
			}

			adClicked = false;
			setContentView(layout);
		}
		catch (Throwable e)
		{
			// Any failure while building the ad closes it at once, reports the dismissal and
			// removes a partly written cache file.
			e.printStackTrace();
			dismiss();

			if (tempFile != null)
			{
				tempFile.delete();
			}
		}
	}

	/**
	 * Returning after clickAd has launched the link closes the ad instead of showing the finished
	 * video again.
	 */
	protected void onResume()
	{
		super.onResume();
		if (adClicked)
		{
			dismiss();
		}
	}

	/**
	 * Reports the dismissal only when dismiss never ran, then deletes the cache file.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			if (!dismissed)
			{
				MWAdNetController.internalVideoDismissed();
				dismissed = true;
			}

			if (tempFile != null)
			{
				tempFile.delete();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * On a new thread, fills the URL's placeholders and requests it. Every %s, or else the literal
	 * device_id=device_id, gets gaid, or "0" when gaid is null; [GAID] and {GAID} get the same
	 * value. [MWID] and {MWID} get MWESController.getMWID(), or are removed when it returns null.
	 * For example, ?device_id=device_id with gaid "InternalVideo" becomes
	 * ?device_id=InternalVideo. The response stream is opened but not read, and errors are only
	 * logged.
	 */
	public static void triggerKochavaLink (final String gaid, final String url)
	{
		new Thread(() -> {
			try
			{
				String deviceId;

				if (gaid == null)
				{
					deviceId = "0";
				}
				else
				{
					deviceId = gaid;
				}

				String link = url;
				if (link.contains("%s"))
				{
					link = link.replace("%s", deviceId);
				} else
				{
					Log.e("MWInternalVideoActivity", "triggerKochavaLink() URL = " + link);
					if(link.contains("device_id=device_id")) {
						link = link.replace("device_id=device_id", "device_id=%s");
						link = link.replace("%s", deviceId);
					}
				}

				if ( link.contains("[GAID]") )
				{
					link = link.replace("[GAID]",deviceId);
				}
				if ( link.contains("{GAID}") )
				{
					link = link.replace("{GAID}",deviceId);
				}

				String mwid = MWESController.getMWID();

				if (mwid == null)
				{
					link = link.replace("[MWID]", "");
					link = link.replace("{MWID}", "");
				}
				else
				{
					link = link.replace("[MWID]", mwid);
					link = link.replace("{MWID}", mwid);
				}

				URL callbackURL = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(callbackURL.openConnection());
				try
				{
					conn.getInputStream();
				}
				finally
				{
					conn.disconnect();
				}
			}
			catch (Throwable e)
			{
				Log.i("MWInternalVideoActivity", "Exception", e);
			}
		}).start();
	}

	/**
	 * Same substitution and request as triggerKochavaLink, but the MWID it fetched, null included,
	 * is also stored in MWXSettings.mwid.
	 */
	public static void triggerImpressionLink (final String gaid, final String url)
	{
		new Thread(() -> {
			try
			{
				String deviceId;

				if (gaid == null)
				{
					deviceId = "0";
				} else
				{
					deviceId = gaid;
				}

				String link = url;
				if (link.contains("%s"))
				{
					link = link.replace("%s", deviceId);
				} else
				{
					Log.e("MWInternalVideoActivity", "triggerImpressionLink() Error: No %s present in Impression URL (attempting to rectify)");
					Log.e("MWInternalVideoActivity", "triggerImpressionLink() URL = " + link);
					if(link.contains("device_id=device_id")) {
						link = link.replace("device_id=device_id", "device_id=%s");
						link = link.replace("%s", deviceId);
					}
				}

				if ( link.contains("[GAID]") )
				{
					link = link.replace("[GAID]",deviceId);
				}
				if ( link.contains("{GAID}") )
				{
					link = link.replace("{GAID}",deviceId);
				}

				String mwid = MWESController.getMWID();
				MWXSettings.mwid = mwid;

				if (mwid == null)
				{
					link = link.replace("[MWID]", "");
					link = link.replace("{MWID}", "");
				}
				else
				{
					link = link.replace("[MWID]", mwid);
					link = link.replace("{MWID}", mwid);
				}

				URL callbackURL = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(callbackURL.openConnection());
				conn.getInputStream();
				conn.disconnect();
			}
			catch (Throwable e)
			{
				Log.i("MWInternalVideoActivity", "Exception", e);
			}
		}).start();
	}

	/**
	 * Starts the tracking link and the viewer only when some activity can handle clickurl; the
	 * click is reported and adClicked set even when none can. An exception skips the rest without
	 * a log.
	 */
	private void clickAd()
	{
		try
		{
			Uri uri = Uri.parse(clickurl);
			Intent mwintent = new Intent(Intent.ACTION_VIEW, uri);

			if (isCallable(mwintent))
			{
				if (kochavaurl != null && kochavaurl.trim().length() > 0)
				{
					triggerKochavaLink("InternalVideo", kochavaurl);
				}

				mwintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(mwintent);
			}

			MWAdNetController.internalAdClicked();
			adClicked = true;
		}
		catch (Throwable e)
		{

		}
	}
	/**
	 * True only when at least one activity matches the intent under MATCH_DEFAULT_ONLY; a failed
	 * query gives false.
	 */
	private boolean isCallable(Intent intent)
	{
		boolean isCallable = false;

		try
		{
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0)
			{
				isCallable = true;
			}
		}
		catch (Throwable e)
		{

		}

		return isCallable;
	}

	/**
	 * Back does nothing until playback completes.
	 */
	public void onBackPressed()
	{
		try
		{
			if (clickable)
			{
				dismiss();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void log(String msg)
	{
		Log.e("MWInternalVideoActivity", msg);
	}

	private void dismiss()
	{
		try
		{
			finish();
			tempFile.delete();

			MWAdNetController.internalVideoDismissed();
			dismissed = true;
		}
		catch (Throwable e)
		{

		}
	}

	/**
	 * Scales dp by display density, so 50 dp at density 2.0 gives 100 px; the cast drops any
	 * fraction.
	 */
	private int convertDipToPx(Context context, int dip)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * Runs off the UI thread during playback and sends the whole seconds left to the close button,
	 * stopping once the position reaches the duration.
	 */
	private static class CountDownTask extends AsyncTask<VideoView, Integer, Void>
	{
		@Override
		protected Void doInBackground(VideoView... videoViews)
		{
			try
			{
				int lastEventTime = 0;
				// Both values are cut to whole seconds: a 15400 ms video gives 15, and at 3700 ms
				// the position is 3, so 12 is published.
				int duration = videoViews[0].getDuration() / 1000;

				while (true)
				{
					int currentTime = videoViews[0].getCurrentPosition() / 1000;

					if (currentTime >= duration)
					{
						break;
					}

					// Publishes only when the second changes, then sleeps half a second before
					// polling again.
					if (lastEventTime != currentTime)
					{
						publishProgress(duration - currentTime);
						Thread.sleep(500);
						lastEventTime = currentTime;
					}
				}
			} catch (Throwable e) {}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);

			try
			{
				// With zero seconds left the text becomes a single space; the completion listener
				// then sets the X.
				if (values[0] >= 1)
				{
					closeButton.setText(String.valueOf(values[0]));
				} else
				{
					closeButton.setText(" ");
				}
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inner class so it can call convertDipToPx; it is a square of that size, pinned to the
	 * top-right of the RelativeLayout.
	 */
	class MWInternalCloseButton extends AppCompatButton
	{
		// 50dp in pixels
		public final int size;

		protected MWInternalCloseButton(Context context)
		{
			super(context);
			size = convertDipToPx(super.getContext(), 50);

			try
			{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				setLayoutParams(params);
				setWidth(size);
				setHeight(size);
				setTextSize(16);
				setTextColor(Color.WHITE);
				setBackground(getBackground());
				setGravity(Gravity.RIGHT);
				// These padding values are raw pixels, not dp; they push the text toward the
				// top-right.
				setPadding(0, 15, 30, 0);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
}
