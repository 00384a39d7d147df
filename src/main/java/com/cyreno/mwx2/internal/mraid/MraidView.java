/*
 * Hosts an ad creative in a WebView and bridges it to native code through the MRAID JavaScript
 * API. The constructor builds the web view and a draggable close button, injects the bundled
 * mraid.js script, and then pushes default environment values into the page. The page calls back
 * by navigating to mraid: or mwx-style URLs. shouldOverrideUrlLoading parses these and routes them
 * to state changes (expand, resize, close), listener callbacks or OM video events. Property
 * setters inject a matching mraid._ call before storing their value, and the destroyed flag turns
 * them into no-ops after destroy.
 */
package com.cyreno.mwx2.internal.mraid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.WebView;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * JavaScript has to stay enabled because the whole bridge runs through injected scripts and the
 * page's own mraid calls.
 */
@SuppressLint({ "SetJavaScriptEnabled" })
public class MraidView extends FrameLayout {
	// Kept false, so the constructor never calls setDebug.
	private static final boolean MRAIDDEBUG = false;

	// Self reference set by the constructor and cleared by destroy. onRenderProcessGone hands it
	// to listener.onFailed from inside the anonymous client.
	private MraidView instance;

	// Set to null by destroy and by onRenderProcessGone, so inject and setFrame check it before
	// use.
	WebView webView;

	// When true, the page's mraid load command is ignored and loadCommand runs only after an mwx
	// URL containing "precachecomplete". handleMWXURL also acts on mwx URLs only while this is
	// true.
	protected boolean preCacheRequired;

	// Last error text, from a WebView error, an elog command or a failload URL. Only the failload
	// path keeps an earlier value; the other two overwrite it.
	protected String failReason;

	private MraidViewListener listener;

	// Starts as LOADING in the constructor and becomes DEFAULT in loadCommand. expand, resize and
	// close move it to EXPANDED, RESIZED or HIDDEN.
	private MraidState state;
	private MraidPlacementType placementType;

	// expand is refused while this is false. On render-process loss, a visible ad is closed and a
	// hidden one is reported as failed.
	boolean isVisible;

	private boolean supportsInlineVideo;

	// Native close button, sized to 40dp and positioned by updateCloseButton; the user can drag
	// it.
	ImageButton closeButton;

	// Two states: cancel when not pressed and cancel_white when pressed. The touch listener
	// switches between them by hand.
	private StateListDrawable closeButtonStateListDrawables;

	// Positions and sizes below are in dips, the units pushed to the page. currentPosition also
	// drives sizeChange events and close button placement.
	private Rect defaultPosition;
	private Rect currentPosition;
	private Rect maxSize;
	private Rect screenSize;
	private Rect expandSize;
	boolean allowOrientationChange;
	MraidOrientation forceOrientation;
	private boolean allowOffscreen;
	private boolean useCustomClose;
	private MraidButtonPosition customClosePosition;
	private Rect resizePosition;
	private MWX2OMManager omManager;
	// Set once by destroy. Nearly every method checks it first and returns.
	private boolean destroyed;

	// Keeps AD_STARTED from firing more than once; a resume that arrives before any start is
	// reported as the start.
	private boolean omStart;
	// Seconds to wait before the native close button may show. While nonzero, updateCloseButton
	// keeps the button hidden; the delayed task resets it to 0.
	private int mwxDelay;

	// coordinates are in screen pixels; setFrame converts them to dips for the page.
	MraidView(Context context, Rect coordinates, MraidPlacementType placementType,
			MWX2OMManager omManager) {
		super(context);

		instance = this;

		this.placementType = placementType;
		this.omManager = omManager;

		mwxDelay = MWXSettings.getMWXDelay();

		setPadding(0, 0, 0, 0);
		// Zero-size params are placeholders. setFrame later casts getLayoutParams to FrameLayout
		// params and fills in margins and size, so they must be of this type.
		setLayoutParams(new LayoutParams(0, 0));
		setBackgroundColor(Color.BLACK);

		webView = new WebView(getContext());
		webView.setScrollContainer(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setWebViewClient(buildWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode exists only from Lollipop; any failure here is ignored.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}
		} catch (Throwable ignored) {
		}

		webView.setBackgroundColor(Color.TRANSPARENT);

		// Same placeholder as the container: setFrame and updateCloseButton cast and edit these
		// params in place.
		webView.setLayoutParams(new LayoutParams(0, 0));
		addView(webView);

		closeButtonStateListDrawables = new StateListDrawable();
		// A negative state attribute matches when that state is absent, so this entry is the
		// unpressed image.
		closeButtonStateListDrawables.addState(
				new int[] { -android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.cancel));
		closeButtonStateListDrawables.addState(
				new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.cancel_white));

		closeButton = new ImageButton(getContext());
		closeButton.setLayoutParams(new LayoutParams(0, 0));
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Lets the user drag the close button. Down and up return false, so the button's own
		// handling can still turn a tap into a click.
		closeButton.setOnTouchListener(new OnTouchListener() {
			private float lastTouchX;
			private float lastTouchY;
			private int activePointerId = -1;
			private boolean moved = false;

			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				final int action = ev.getActionMasked();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					ev.getActionIndex();
					float x = ev.getX();
					float y = ev.getY();
					lastTouchX = x;
					lastTouchY = y;
					// Tracks the first pointer so later move events read that finger's position.
					activePointerId = ev.getPointerId(0);
					closeButtonStateListDrawables.setState(new int[] { android.R.attr.state_pressed });
					moved = false;
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					// getX is relative to the button, and the button moves with the finger, so the
					// last point stays fixed. For example, grabbed at x=10, a 5px move reads x=15,
					// dx=5, the view shifts 5, and the same finger reads 10 again.
					final int pointerIndex = ev.findPointerIndex(activePointerId);
					final float x = ev.getX(pointerIndex);
					final float y = ev.getY(pointerIndex);

					final float dx = x - lastTouchX;
					final float dy = y - lastTouchY;

					// Any nonzero movement drops the pressed look.
					if ((dx != 0.0) || (dy != 0.0)) {
						moved = true;
						closeButtonStateListDrawables.setState(new int[] { -android.R.attr.state_pressed });
					}

					view.setX(view.getX() + dx);
					view.setY(view.getY() + dy);

					view.invalidate();

					// the drag consumes the event
					return true;
				}

				case MotionEvent.ACTION_UP: {
					activePointerId = -1;
					break;
				}

				// If the tracked finger lifts, tracking moves to the other pointer (index 0 or 1),
				// and the last point is rebased to it so the button does not jump.
				case MotionEvent.ACTION_POINTER_UP: {
					final int pointerIndex = ev.getActionIndex();
					final int pointerId = ev.getPointerId(pointerIndex);
					if (pointerId == activePointerId) {
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						lastTouchX = ev.getX(newPointerIndex);
						lastTouchY = ev.getY(newPointerIndex);
						activePointerId = ev.getPointerId(newPointerIndex);
					}
					break;
				}

				case MotionEvent.ACTION_CANCEL: {
					activePointerId = -1;
					break;
				}
				}

				return false;
			}
		});
		// close ignores taps while LOADING or HIDDEN.
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				close();
			}
		});
		addView(closeButton);

		// inject mraid.js
		try {
			// The bundled script defines the mraid._ functions that the default setters below
			// call, so it is injected before them. A failure to read it is ignored.
			BufferedReader in = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(R.raw.mraidjs)));

			StringBuilder script = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				script.append(line + "\n");
			}
			inject(script.toString());
		} catch (Throwable ignored) {
		}

		// set MRAID environment defaults
		setState(MraidState.LOADING);
		// Defaults are pushed one by one through setters, so each value reaches the page as well
		// as the field.
		setIsVisible(false);
		setUseCustomClose(false);
		setAllowOrientationChange(true);
		setForceOrientation(MraidOrientation.NONE);
		setCustomClosePosition(MraidButtonPosition.TOP_RIGHT);
		setAllowOffscreen(true);
		setSupportsInlineVideo(true);
		setPlacementType(placementType);
		// Must follow the defaults above, because updateCloseButton, reached from setFrame, reads
		// placementType, customClosePosition and useCustomClose.
		setFrame(coordinates);

		// configure optional web view functions
		if (MRAIDDEBUG) {
			setDebug();
		}

		// notify mraid that the load event occurred
		inject("window.addEventListener(\"load\", function () { mraid._call(\"load\"); });");

		// error handler
		inject("window.addEventListener(\"error\", function (event) { mraid.elog(\"error=\" + event.message + \" source=\" + event.filename); });");

		// device orientation override
		inject("(function () { var orientationOverride = 0; mraid.orientation = {}; mraid.orientation.set = function (orientation) { orientationOverride = orientation; window.dispatchEvent(new Event(\"orientationchange\")); }; window.__defineGetter__(\"orientation\", function () { return orientationOverride; }); })();");
	}

	// With no listener set, every listener callback is skipped.
	void setListener(MraidViewListener listener) {
		this.listener = listener;
	}

	// Forwards to the web view's inject. Scripts are dropped after destroy or once render loss has
	// cleared webView, and errors are printed rather than thrown.
	public void inject(String script) {
		try {
			if (destroyed) {
				return;
			}

			if (webView != null) {
				webView.inject(script);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Fires a plain orientationchange event so the page re-reads window.orientation. The
	// constructor's override makes that getter return the last value passed to
	// mraid.orientation.set, starting at 0.
	private void dispatchOrientationChange() {
		if (destroyed) {
			return;
		}

		inject("var event = document.createEvent('DeviceOrientationEvent');"
				+ "event.initEvent('orientationchange', false, false); " + "window.dispatchEvent(event);");
	}

	// Hidden unless the placement is interstitial or the state is EXPANDED. Otherwise the 40dp
	// button is placed inside the frame, converted back to pixels from currentPosition. Example:
	// at density 2.0, a 320-dip-wide frame gives width 640 and an 80px button, so TOP_RIGHT uses
	// leftMargin 560.
	@SuppressWarnings("deprecation")
	private void updateCloseButton() {
		if (destroyed) {
			return;
		}

		if ((placementType != MraidPlacementType.INTERSTITIAL) && (state != MraidState.EXPANDED)) {
			closeButton.setVisibility(View.GONE);
		} else {
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getRealMetrics(metrics);
			float density = metrics.density;
			int width = (int) Math.ceil(currentPosition.width() * density);
			int height = (int) Math.ceil(currentPosition.height() * density);

			LayoutParams layoutParams = (LayoutParams) closeButton.getLayoutParams();
			layoutParams.width = (int) Math.ceil(40.0f * density);
			layoutParams.height = (int) Math.ceil(40.0f * density);

			switch (customClosePosition) {
			case TOP_LEFT:
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				break;
			case TOP_RIGHT:
				layoutParams.leftMargin = width - (int) Math.ceil(40.0f * density);
				layoutParams.topMargin = 0;
				break;
			case BOTTOM_LEFT:
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = height - (int) Math.ceil(40.0f * density);
				break;
			case BOTTOM_RIGHT:
				layoutParams.leftMargin = width - (int) Math.ceil(40.0f * density);
				layoutParams.topMargin = height - (int) Math.ceil(40.0f * density);
				break;
			case TOP_CENTER:
				// width / 2 is integer division. With width 641 and density 2, the margin is 320 -
				// 40 = 280.
				layoutParams.leftMargin = (int) Math.ceil(width / 2) - (int) Math.ceil(40.0f * density / 2f);
				layoutParams.topMargin = 0;
				break;
			case BOTTOM_CENTER:
				layoutParams.leftMargin = (int) Math.ceil(width / 2) - (int) Math.ceil(40.0f * density / 2f);
				layoutParams.topMargin = height - (int) Math.ceil(40.0f * density);
				break;
			}

			// The button stays hidden while the creative draws its own close or a delay is
			// pending; showDelayedCloseButton reveals it later.
			if (useCustomClose || (mwxDelay != 0)) {
				closeButton.setImageResource(android.R.color.transparent);
				closeButton.setVisibility(View.GONE);
			} else {
				closeButton.setImageDrawable(closeButtonStateListDrawables);
				closeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	// Posts to the button's handler after mwxDelay seconds, so 5 gives 5000ms. Each
	// setIsVisible(true) while the delay is still nonzero posts another task.
	private void showDelayedCloseButton() {
		try {
			closeButton.postDelayed(() -> {
					// the delay has passed: later updates show the button as usual
					mwxDelay = 0;
					if (!useCustomClose) {
						closeButton.setImageDrawable(closeButtonStateListDrawables);
						closeButton.setVisibility(View.VISIBLE);
					}
				}, mwxDelay * 1000L);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Sizes the container and web view in pixels, then reports the frame to the page in dips.
	// Example at density 2.0: (100,50)-(740,530) becomes position 50,25 with size 320x240, and a
	// 1080x2340 screen becomes 540x1170.
	@SuppressWarnings("deprecation")
	void setFrame(Rect coordinates) {
		if (destroyed) {
			return;
		}

		if (webView == null) {
			Log.d("MWX2", "webView is null in setFrame");
			return;
		}

		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getRealMetrics(metrics);
		float density = metrics.density;
		int left = coordinates.left;
		int top = coordinates.top;
		int width = coordinates.width();
		int height = coordinates.height();

		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		layoutParams.leftMargin = left;
		layoutParams.topMargin = top;
		layoutParams.width = width;
		layoutParams.height = height;

		LayoutParams webViewLayoutParams = (LayoutParams) webView.getLayoutParams();
		webViewLayoutParams.leftMargin = 0;
		webViewLayoutParams.topMargin = 0;
		webViewLayoutParams.width = width;
		webViewLayoutParams.height = height;

		// int divided by float gives a float, so ceil rounds up: 101 / 2.0 = 50.5 becomes 51.
		int leftDips = (int) Math.ceil(left / density);
		int topDips = (int) Math.ceil(top / density);
		int widthDips = (int) Math.ceil(width / density);
		int heightDips = (int) Math.ceil(height / density);
		Rect currentPosition = new Rect(leftDips, topDips, leftDips + widthDips, topDips + heightDips);

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		Rect screenRect = new Rect(0, 0, (int) Math.ceil(screenWidth / density),
				(int) Math.ceil(screenHeight / density));

		// Each frame change resets expandSize and resizePosition to the full screen. This replaces
		// values set earlier by expandProperties or resizeProperties.
		setExpandSize(screenRect);
		setResizePosition(screenRect);
		setCurrentPosition(currentPosition);
		// fireSizeChange reads currentPosition, so it must come after setCurrentPosition.
		fireSizeChange();

		setMaxSize(screenRect);
		// Only the first frame becomes the default position.
		if (defaultPosition == null) {
			setDefaultPosition(currentPosition);
		}
		setScreenSize(screenRect);

		updateCloseButton();
	}

	// Sets destroyed first so later callbacks become no-ops. When an enabled OM manager exists,
	// the web view is not destroyed here and is detached only by removeAllViews; the reference is
	// dropped either way.
	@SuppressWarnings("deprecation")
	void destroy() {
		try {
			destroyed = true;

			instance = null;

			if (webView != null) {
				try {
					if ((omManager == null) || !omManager.isEnabled()) {
						removeView(webView);
						webView.destroy();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				webView = null;
			}

			removeAllViews();
		} catch (Throwable ignored) {
		}
	}

	// Moves to DEFAULT, fires ready, places the close button and dispatches orientationchange,
	// then reports onLoaded. If any step throws, onFailed is reported instead, never both. It is
	// reached from the mraid load command or from precachecomplete.
	private void loadCommand() {
		try {
			if (destroyed) {
				return;
			}

			setState(MraidState.DEFAULT);

			fireReady();
			updateCloseButton();
			dispatchOrientationChange();
		} catch (Throwable e) {
			e.printStackTrace();

			if (listener != null) {
				listener.onFailed(MraidView.this);
			}

			return;
		}

		if (listener != null) {
			listener.onLoaded(MraidView.this);
		}
	}

	private void handleMWXURL(String url) {
		if (destroyed) {
			return;
		}

		if (preCacheRequired) {
			int index = url.toLowerCase().indexOf("failload");
			if (index != -1) {
				Log.d("MWX2", "failload");
				if (failReason == null) {
					failReason = "failLoad received";
				}

				return;
			} else {
				if (url.toLowerCase().indexOf("precachecomplete") != -1) {
					loadCommand();
					return;
				}
			}

			switch (url) {
			case "mwx://omstart":
				if (omStart == false) {
					omStart = true;
					fireOM_Start();
				}
				break;
			case "mwx://omload":
				fireOM_Load();
				break;
			case "mwx://omfirstquartile":
				fireOM_First_Quartile();
				break;
			case "mwx://ommidpoint":
				fireOM_Midpoint();
				break;
			case "mwx://omthirdquartile":
				fireOM_Third_Quartile();
				break;
			case "mwx://omcomplete":
				// Completion also sends the bridge command "MWX2Reward", with null arguments, to
				// the listener before the OM complete event.
				if (listener != null) {
					listener.onBridge(this, "MWX2Reward", null);
				}

				fireOM_Complete();
				break;
			case "mwx://ompause":
				fireOM_Pause();
				break;
			case "mwx://omresume":
				if (omStart == false) {
					omStart = true;
					fireOM_Start();
				} else {
					fireOM_Resume();
				}
				break;
			case "mwx://omskip":
				fireOM_Skip();
				break;
			case "mwx://omclick":
				fireOM_Click();
				break;

			// Records the click kind: 1 for the video, 2 for the companion.
			case "mwx://videoclick":
				MWXContextualParamsUtil.setLastVastClickType(1);
				break;
			case "mwx://companionclick":
				MWXContextualParamsUtil.setLastVastClickType(2);
				break;
			}
		}
	}

	// Each OM helper below forwards one VideoEvent and does nothing when no OM manager was given.
	private void fireOM_Load() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_LOADED);
		}
	}

	private void fireOM_Start() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_STARTED);
		}
	}

	private void fireOM_First_Quartile() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_FIRST_QUARTILE);
		}
	}

	private void fireOM_Midpoint() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_MIDPOINT);
		}
	}

	private void fireOM_Third_Quartile() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_THIRD_QUARTILE);
		}
	}

	private void fireOM_Complete() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_COMPLETE);
		}
	}

	private void fireOM_Pause() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_PAUSED);
		}
	}

	private void fireOM_Resume() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_RESUMED);
		}
	}

	private void fireOM_Skip() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_SKIPPED);
		}
	}

	private void fireOM_Click() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_CLICKED);
		}
	}

	private void fireOM_VolumeChange() {
		if (omManager != null) {
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_VOLUME_CHANGED);
		}
	}

	private WebViewClient buildWebViewClient() {
		return new WebViewClient() {
			// From Lollipop on, sub-frame favicon requests get an empty png. Sub-frame requests
			// whose URL contains the fixed remote mraid.js path get an empty script, so only the
			// bundled copy injected by the constructor is present. Returning null lets the WebView
			// load normally.
			@Override
			public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (!request.isForMainFrame() && request.getUrl().getPath().endsWith("/favicon.ico")) {
							return new WebResourceResponse("image/png", null, null);
						}

						if (!request.isForMainFrame()) {
							if (request.getUrl().toString().toLowerCase().indexOf("api.adhost.example/mraid.js") > -1) {
								Log.d("MWX2", "suppress mraid.js");
								return new WebResourceResponse("application/javascript", null, null);
							}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

				return null;
			}

			// Overwrites any earlier failReason with the error code, description and URL.
			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
				Log.d("MWX2", "errorCode=" + errorCode + " description=" + description + " failingUrl=" + failingUrl);
				failReason = ("errorCode=" + errorCode + " description=" + description + " failingUrl=" + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			// Acts only on this view's own web view. Clearing webView makes later injects no-ops.
			// Returning true tells the WebView the app has handled the loss.
			@TargetApi(Build.VERSION_CODES.O)
			@Override
			public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
				Log.d("MWX2", "onRenderProcessGone");

				try {
					if (!destroyed) {
						if (view == webView) {
							webView = null;

							if (isVisible) {
								close();
							} else {
								if (listener != null) {
									listener.onFailed(MraidView.this.instance);
								}
							}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

				return true;
			}

			// Returning true means the URL was handled here; returning false lets the WebView load
			// it. data URLs always load normally, and any exception, such as a URL that URI.create
			// rejects, also returns false.
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				try {
					if (destroyed) {
						return false;
					}

					if (url.startsWith("data")) {
						return false;
					}
					URI uri = URI.create(url);
					if (uri.getScheme().equalsIgnoreCase("mwx") || uri.getScheme().equalsIgnoreCase("mopub")) {
						handleMWXURL(url);
					} else if (uri.getScheme().equals("mraid")) {
						String command = uri.getHost();

						// Splits the raw query on & and then =, decoding each side with
						// Uri.decode. A key without = maps to null, a repeated key keeps its last
						// value, and "url=a=b" yields "a" because only the first two pieces are
						// read.
						Map<String, String> arguments = new HashMap<String, String>();

						String query = uri.getRawQuery();
						if (query != null) {
							String[] argumentPairs = query.split("&");
							for (String argumentPair : argumentPairs) {
								String[] argumentPairArray = argumentPair.split("=");
								if (argumentPairArray.length > 0) {
									String key = Uri.decode(argumentPairArray[0]);
									String value = null;
									if (argumentPairArray.length > 1) {
										value = Uri.decode(argumentPairArray[1]);
									}
									arguments.put(key, value);
								}
							}
						}

						// load counts only while LOADING and only without precaching; precached
						// ads load on precachecomplete instead.
						if (command.equals("load")) {
							if ((state == MraidState.LOADING) && !preCacheRequired) {
								loadCommand();
							}
						} else if (command.equals("expandProperties")) {
							try {
								// Integer.parseInt(null) throws NumberFormatException, so a
								// missing or non-numeric width or height leaves expandSize
								// unchanged.
								int width = Integer.parseInt(arguments.get("width"));
								int height = Integer.parseInt(arguments.get("height"));
								expandSize = new Rect(0, 0, width, height);
							} catch (NumberFormatException ignored) {
							}

							// Values other than "true" or "false" leave the flag unchanged. The
							// field is set directly, without being echoed back to the page.
							String argument = arguments.get("useCustomClose");
							if (argument != null) {
								if (argument.equals("true")) {
									useCustomClose = true;
								} else if (argument.equals("false")) {
									useCustomClose = false;
								}
							}

							updateCloseButton();
						} else if (command.equals("expand")) {
							// A non-viewable ad cannot expand; the request is only logged.
							if (isVisible == false) {
								Log.d("MWX2", "non viewable ad trying to expand");
							} else {
								expand(Uri.parse(arguments.get("url")));
								updateCloseButton();
							}
						} else if (command.equals("orientationProperties")) {
							String orientation = arguments.get("allowOrientationChange");
							if (orientation != null) {
								if (orientation.equals("true")) {
									allowOrientationChange = true;
								} else if (orientation.equals("false")) {
									allowOrientationChange = false;
								}
							}

							// An unknown or missing value (forValue returns null) keeps the
							// previous orientation. The listener is told to reorient either way.
							MraidOrientation orientationEnum = MraidOrientation.forValue(arguments.get("forceOrientation"));
							if (orientationEnum != null) {
								forceOrientation = orientationEnum;
							}

							if (listener != null) {
								listener.onReorient(MraidView.this);
							}
						} else if (command.equals("resizeProperties")) {
							try {
								// All four numbers must parse, or the old resizePosition stays.
								// The offsets are relative to the current position, as resize
								// applies them.
								int x = Integer.parseInt(arguments.get("offsetX"));
								int y = Integer.parseInt(arguments.get("offsetY"));
								int width = Integer.parseInt(arguments.get("width"));
								int height = Integer.parseInt(arguments.get("height"));
								resizePosition = new Rect(x, y, x + width, y + height);
							} catch (NumberFormatException ignored) {
							}

							MraidButtonPosition position = MraidButtonPosition.forValue(arguments.get("customClosePosition"));
							if (position != null) {
								customClosePosition = position;
							}

							String offscreen = arguments.get("allowOffscreen");
							if (offscreen != null) {
								if (offscreen.equals("true")) {
									allowOffscreen = true;
								} else if (offscreen.equals("false")) {
									allowOffscreen = false;
								}
							}

							updateCloseButton();
						} else if (command.equals("resize")) {
							resize();
						} else if (command.equals("close")) {
							close();
						} else if (command.equals("open")) {
							open(Uri.parse(arguments.get("url")));
						} else if (command.equals("log")) {
							Log.d("MWX2", arguments.get("message"));
						} else if (command.equals("elog")) {
							Log.d("MWX2", "elog=" + arguments.get("message"));
							failReason = arguments.get("message");
						} else {
							// Unknown commands reach the listener with their decoded arguments.
							command(command, arguments);
						}
					} else {
						// While still LOADING, other schemes return false so the WebView navigates
						// itself. After that they are consumed and passed to open, and http(s)
						// URLs are also logged when not precaching.
						if (state != MraidState.LOADING) {
							if (!preCacheRequired) {
								if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
									Log.d("MWX2", "URL=" + url);
								}
							}
							open(Uri.parse(url));
						} else {
							return false;
						}
					}

					return true;
				} catch (Throwable e) {
					e.printStackTrace();
				}

				return false;
			}
		};
	}

	private void command(String command, Map<String, String> arguments) {
		if (destroyed) {
			return;
		}

		if (listener != null) {
			listener.onBridge(MraidView.this, command, arguments);
		}
	}

	private void setDebug() {
		inject(String.format(Locale.US, "mraid._setDebug(1)"));
	}

	// The field must be assigned before fireStateChange, which reads this.state.
	private void setState(MraidState state) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setState(\"%s\");", state.getIdentifier()));
		this.state = state;
		fireStateChange();
	}

	void setPlacementType(MraidPlacementType placementType) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setPlacementType(\"%s\");", placementType.getIdentifier()));
		this.placementType = placementType;
	}

	// Each true call while mwxDelay is positive posts another delayed reveal of the close button.
	void setIsVisible(boolean isVisible) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setIsViewable(%s);", isVisible ? "true" : "false"));
		this.isVisible = isVisible;

		if (isVisible && (mwxDelay > 0)) {
			showDelayedCloseButton();
		}

		fireViewableChange();
	}

	// mwx-style URLs are routed back to handleMWXURL; any other scheme goes to the listener as an
	// open request.
	private void open(Uri uri) {
		if (destroyed) {
			return;
		}

		if (uri.getScheme().equalsIgnoreCase("mwx") || uri.getScheme().equalsIgnoreCase("mopub")) {
			handleMWXURL(uri.toString());
		} else {
			if (listener != null) {
				listener.onOpen(MraidView.this, uri);
			}
		}
	}

	// Only DEFAULT or RESIZED can expand. Expanding again while EXPANDED is ignored, and no error
	// event is fired.
	private void expand(Uri uri) {
		if (destroyed) {
			return;
		}

		if ((state == MraidState.DEFAULT) || (state == MraidState.RESIZED)) {
			setState(MraidState.EXPANDED);
			if (listener != null)
				listener.onExpand(MraidView.this, uri);
		}
	}

	private void setExpandSize(Rect expandSize) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setExpandSize(%d, %d)", expandSize.width(),
				expandSize.height()));
		this.expandSize = expandSize;
	}

	private void setUseCustomClose(boolean useCustomClose) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setExpandPropertyUseCustomClose(%s)", useCustomClose ? "true" : "false"));
		this.useCustomClose = useCustomClose;
	}

	private void setAllowOrientationChange(boolean allowOrientationChange) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setOrientationPropertyAllowOrientationChange(%s);", allowOrientationChange ? "true" : "false"));
		this.allowOrientationChange = allowOrientationChange;
	}

	private void setForceOrientation(MraidOrientation forceOrientation) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setOrientationPropertyForceOrientation(\"%s\");", forceOrientation.getValue()));
		this.forceOrientation = forceOrientation;
	}

	// Inline ads resize from DEFAULT, and any placement may resize again from RESIZED. Offsets add
	// to the current position, so repeats accumulate: current (10,20,330,70) with resizePosition
	// (5,5,305,255) becomes (15,25,315,275). While EXPANDED the page gets an error event; other
	// states are ignored.
	private void resize() {
		if (destroyed) {
			return;
		}

		if (((placementType == MraidPlacementType.INLINE) && (state == MraidState.DEFAULT)) || (state == MraidState.RESIZED)) {
			setState(MraidState.RESIZED);
			setCurrentPosition(new Rect(currentPosition.left + resizePosition.left, currentPosition.top
							+ resizePosition.top, currentPosition.left + resizePosition.left + resizePosition.width(),
					currentPosition.top + resizePosition.top + resizePosition.height()));
			if (listener != null) {
				listener.onResize(MraidView.this);
			}
		} else if (state == MraidState.EXPANDED) {
			fireError("", "resize");
		}
	}

	private void setResizePosition(Rect resizePosition) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setResizePosition(%d, %d, %d, %d);", resizePosition.left, resizePosition.top, resizePosition.width(), resizePosition.height()));

		this.resizePosition = resizePosition;
	}

	private void setCustomClosePosition(MraidButtonPosition customClosePosition) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setResizePropertyCustomClosePosition(\"%s\");",
				customClosePosition.getValue()));
		this.customClosePosition = customClosePosition;
	}

	private void setAllowOffscreen(boolean allowOffscreen) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setResizePropertyAllowOffscreen(%s);", allowOffscreen ? "true" : "false"));
		this.allowOffscreen = allowOffscreen;
	}

	// Ignored while LOADING or HIDDEN. Otherwise both OM sessions end before the state checks
	// below, even when neither branch applies, such as an inline ad in DEFAULT.
	private void close() {
		if (destroyed) {
			return;
		}

		if ((state == MraidState.LOADING) || (state == MraidState.HIDDEN)) {
			Log.e("MWX2", "mraid.close ignored");
			return;
		}

		if (omManager != null) {
			omManager.endDisplaySession();
			omManager.endVideoSession();
		}

		// An interstitial in DEFAULT is hidden. Expanded or resized ads return to DEFAULT and
		// report their size again.
		if ((placementType == MraidPlacementType.INTERSTITIAL) && (
				(state == MraidState.DEFAULT) || (state == MraidState.LOADING))) {
			setState(MraidState.HIDDEN);

			if (listener != null) {
				listener.onClose(MraidView.this);
			}
		} else if ((state == MraidState.EXPANDED) || (state == MraidState.RESIZED)) {
			setState(MraidState.DEFAULT);
			fireSizeChange();

			if (listener != null) {
				listener.onClose(MraidView.this);
			}
		}
	}

	// Width and height are sent instead of right and bottom; fireSizeChange and updateCloseButton
	// read the stored rect.
	private void setCurrentPosition(Rect currentPosition) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setCurrentPosition(%d, %d, %d, %d);",
				currentPosition.left, currentPosition.top, currentPosition.width(),
				currentPosition.height()));
		this.currentPosition = currentPosition;
	}

	// setFrame passes the full screen rect in dips here and to setScreenSize.
	private void setMaxSize(Rect maxSize) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setMaxSize(%d, %d);", maxSize.width(),
				maxSize.height()));
		this.maxSize = maxSize;
	}

	private void setDefaultPosition(Rect defaultPosition) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setDefaultPosition(%d, %d, %d, %d);",
				defaultPosition.left, defaultPosition.top, defaultPosition.width(),
				defaultPosition.height()));
		this.defaultPosition = defaultPosition;
	}

	private void setScreenSize(Rect screenSize) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._setScreenSize(%d, %d);", screenSize.width(),
				screenSize.height()));
		this.screenSize = screenSize;
	}

	// The inlineVideo feature flag is added to or removed from the page's feature list.
	private void setSupportsInlineVideo(boolean supportsInlineVideo) {
		if (destroyed) {
			return;
		}

		if (supportsInlineVideo) {
			inject("mraid._addFeature(\"inlineVideo\");");
		} else {
			inject("mraid._removeFeature(\"inlineVideo\");");
		}
		this.supportsInlineVideo = supportsInlineVideo;
	}

	private void fireReady() {
		if (destroyed) {
			return;
		}

		inject("mraid._fireEvent(\"ready\");");
	}

	// Both values are placed inside quoted JS string literals. The only caller passes an empty
	// action and the message "resize".
	private void fireError(String action, String message) {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._fireEvent(\"error\", \"%s\", \"%s\");", action, message));
	}

	private void fireStateChange() {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._fireEvent(\"stateChange\", \"%s\");", state.getIdentifier()));
	}

	private void fireViewableChange() {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._fireEvent(\"viewableChange\", %s);", isVisible ? "true" : "false"));
	}

	// Reports currentPosition's width and height in dips.
	private void fireSizeChange() {
		if (destroyed) {
			return;
		}

		inject(String.format(Locale.US, "mraid._fireEvent(\"sizeChange\", %d, %d);", currentPosition.width(), currentPosition.height()));
	}
}
