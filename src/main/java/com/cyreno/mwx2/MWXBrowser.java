package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyreno.mwx2.internal.util.IntentUtil;
import com.cyreno.mwx2.internal.util.WebViewUtil;

@SuppressWarnings("deprecation")
public class MWXBrowser extends Activity {
	
	/**
	 * Extra key under which open passes the URL and init reads it back.
	 */
	private static final String DESTINATION_URL_KEY = "MNECTAR_DESTINATION_URL_KEY";

    /**
     * View id given to the bottom bar so the WebView can be laid out above it with
     * RelativeLayout.ABOVE.
     */
    private static final int BOTTOM_BAR_ID = 1;
	
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton refreshButton;
	private ImageButton closeButton;
	private ProgressBar spinner;
	
	private WebView webView;
	
	/**
	 * Static, so it is shared by all instances. open sets it when it launches the activity and
	 * onDestroy clears it; while it is true, open calls that reach the launch step do nothing.
	 */
	private static boolean alreadyPresent = false;
	
	public static void open(Context context, String destinationUrl) {
		if( destinationUrl.startsWith("intent://") ) {
			try {
				Intent intent = Intent.parseUri(destinationUrl, Intent.URI_INTENT_SCHEME);
				if( intent != null ) {
					// Narrows the parsed intent to browsable activities with no explicit component
					// or selector before it is resolved or started.
					restrictToBrowsable( intent );
					PackageManager packageManager = context.getPackageManager();
					// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT,
					// which are the ones an implicit startActivity can reach.
					ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY );
					if( info != null ) {
						context.startActivity(intent);
						// Returning here skips the in-app browser because the link went to another
						// app.
						return;
					}
					
					String browserfallback = intent.getStringExtra("browser_fallback_url");
					Log.d( "MWX2", "browserf=" + browserfallback );
					if( browserfallback != null ) {
						destinationUrl = browserfallback;
					}
					
				}
			} catch( Throwable t ) {
				Log.e( "MWX2", "exception resolve intent://", t );
			}
		}

		if( !alreadyPresent ) {
			alreadyPresent = true;
			
			Intent intent = new Intent(context, MWXBrowser.class);
			intent.putExtra(DESTINATION_URL_KEY, destinationUrl);
			// NEW_TASK is needed when context is not an Activity, such as an application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The result is OK from the start, whatever the page later does.
		setResult(Activity.RESULT_OK);
		
		// Go full screen
		requestWindowFeature( Window.FEATURE_NO_TITLE );
        // These flags and the no-title request just above must come before setContentView;
        // together with the system UI flags they hide the status bar.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN );

        getWindow().getDecorView().setSystemUiVisibility( 
        		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
        );
		
		// getContentView creates webView, the buttons and the spinner that init then uses, so this
		// order must stay.
		setContentView(getContentView());
		
		init();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        
        // webView is null after the render process died, so the lifecycle calls skip it.
        if( webView == null ) {
        	return;
        }
        
        CookieSyncManager.getInstance().stopSync();
        // isFinishing tells WebViewUtil whether the activity is closing or only pausing.
        WebViewUtil.onPause( webView, isFinishing() );
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        if( webView == null ) {
        	return;
        }
        
        CookieSyncManager.getInstance().startSync();
        WebViewUtil.onResume( webView );
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    // Clearing the static flag lets the next open call start a new browser.
	    this.alreadyPresent = false;
	    
	    if( this.webView != null ) {
	    	this.webView = null;
	    }

	}
	
	/**
	 * Builds a vertical LinearLayout that holds a RelativeLayout. In it the bar sits at the
	 * bottom, the WebView fills the space above, and the spinner layout is inflated on top. It
	 * also assigns the button, webView and spinner fields.
	 */
	private View getContentView() {

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setLayoutParams( new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT) );
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		RelativeLayout innerLayout = new RelativeLayout(this);
		innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mainLayout.addView(innerLayout);
		
		LinearLayout bottomBar = new LinearLayout(this);
		bottomBar.setId( BOTTOM_BAR_ID );
		RelativeLayout.LayoutParams bottomBarLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottomBarLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar.setLayoutParams( bottomBarLP );
		bottomBar.setBackgroundColor(Color.DKGRAY);
		innerLayout.addView(bottomBar);
		
		Drawable rawBackIcon = super.getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
		Drawable rawBackIconInactive = super.getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
		// Each button gets a white icon for the enabled state and a black one for the other state.
		this.backButton = getButton( rawBackIcon, rawBackIconInactive );

		Drawable rawForwardIcon = super.getResources().getDrawable(R.drawable.ic_arrow_forward_white_24dp);
		Drawable rawForwardIconInactive = super.getResources().getDrawable(R.drawable.ic_arrow_forward_black_24dp);
		this.forwardButton = getButton( rawForwardIcon, rawForwardIconInactive );

		Drawable rawRefreshIcon = super.getResources().getDrawable(R.drawable.ic_refresh_white_24dp);
		Drawable rawRefreshIconInactive = super.getResources().getDrawable(R.drawable.ic_refresh_black_24dp);
		this.refreshButton = getButton( rawRefreshIcon, rawRefreshIconInactive );

		Drawable rawCloseIcon = super.getResources().getDrawable(R.drawable.ic_close_white_24dp);
		Drawable rawCloseIconInactive = super.getResources().getDrawable(R.drawable.ic_close_black_24dp);
		this.closeButton = getButton( rawCloseIcon, rawCloseIconInactive );
		
		// Each button has weight 1, so the four share the bar's width evenly.
		bottomBar.addView( this.backButton );
		bottomBar.addView( this.forwardButton );
		bottomBar.addView( this.refreshButton );
		bottomBar.addView( this.closeButton );
		
		this.webView = new WebView( this );
		
		RelativeLayout.LayoutParams webViewLP = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The ABOVE rule finds the bar by the id set earlier, which keeps the page clear of the
		// buttons.
		webViewLP.addRule(RelativeLayout.ABOVE, BOTTOM_BAR_ID );
		this.webView.setLayoutParams(webViewLP);
		innerLayout.addView(this.webView);
		
		// setup the spinner
		LayoutInflater inflater = getLayoutInflater();
		// With attachToRoot true the layout is added to innerLayout and innerLayout is returned,
		// so findViewById searches it for the progress bar.
		View view = inflater.inflate(R.layout.layout_mnectar_progress_bar, innerLayout, true);
		this.spinner = (ProgressBar) view.findViewById(R.id.progressBar);
		// The spinner stays visible until a page finishes or progress reaches 100.
		this.spinner.setVisibility(View.VISIBLE);
		
		return mainLayout;
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		// JavaScript, DOM storage, zoom, and wide viewport with overview mode let pages run and
		// render zoomed out to fit the screen.
		WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        
        try {
	        // Mixed content mode exists only from Lollipop on: a secure page loads no plain-text
	        // subresources. Any failure to set it is ignored and loading goes on.
	        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
	            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	        }
        } catch( Throwable t ) {}
        
        this.webView.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public boolean onRenderProcessGone( WebView view, RenderProcessGoneDetail detail ) {
        		try {
        			Log.e( "MWX2", "onRenderProcessGone" );
        			// Only a crash of this activity's own WebView finishes it.
        			if( view == MWXBrowser.this.webView ) {
        				MWXBrowser.this.webView = null;
        				MWXBrowser.this.finish();
        			}
        		} catch( Throwable t ) {
        			t.printStackTrace();
        		}
        		
        		return true;
        	}

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                
                if( url == null ) {
                    return false;
                }

                Log.d( "MWX2", "browser=" + url );
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				// Both tests are in IntentUtil: the URL must count as a deep link and an activity
				// must accept the VIEW intent.
				if( IntentUtil.isDeepLinkUrl(url) && IntentUtil.isIntentPresent( MWXBrowser.this, intent ) ) {
					startActivity(intent);
					MWXBrowser.this.finish();
					return true;
				}

				if( url.startsWith("intent://") ) {
					try {
						Context context = webView.getContext();
						Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						if( parsedIntent != null ) {
							restrictToBrowsable( parsedIntent );
							webView.stopLoading();
							
							PackageManager packageManager = context.getPackageManager();
							ResolveInfo info = packageManager.resolveActivity(parsedIntent, PackageManager.MATCH_DEFAULT_ONLY );
							if( info != null ) {
			                    context.startActivity( parsedIntent  );
							} else {
								String browserfallback = parsedIntent.getStringExtra("browser_fallback_url");
								Log.d( "MWX2", "browserf=" + browserfallback );
								webView.loadUrl( browserfallback );
							}
							
							// Also true in the fallback case, because loadUrl has already begun
							// the new load.
							return true;
						}
					} catch( Throwable t ) {
						Log.e( "MWX2", "Can't resolve intent://", t );
					}
				}
				
                // Normal URL
                return false;
            }
            
            // Forward is disabled as each page starts; onPageFinished sets it again from
            // canGoForward.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                
                MWXBrowser.this.forwardButton.setEnabled(false);
                MWXBrowser.this.forwardButton.setClickable(false);
                
                MWXBrowser.this.spinner.setVisibility(View.VISIBLE);
                
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                // Back and forward follow the WebView history once the page is done.
                MWXBrowser.this.backButton.setEnabled( view.canGoBack() );
                MWXBrowser.this.backButton.setClickable( view.canGoBack() );
                MWXBrowser.this.forwardButton.setEnabled( view.canGoForward() );
                MWXBrowser.this.forwardButton.setClickable( view.canGoForward() );
                
                MWXBrowser.this.spinner.setVisibility(View.GONE);
                
            }

        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	}

        });
        
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            
                MWXBrowser.this.setTitle("Loading...");
                // Window progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled by
                // 100; for example 42 becomes 4200.
                MWXBrowser.this.setProgress(progress * 100);
                
                // At 100 the spinner is hidden and the title changes from "Loading..." to the
                // current URL.
                if(progress == 100) {
                	
                	MWXBrowser.this.spinner.setVisibility(View.INVISIBLE);
                    
                	if (view != null) {
                        MWXBrowser.this.setTitle(view.getUrl());
                    }

                }
            }
        });
        
        this.backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	// webView is null after the render process died, so the buttons do nothing.
            	if (webView == null) {
            		return;
            	}
                if(webView.canGoBack()) {
                	webView.goBack();
                }
            }
        });
        
        this.forwardButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (webView == null) {
            		return;
            	}
                if(webView.canGoForward()) {
                	webView.goForward();
                }
            }
        });
        
        this.refreshButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (webView == null) {
            		return;
            	}
            	webView.reload();
            }
            
        });
        
        // Finishing leads to onDestroy, which clears the static flag.
        this.closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	MWXBrowser.this.finish();
            }
            
        });

        // createInstance must run before getInstance here and in onPause and onResume; onResume
        // runs after onCreate, so the instance exists by then.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        
        if (webView != null) {
        	// Reads the URL that open put in the extra.
        	this.webView.loadUrl( getIntent().getStringExtra(DESTINATION_URL_KEY) );
        }
	}
	
	/**
	 * Adds CATEGORY_BROWSABLE, removes the explicit component and selector, and clears the four
	 * URI-permission grant flags. A URL-supplied intent can then reach only activities that
	 * declare themselves browsable, and it grants no URI access.
	 */
	private static void restrictToBrowsable(Intent intent) {
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
	}
	
	/**
	 * Makes a transparent, vertically centred ImageButton with weight 1. Its StateListDrawable
	 * checks states in order, so an enabled button always shows activeIcon.
	 */
	private ImageButton getButton(Drawable activeIcon, Drawable inactiveIcon) {
		
		ImageButton button = new ImageButton(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				(float) 1.0);
		lp.gravity = Gravity.CENTER_VERTICAL;
		button.setLayoutParams(lp);
		
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_enabled }, activeIcon);
		drawable.addState(new int[] { -android.R.attr.state_pressed }, inactiveIcon);
		
		button.setBackgroundColor( Color.TRANSPARENT);
		button.setImageDrawable(drawable);
		return button;
	}
	
}
