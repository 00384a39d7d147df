package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

/**
 * This class is an abstract AsyncTask class to be extended by an
 * implementing subclass.
 * 
 * AdRequestHandler executes the ad request HTTP call and passes the
 * resulting response to the Ad Response handler, which is informed
 * of either a successful response or an error.
 */
public abstract class AdRequestHandler extends AsyncTask<RequestData, Void, AdResponse> {

	private AdRequestUrlBuilder adRequestUrlBuilder;
	private AdResponseHandler adResponseHandler;
	
	/**
	 * Parameterized constructor.
	 * Mainly for use by subclass instantiation.
	 */
	public AdRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
		this.adRequestUrlBuilder = adRequestUrlBuilder;
		this.adResponseHandler = adResponseHandler;
	}
	
	/**
	 * Runs in background thread to post the request to the ad request URL.
	 * @param params
	 * @return AdResponse object, or null if the request could not be made
	 */
	@Override
	protected AdResponse doInBackground(RequestData... params) {
		// Copied to a local so the null check and the call below see the same builder.
		AdRequestUrlBuilder adRequestUrlBuilder = this.adRequestUrlBuilder;
		AdResponse adResponse = null;
		// With no builder or no request data, no request is made and null is returned.
		if ( adRequestUrlBuilder != null && params.length > 0 ) {
			try {
				// Only the first RequestData is used; any further params are ignored.
				adResponse = this.httpPost(params[0], adRequestUrlBuilder.getAdRequestUrl());
			} catch (Throwable t) {
				// Any failure, including errors, is swallowed here, so the task finishes with a
				// null response.
				t.printStackTrace();
			}
		}
		return adResponse;
	}
	
	/**
	 * Runs at end of DoInBackground, back in UI thread, to delegate handling
	 * ad request response to async listener of this object.
	 * @param adResponse
	 */
	@Override
	protected void onPostExecute(AdResponse adResponse) {
		try {
			// A null response reaches neither callback, so a failed request is silent to the
			// handler.
			if ( this.adResponseHandler != null && adResponse != null ) {
				// A response counts as an error only when it carries an error code, whatever its
				// body holds.
				if ( adResponse.getErrorCode() == null ) {
					this.adResponseHandler.processResponse(adResponse);
				} else {
					this.adResponseHandler.processError(adResponse);
				}
			}
		} catch (Throwable t) {
			// Exceptions thrown by the handler callbacks are caught here and do not reach the UI
			// thread.
			t.printStackTrace();
		}
	}
	
	/**
	 * Reference to response handler listening to AsyncTask(ad request) callback.
	 */
	protected AdResponseHandler getResponseHandler() {
		return adResponseHandler;
	}
	

	// Abstract
	
	/**
	 * Implemented in subclass; performs the request to the given URL,
	 * either as GET or POST.
	 * @param requestData
	 * @param url
	 * @return
	 */
	abstract public AdResponse httpPost(RequestData requestData, String url);
	abstract public AdResponse httpGet(RequestData requestData, String url);
	
}
