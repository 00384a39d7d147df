/*
 * Base for MRAID ad controllers: it owns the MraidView, passes the view's load, fail and bridge
 * callbacks on to a typed listener, and runs a load-failure timer. Subclasses set failUrl and call
 * startFailTimer before loading. If the timer fires, loading stops, the listener gets onFailed and
 * failUrl is pinged with a reason. destroy raises the destroyed flag, which makes later bridge
 * commands and close-button changes no-ops, then cancels the timer and releases the view.
 */
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.TrackerRequestHandler;
import com.cyreno.mwx2.internal.TrackerResponseHandler;
import com.cyreno.mwx2.internal.WebView;

import java.util.Locale;
import java.util.Map;

abstract public class MraidViewController<T extends MraidListener> implements MraidViewListener {
	
	protected final T listener;
	protected final Context context;
	protected MraidView mraidView;
	protected ViewGroup viewGroup;
	/**
	 * Only destroy sets this, and nothing clears it.
	 */
	protected boolean destroyed;
	
	private CountDownTimer failTimer;

	/**
	 * Subclasses set this before starting the timer; onFailTimerFinished appends the reason to it
	 * in place.
	 */
	String failUrl;

	public MraidViewController(Context context, T listener) {
		
		this.context = context;
		
		this.listener = listener;
		
	}
	
	public void showCloseButton() {
		try {
			
			if( destroyed == true )
				return;

			// Any exception here, such as from a missing close button, is swallowed without
			// logging.
			mraidView.closeButton.setVisibility(View.VISIBLE);
			
		} catch( Throwable t ) {
			
		}
	}

	public void hideCloseButton() {
		try {

			if( destroyed == true )
				return;
			
			mraidView.closeButton.setVisibility(View.GONE);			
		
		} catch( Throwable t ) {
		
		}
	}
	
	@Override
	public void onLoaded(MraidView mraidView) {
		if( listener != null )
			listener.onLoaded(this);
	}

	@Override
	public void onFailed(MraidView mraidView) {
		if( listener != null )
			listener.onFailed(this);
	}

	@Override
	public void onBridge(MraidView mraidView, String command, Map<String, String> args) {
		
		//are we being asked to destroy this view or packing up to leave?
		if( destroyed == true )
			return;

		if( listener != null )
			listener.onBridge(this, command, args);
	}
	
	/**
	 * The flag is set first so that callbacks arriving during teardown are dropped; the timer is
	 * cancelled before the view is released.
	 */
	public final void destroy() {
		
		//prevent any more bridge calls since destroying mraidview
		destroyed = true;
		
		stopFailTimer();
		
		if( mraidView != null ) {
			mraidView.destroy();
			mraidView = null;
		}
	}
	
	void startFailTimer(long millis) {
		
		// Ticks are ignored; only onFinish matters, after millis has elapsed.
		failTimer = new CountDownTimer(millis, 1000) {

		     @Override
		     public void onTick(long millisUntilFinished) {
		    	 
		     }

		     @Override
		     public void onFinish() {
		    	 onFailTimerFinished();
		     }
		};
		
		//starts timer
		failTimer.start();
	}
	
	public void stopFailTimer() {
		try {
			if( failTimer != null ) failTimer.cancel();
		} catch( Throwable t ) {
			t.printStackTrace();
		}
	}
	private void onFailTimerFinished() {
		
		// This is guarded on its own because mraidView may already be null; the reason falls back
		// to "Timeout" when the view has none.
		try{ mraidView.webView.stopLoading();} catch (Throwable t){}
		
		String failReason = (mraidView != null && mraidView.failReason != null) ? mraidView.failReason : "Timeout";
		
		onFailed(mraidView);
		
		//do we have a failure URL to call in background?
		if( failUrl != null && failUrl.isEmpty() == false ) {

			// With reason "Timeout", the URL gains "&failreason=Timeout"; the leading ampersand
			// expects failUrl to already carry a query string.
			if( failReason != null )
				failUrl = failUrl + "&failreason=" + Uri.encode(failReason);
	
			// The request is sent in the background, and both outcomes are only logged.
			TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {

				@Override
				public void processTrackerResponse(String response) {
					Log.d("MWX2", String.format(Locale.US, "X-Failurl called %s successfully", failUrl));
				}

				@Override
				public void processTrackerError(Throwable t) {
					Log.d("MWX2", String.format(Locale.US, "X-Failurl call to %s failed", failUrl));	
				}
			} );
		}
	}

	/**
	 * This reads through mraidView, which destroy sets to null.
	 */
	public WebView getWebView() {
		return mraidView.webView;
	}

	public ImageButton getCloseButton() {
		return mraidView.closeButton;
	}

}
