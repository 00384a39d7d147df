package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
	protected Activity activity;
	public static AdParams2 adParams;
	public int adsShown;
	protected int adDelayTime;
	protected AudioManager audio;
	protected MWAdNetBidderTier bidderTier;
	protected MWActivity mwActivity;
	private int swEvents;
	private List<String> eventList;
	protected Handler handler;
	protected long lastAdTime;
	private int minAdTime;
	protected boolean adWasDisplayed;
	private boolean adWasDismissed;
	protected boolean internalVideoShown;
	private boolean internalClick;
	private boolean activityActive;
	private boolean displayAdCalled;
	protected boolean sounds;
	private int prevVolume;
	private boolean musicPaused;
	private boolean volumeSilenced;
	private static String AD_TYPE = "at";
	private static String AD_OFFERWALL_CREDIT = "108";
	private HashMap<String, String> soundOffDSPs;
	private String lastDisplayNet;
	protected long lastAdTimeReward;
	private int minAdTimeReward;
	protected MWAdNetAdapter backupSource;
	protected boolean internalAdShowing;
	private boolean forceSilence;
	private Object audioListener;
	private boolean adNetInit;
	private static String AC2SWSERVICE = "ac2_events";
	private boolean localMusic;
	public int rapidAdDelay;
	private boolean rapidAdInProgress;
	private double highestPrice;
	private double highestMWXBidPrice;
	private double secondPrice;
	private boolean hasMWXBidderAd;
	protected boolean unity;
	protected boolean testMode;
	private int realAds;
	private int internalAds;
	protected MWAdNetTier offerwallTier;
	protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
	protected MWAdNetTier rewardedTier;
	protected List<String> rewardedTiersThatHaveCalledActivate;
	private boolean _canActivateReward = false;
	private boolean _startRequestProcess = false;
	private Runnable RequestBackupTask = new Runnable() {
		public void run() {
			try {
				handler.removeCallbacks(RequestBackupTask);
			} catch (Throwable t) {
			}
			requestBackup();
		}
	};
	protected ArrayList<MWAdNetTier> tiers;
	protected String placement;

	/**
	 * Shows one interstitial, trying sources in a fixed order: ad tiers, then the bidder tier,
	 * then the backup source, then an internal ad. Each success stamps lastAdTime and bumps
	 * adsShown; only network-sourced ads bump realAds.
	 */
	private boolean privateDisplayAd(boolean allowInternal) {
		log("privateDisplayAd");
		// With no network only an internal ad can be shown, and allowInternal is not consulted on
		// this path.
		if (!isNetAvail()) {
			log("no network for displayAd");
			if (displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adsShown++;
				return true;
			}
			return false;
		}

		// Audio is muted or paused before any source is asked to display, and this happens even if
		// no ad ends up shown.
		silence();

		try {
			// The price fields are reset on every call so the prices from one display attempt
			// never carry into the next.
			highestMWXBidPrice = 0.0;
			highestPrice = 0.0;
			secondPrice = 0.0;
			hasMWXBidderAd = false;
			if (tiers != null && tiers.size() > 0) {
				for (MWAdNetTier t : tiers) {
					if ((!t.rewarded) && (!t.banners) && (!t.nativeAds)) {
						handleParticipatingAdapters(t.currentAdapter);
					}
				}
			}
			if (bidderTier != null) {
				for (MWAdNetAdapter source : bidderTier.otherSources) {
					handleParticipatingAdapters(source);
				}
			}
			handleParticipatingAdapters(backupSource);
		} catch (Throwable T) {
			T.printStackTrace();
		}

		if (displayTiers()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}

		if (tryBidderTier()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}

		if (displayBackup()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}

		// An internal ad is allowed only while internalAds is at most adsShown + 1. For example,
		// with adsShown = 0 the check passes while internalAds <= 1.
		if (internalAds <= (adsShown + 1) && allowInternal && displayInternal()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			return true;
		}

		addSWNofillEvent("interstitial");
		return false;
	}

	// Tracks the highest and second highest prices of ready interstitial sources, and the best MWX bid
	private void handleParticipatingAdapters(MWAdNetAdapter source) {
		if (source == null || !source.enabled || !source.isAdReady() || source.rewarded || source.banners
				|| source.nativeAds)
			return;

		double price = source.getAdPrice();
		if (price <= 0.0)
			return;

		// A source counts as an MWX bid only if it is a bidder and its netName contains "MWX". It
		// still takes part in the overall highest and second-price ranking.
		if (source.netName.contains("MWX") && source.bidder) {
			hasMWXBidderAd = true;
			if (price > highestMWXBidPrice)
				highestMWXBidPrice = price;
		}

		// This is a running top-two. For example, prices 3.0, 5.0, 4.0 leave highestPrice = 5.0
		// and secondPrice = 4.0. A price equal to the current highest does not become secondPrice.
		if (price > highestPrice) {
			secondPrice = highestPrice;
			highestPrice = price;
		} else if (price > secondPrice) {
			secondPrice = price;
		}
	}

	/**
	 * Shows the backup source right away, skipping the tiers. A rapidAdDelay of 0 turns this path
	 * off.
	 */
	private boolean rapidAd() {
		if (rapidAdDelay == 0)
			return false;

		if (backupSource == null)
			return false;

		if (backupSource.enabled && !backupSource.unusable) {
			if (!isNetAvail())
				return false;

			if (backupSource.isAdReady()) {
				// The flag is set before displayBackup runs, so it stays true even when the
				// display fails.
				rapidAdInProgress = true;
				if (displayBackup()) {
					adWasDisplayed = true;
					mwActivity.adWasDisplayed();
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * <p>This will start the display of a already cached ad.</p>
	 *
	 * @return true  If interstitial was cached and display has begun,
	 * false if not cached and will not be displayed.
	 **/
	public boolean continueAdDisplay() {
		if (audio == null) {
			try {
				// The AudioManager is fetched lazily here because silence() and restoreVolume() do
				// nothing while audio is null.
				audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			} catch (Throwable T) {
			}
		}

		displayAdCalled = true;
		log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready + " adNetInit=" + adNetInit);
		// Handles the first display before ad params and networks are ready. It tries the rapid
		// backup first. Otherwise, if cached params exist, it applies them and retries through
		// DisplayTask after 1 second, returning true even though nothing has been shown yet.
		if ((adsShown == 0 && !adParams.ready) && !adNetInit) {
			log("first ad nets not ready");
			if (rapidAd()) {
				lastAdTime = SystemClock.uptimeMillis();
				return true;
			} else if (adParams.cacheReady) {
				paramsChanged();
				handler.postDelayed(DisplayTask, 1000);
				return true;
			}
		}

		// When adDelayTime is positive, display is deferred and true is returned without knowing
		// whether an ad will actually show.
		if (adDelayTime > 0)
			handler.postDelayed(DisplayTask, adDelayTime);
		else {
			// Internal ads are held back here (false is passed) so that the rapid backup gets a
			// chance first on the very first ad.
			if (privateDisplayAd(false))
				adWasDisplayed = true;
			else if (adsShown == 0 && rapidAd()) {
				lastAdTime = SystemClock.uptimeMillis();
				return true;
			} else if (internalAds <= (adsShown + 1) && displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adWasDisplayed = true;
				mwActivity.adWasDisplayed();
				adsShown++;
				return true;
			} else {
				adWasDisplayed = false;
				return false;
			}

			// This point is reached only when privateDisplayAd succeeded; every other branch
			// returns earlier.
			mwActivity.adWasDisplayed();
		}

		return true;
	}

	/**
	 * <p>This will start the display of a already cached ad.</p>
	 * <p>Passing true makes the display follow the minimum time restrictions between ads;
	 * passing false skips that check.</p>
	 **/
	public boolean displayAd(Boolean checkTime) {
		log("displayAd");
		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;
		// If checkTime is null, unboxing it here throws a NullPointerException.
		if (checkTime && !isTimeForAd()) {
			log("displayad: not time for ad");
			return false;
		}

		return continueAdDisplay();
	}

	/**
	 * <p>This will give you a chance to decide if you want the ad to be displayed
	 * if enough time has elapsed without force or not if insufficient time has elapsed</p>
	 * <p>As an example if displayAdTime(120) is used the ad will be displayed if 120 seconds has elapsed
	 * otherwise the ad will be skipped.</p>
	 **/
	public boolean displayAdTime(int seconds) {
		log("displayAd");
		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;
		if (!isTimeForAd(seconds)) {
			log("displayAdTime: not time for ad");
			return false;
		}
		return continueAdDisplay();
	}

	public boolean isTimeForAd(int seconds) {
		long now = SystemClock.uptimeMillis();
		// seconds * 1000 is int arithmetic, so values above about 2,147,483 seconds overflow.
		if ((now - lastAdTime) < seconds * 1000)
			return false;

		return true;
	}

	public boolean isTimeForAd() {
		long now = SystemClock.uptimeMillis();
		if ((now - lastAdTime) < minAdTime)
			return false;

		// A recent rewarded ad also blocks interstitials, but only when minAdTimeReward is
		// positive.
		if ((minAdTimeReward > 0) && ((now - lastAdTimeReward) < minAdTimeReward))
			return false;

		return true;
	}

	/**
	 * <p>To check if an interstitial is ready and to check if a show would happen at the same time
	 * for performance reasons use this method. If the time and network checks pass and a cache
	 * contains an ad then returns true. If not the method returns false</p>
	 *
	 * @return true if an ad is ready for display .
	 **/
	public boolean isInterstitialReady() {

		try {
			if (isTimeForAd() && isNetAvail()) {

				// A bidder tier counts as ready only through its currentAdapter; its otherSources
				// are not checked here.
				if (tiers != null) {
					for (MWAdNetTier t : tiers) {
						if ((!t.rewarded) && (!t.banners) && (!t.nativeAds)) {
							if (t.currentAdapter != null) {
								if (t.currentAdapter.isAdReady()) {
									return true;
								}
							}
						}
					}
				}

				if ((backupSource != null) && (backupSource.isAdReady())) {
					return true;
				}

				if ((bidderTier != null) && (bidderTier.currentAdapter != null) && (bidderTier.currentAdapter.isAdReady())) {
					return true;
				}
			}
		} catch (Throwable T) {
			T.printStackTrace();
		}

		return false;
	}

	/**
	 * used to determine if the offerwall is ready for display. Usually called to enable an offerwall button.
	 *
	 * @return true if an offerwall is ready for display otherwise false.
	 */
	protected boolean isOfferwallAvailable() {
		if (offerwallTier == null)
			return false;

		if (!isNetAvail())
			return false;

		return offerwallTier.isAdReadyToDisplay();
	}

	/**
	 * used as a manual way to force display of an offerwall. This method
	 * starts the process of displaying the offerwall.
	 *
	 * @return true if the offerwall provider was able to start display of the offerwall.
	 */
	protected boolean displayOfferwall() {
		if (offerwallTier == null)
			return false;

		if (!isNetAvail())
			return false;

		adWasDismissed = false;

		adWasDisplayed = offerwallTier.display();
		// displayAdCalled mirrors the result, so a failed offerwall display leaves it false.
		displayAdCalled = adWasDisplayed;

		return adWasDisplayed;
	}

	/**
	 * @return name of the last network to display an interstitial, or "(None)".
	 */
	protected String getLastDisplayAdNetworkName() {
		if (lastDisplayNet == null)
			return "(None)";
		else
			return lastDisplayNet;
	}

	/**
	 * @return true if an ad was displayed after determining availability.
	 */
	protected boolean displayRewardedAd() {

		adWasDisplayed = false;
		adWasDismissed = false;

		// The default reward tier is activated lazily on first use; activateReward() itself guards
		// against running twice.
		if (!_canActivateReward)
			activateReward();

		rewardedTier = retrieveRewardedTier(null);
		if (rewardedTier == null)
			return false;

		if (!isNetAvail()) {
			log("no network unable to display rewarded");
			return false;
		}

		displayAdCalled = true;

		adWasDisplayed = rewardedTier.displayRewardedAd();
		if (!adWasDisplayed) {
			addSWNofillEvent("rewarded");
		} else {
			internalClick = false;
			internalVideoShown = false;
		}

		return adWasDisplayed;
	}

	protected boolean displayRewardedAd(String zone) {

		adWasDisplayed = false;
		adWasDismissed = false;

		rewardedTier = retrieveRewardedTier(zone);
		if (rewardedTier == null) {
			log("cannot display rewarded, no tier");
			return false;
		}

		// A zoned tier is started on demand, just before its ad is shown.
		if (!rewardedTier.activated) {
			activateReward(rewardedTier.name);
		}
		if (!isNetAvail())
			return false;

		displayAdCalled = true;

		adWasDisplayed = rewardedTier.displayRewardedAd();
		if (!adWasDisplayed) {
			addSWNofillEvent("rewarded");
		} else {
			internalVideoShown = false;
			internalClick = false;
		}

		return adWasDisplayed;
	}

	protected String getLastRewardedAdNetworkName() {
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";

		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";

		return rewardedTier.lastSourceDisplayed.netName;
	}

	protected String getLastRewardedAdSourceName() {
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";

		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";

		return rewardedTier.lastSourceDisplayed.sourceName;
	}

	protected boolean getLastRewardedAdClicked() {
		if (internalVideoShown) {
			return internalClick;
		}


		if (rewardedTier == null)
			return false;

		if (rewardedTier.lastSourceDisplayed == null)
			return false;

		return rewardedTier.lastSourceDisplayed.clicked;
	}

	protected boolean isRewardedAdAvailable() {
		if (rewardedTier == null)
			return false;

		if (!isNetAvail())
			return false;

		if (!_canActivateReward)
			activateReward();

		return rewardedTier.isRewardedAdAvailable();
	}

	protected boolean isRewardedAdAvailable(String zone) {
		// Choosing a zone here also replaces rewardedTier, and the no-argument overload will use
		// it afterwards.
		rewardedTier = retrieveRewardedTier(zone);
		if (rewardedTier == null) {
			return false;
		}

		if (!rewardedTier.activated) {
			activateReward(rewardedTier.name);
		}
		if (!isNetAvail())
			return false;

		return rewardedTier.isRewardedAdAvailable();
	}

	protected void activateReward() {
		if (_canActivateReward)
			return;

		_canActivateReward = true;

		rewardedTier = retrieveRewardedTier(null);
		if (rewardedTier == null) {
			return;
		}

		// Tier requests start only once _startRequestProcess is set; otherwise activation only
		// selects the tier.
		if (_startRequestProcess)
			handler.postDelayed(StartRewardTierTask, 100);
	}

	protected void activateReward(String zone) {
		log("activateReward: " + zone);
		if (rewardedTiersThatHaveCalledActivate == null) {
			rewardedTiersThatHaveCalledActivate = new ArrayList<>();
		}
		rewardedTier = retrieveRewardedTier(zone);
		if (rewardedTier == null) {
			return;
		}

		if (!rewardedTier.activated) {
			rewardedTier.startRewardTierRequest();
		} else {
			log(rewardedTier.name + " already activated");
		}
		// Each tier name is recorded only once, no matter how many times it is activated.
		if (!rewardedTiersThatHaveCalledActivate.contains(rewardedTier.name))
			rewardedTiersThatHaveCalledActivate.add(rewardedTier.name);
	}

	protected synchronized void addRewardedTier(MWAdNetTier t) {
		if (rewardedAdTiers == null)
			rewardedAdTiers = new LinkedHashMap<>();
		// The first tier added becomes the default until some other call replaces rewardedTier.
		if (rewardedTier == null) {
			rewardedTier = t;
		}

		rewardedAdTiers.put(t.name, t);
	}

	protected synchronized MWAdNetTier retrieveRewardedTier(String zone) {
		if (rewardedAdTiers == null || rewardedAdTiers.size() == 0)
			return null;

		Map.Entry<String, MWAdNetTier> firstEntry = null;
		try {
			// A null or empty zone returns the first tier in insertion order, even if it is
			// unusable.
			if (zone == null || zone.isEmpty()) {
				firstEntry = rewardedAdTiers.entrySet().iterator().next();
				return rewardedAdTiers.get(firstEntry.getKey());
			}
			for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
				MWAdNetTier t = entry.getValue();
				// Zones match by prefix, and the first usable tier in insertion order wins.
				if (t.name.startsWith(zone) && !t.unusable)
					return t;
			}
		} catch (Throwable T) {
			T.printStackTrace();
		}

		return null;
	}

	protected boolean isAdDisplaying() {
		if (!adWasDisplayed)
			return false;

		if (adWasDismissed)
			return false;

		// While the app's own ad is up it counts as displaying. Otherwise a network ad counts only
		// while the activity is not active, that is, while the ad covers it.
		if (internalAdShowing) {
			return true;
		}

		if (!activityActive)
			return true;

		return false;
	}

	protected boolean isNetAvail() {
		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			if (info != null && info.isConnected())
				return true;

			return false;
		} catch (Throwable T) {
		}

		// If the connectivity query fails, the network is assumed to be available.
		return true;
	}

	protected boolean isWifiAvail() {
		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			if (info != null) {
				// Only mobile data counts as not Wi-Fi. No active network, or any other network
				// type, returns true, while a failed query returns false.
				if (info.getType() == ConnectivityManager.TYPE_MOBILE)
					return false;
			}

			return true;
		} catch (Throwable T) {
		}

		return false;
	}

	private void sendOrderedAudioBroadcast(Intent intent, boolean isOrdered) {
		if (isOrdered) {
			activity.sendOrderedBroadcast(intent, null);
		} else {
			activity.sendBroadcast(intent);
		}
	}

	private void restoreVolume() {
		if (audio == null)
			return;

		// Undoes whichever pause silence() applied: music stopped by the broadcast is resumed, and
		// otherwise audio focus is abandoned.
		if (musicPaused) {
			try {
				if (localMusic && !audio.isMusicActive()) {
					Intent i = new Intent("com.android.music.musicservicecommand");
					i.putExtra("command", "play");
					sendOrderedAudioBroadcast(i, true);
				} else
					// audio should always be non-null here
					if (audioListener != null)
						audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener);

				musicPaused = false;
			} catch (Throwable t) {
			}
		}

		// The volume is restored only under the same condition silence() used to zero it, that is,
		// forced, or the game's sound being off.
		if (volumeSilenced && (forceSilence || !mwActivity.isSoundOn())) {
			try {
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
			} catch (Throwable t) {
			}
			volumeSilenced = false;
		}

		// forceSilence lasts for a single ad; it is cleared here for the next one.
		forceSilence = false;
	}

	protected void updateSounds() {
		sounds = mwActivity.isSoundOn();
	}

	private void silence() {
		if (audio == null) {
			return;
		}

		try {
			// The current volume is saved before anything changes so that restoreVolume() can put
			// it back.
			prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Throwable t) {
		}

		// When the game's sound is on and silence is not forced, the ad plays with the audio left
		// as it is.
		if (!forceSilence) {
			sounds = mwActivity.isSoundOn();
			if (sounds) {
				musicPaused = false;
				volumeSilenced = false;
				return;
			}
		}

		try {
			// Music from another player is paused by broadcast first. The thread then sleeps 500
			// ms on the caller's thread so the player has time to react.
			if (!unity && audio.isMusicActive()) {
				localMusic = false;
				musicPaused = false;
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				sendOrderedAudioBroadcast(i, false);

				Thread.sleep(500);
				// If the broadcast stopped the music, it was handled by the local player, which
				// restoreVolume() later resumes the same way.
				if (!audio.isMusicActive()) {
					localMusic = true;
					musicPaused = true;
					return;
				}

				audioListener = new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
					}
				};

				// If the broadcast did not stop the music, transient audio focus is requested. The
				// listener is kept so the focus can be abandoned later.
				if (audio.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					musicPaused = true;
				}
			} else {
				try {
					// In Unity builds, or when no music is playing, the music stream is muted
					// instead.
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				} catch (Throwable t) {
				}
				volumeSilenced = true;
			}
		} catch (Throwable t) {
		}
	}

	protected void silenceForDSP(String dsp, String domain) {
		if (soundOffDSPs == null || soundOffDSPs.size() == 0)
			return;

		if (dsp == null)
			return;

		// The DSP is looked up in lower case, while the domain is looked up exactly as given.
		// Silencing is forced only when the game's sound is on, since otherwise silence() already
		// mutes.
		if (soundOffDSPs.get(dsp.toLowerCase()) != null && mwActivity.isSoundOn()) {
			forceSilence = true;
			silence();
			return;
		}

		if (domain == null)
			return;

		if (soundOffDSPs.get(domain) != null) {
			if (mwActivity.isSoundOn()) {
				forceSilence = true;
				silence();
			}
		}
	}

	protected void reportClick(MWAdNetAdapter source) {
		try {
			internalClick = false;
			if (mwActivity instanceof MWAdEvents) {
				// A null source means an internal ad was clicked; this is recorded for
				// getLastRewardedAdClicked().
				if (source == null) {
					internalClick = true;
					((MWAdEvents) mwActivity).adClick("Internal", "Internal", placement);
				} else {
					((MWAdEvents) mwActivity).adClick(source.sourceName, source.netName, placement);
				}
			}
			if (source != null) {
				if (source.rewarded) {
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_REWARDED);
				} else {
					if (source.banners) {
						MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
					} else if (source.nativeAds) {
						MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_NATIVE);
					} else {
						MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
					}
				}
			}
		} catch (Throwable T) {
		}
	}

	protected void adExpired(MWAdNetAdapter source) {
		if (testMode) {
			return;
		}
		// Only an expired backup ad is re-requested, after a 1 second delay; test mode skips this.
		if (source == backupSource) {
			handler.postDelayed(RequestBackupTask, 1000);
		}
	}

	protected void offerwallCredits(int credits, int totalCredits) {
		// Credits are not forwarded or logged when both counts are zero.
		if (credits == 0 && totalCredits == 0)
			return;

		mwActivity.offerwallCredits(credits, totalCredits);

		try {
			// The event is sent when swEvents is nonzero, or when eventList contains
			// "ad_offerwall_credit".
			if (swEvents == 0 && (eventList == null || eventList.size() == 0
					|| !eventList.contains("ad_offerwall_credit")))
				return;
			HashMap<String, Object> paramList = new HashMap<>();
			paramList.put("mwes_session_event", AD_OFFERWALL_CREDIT);
			paramList.put(AD_TYPE, verifySWType("offerwall"));
			paramList.put("credits", String.valueOf(credits));
			paramList.put("totalcredits", String.valueOf(totalCredits));

			addMWESEvent(paramList, AC2SWSERVICE);
		} catch (Throwable T) {
		}
	}
}
