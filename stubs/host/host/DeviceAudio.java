// The device's audio volume for the host example and tests: Robolectric's AudioManager neither lowers
// a stream below 1 nor raises one from 0; a device steps each stream between its min and max.
package host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class DeviceAudio extends ShadowAudioManager
{
	@Implementation
	@Override
	protected void adjustStreamVolume(int streamType, int direction, int flags)
	{
		// Mute directions change nothing here; Android mutes.
		int volume = getStreamVolume(streamType) + (direction == AudioManager.ADJUST_RAISE ? 1
				: direction == AudioManager.ADJUST_LOWER ? -1 : 0);
		setStreamVolume(streamType, Math.max(getStreamMinVolume(streamType),
				Math.min(getStreamMaxVolume(streamType), volume)), flags);
	}
}
