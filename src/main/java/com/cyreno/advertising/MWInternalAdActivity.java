/*
 * Shows a full-screen ad screen in one of two modes chosen by the "demoad" extra. At 0 it shows an
 * asset image picked by orientation, with a close button. It fires the impression URL on a
 * background thread, and a tap opens the click URL, or the alternate one, and fires the tracking
 * link. Above 0 it waits 500 ms, then builds a portrait survey on an AbsoluteLayout, asking gender
 * when the value is 1 and age otherwise. The survey stores the answer in the "MWAds" preferences
 * and ends with a thanks dialog. The close buttons, back key, thanks dialog and onCreate or setup
 * failures all end through dismiss, which finishes and notifies MWAdNetController.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MWInternalAdActivity extends Activity
{
   private String creative;            // ad image to use while portrait
   private String lcreative;        // ad image to use while landscape
   private String clickurl;            // url used when ad is clicked on
   private String altclickurl;        // url used if nothing can handle the clickurl
   /**
    * Tracking URL, fired only from clickAd and only when the click URL resolves to an activity; it
    * may carry %s, GAID or MWID markers.
    */
   private String kochavaurl;
   /**
    * Fired once from onCreate in the non-demo mode, and only when it is non-blank and an
    * advertising id is present.
    */
   private String impressionUrl;
   /**
    * Comes from the extras or the secure settings; when null, onCreate and clickAd skip their link
    * calls entirely, while the link methods themselves would send "0".
    */
   private String advertisingid;
   /**
    * Pixel sizes filled only by setupDemoAd; every demo layout calculation reads them, so the
    * button setup must run after they are set.
    */
   private int screenWidth;
   private int screenHeight;
   private RelativeLayout relativeLayout;
   private ImageView imageButton;
   private MWInternalCloseButton closeButton;
   private Builder builder;
   /**
    * 0 selects the normal ad, 1 the gender survey, and any other positive value the age survey.
    */
   private int demoAd;
   private ImageView demoBackground;
   private AbsoluteLayout absoluteLayout;
   /**
    * Shared by both gender buttons so only the first tap saves a value and opens the thanks
    * dialog.
    */
   private boolean genderPressed;
   /**
    * Shared by all four age buttons for the same one-answer rule.
    */
   private boolean agePressed;
   
   /**
    * Created only in demo mode, on the main thread, so the posted task runs on that thread.
    */
   private Handler handler;
   /**
    * Posted once with a 500 ms delay; it builds the whole demo view, and any exception closes the
    * activity.
    */
   private Runnable setupDemoAdTask = new Runnable()
   {
	   public void run()
	   {
		   try
		   {
			   // Drops any still-pending post of this task before building, so the demo is built
			   // once per post.
			   handler.removeCallbacks(setupDemoAdTask);
		   }
		   catch(Throwable e){}
		   
		   try
		   {
			   setupDemoAd();
		   }
		   catch(Throwable e)
		   {
			   e.printStackTrace();
			   dismiss();
		   }
	   }
   };

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Any failure here, such as getExtras() returning null when no extras were passed, reaches
      // the catch and closes the activity.
      try
      {
         creative = this.getIntent().getExtras().getString("creative");
         lcreative = this.getIntent().getExtras().getString("lcreative");
         clickurl = this.getIntent().getExtras().getString("clickurl");
         altclickurl = this.getIntent().getExtras().getString("altclickurl");
         kochavaurl = this.getIntent().getExtras().getString("kochavaurl");
         impressionUrl = this.getIntent().getExtras().getString("impurl");
         advertisingid = this.getIntent().getExtras().getString("advertisingid");
         // A missing "demoad" key reads as 0, which selects the normal ad.
         demoAd = this.getIntent().getExtras().getInt("demoad", 0);
         
         if ("Amazon".equals(Build.MANUFACTURER)) 
         {
        	 // On Amazon devices the advertising id is read from the secure settings
        	 advertisingid = Secure.getString(this.getContentResolver(), "advertising_id");
         } 
         
         if(demoAd > 0)
         {
        	 // The demo layout ratios assume a portrait width/height of about 0.5625, so
        	 // orientation is locked.
        	 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	 
        	 handler = new Handler();

        	 // No content view is set until the delayed task runs and calls setContentView itself.
        	 handler.postDelayed(setupDemoAdTask, 500);
         }
         else
         {
        	 // enable orientation change from activity settings
        	 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        	 
        	 relativeLayout =new RelativeLayout(this);
        	 relativeLayout.setLayoutParams(new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, Gravity.CENTER));
        	 relativeLayout.setBackgroundColor(Color.WHITE); 
        	 
        	 // The full-screen image is the click target for the whole ad.
        	 imageButton = new ImageView(this);
        	 imageButton.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        	 imageButton.setOnClickListener(new View.OnClickListener() {
        		 public void onClick(View v) 
        		 {
        			 MWInternalAdActivity.this.clickAd();
        		 }
        	 });
        	 
        	 relativeLayout.addView(imageButton);
        	 
        	 closeButton = new MWInternalCloseButton(this);
        	 closeButton.setOnClickListener(new View.OnClickListener()
        	 {               
        		 public void onClick(View v) 
        		 {
        			 dismiss();
        		 }
        	 });
        	 // Index -1 appends the button after the image, so it draws on top and receives taps
        	 // first.
        	 relativeLayout.addView(closeButton,-1);
        	 
        	 // check once orientation to get configuration orientation
             switch(getResources().getConfiguration().orientation)
             {
             case Configuration.ORIENTATION_PORTRAIT:
            	 loadAdImage(creative);
             	break;
             	
             default:
            	 loadAdImage(lcreative);
             }

        	 // Use Google Advertising ID if it has been read from device
        	 if (impressionUrl != null && impressionUrl.trim().length() > 0 && advertisingid != null)
        	 {
        		 triggerImpressionLink(advertisingid, impressionUrl);
        	 }
            
             // The layout is attached only after the image and close button are in place.
             this.setContentView(relativeLayout);
         }
      }
      catch(Throwable e)
      {
    	 e.printStackTrace();
         dismiss();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) 
   {
      // This runs only if the manifest lets the activity handle orientation changes itself;
      // otherwise the activity is recreated and onCreate picks the image.
      super.onConfigurationChanged(newConfig);
       switch(newConfig.orientation)
       {
       case Configuration.ORIENTATION_PORTRAIT:
          loadAdImage(creative);
       	break;
       	
       default:
          loadAdImage(lcreative);
       }
   }
   
   // --------------------------------------------------------
   // save gender
   private void saveGender(String gnd)
   {
	   try
	   {
		   // Commit writes synchronously on the calling thread; any failure is swallowed and the
		   // value is simply not saved.
		   SharedPreferences preferences = getSharedPreferences("MWAds", Context.MODE_PRIVATE);
		   SharedPreferences.Editor editor = preferences.edit();
		   
		   editor.putString("MWGender", gnd);
		   
		   editor.commit();
	   }
	   catch(Throwable e){}
   }
   
   // --------------------------------------------------------
   // save age
   private void saveAge(String age)
   {
	   try
	   {
		   SharedPreferences preferences = getSharedPreferences("MWAds", Context.MODE_PRIVATE);
		   SharedPreferences.Editor editor = preferences.edit();
		   
		   // Stored as the label string, such as "18-34" or "56+".
		   editor.putString("MWAgeRange", age);
		   
		   editor.commit();
	   }
	   catch(Throwable e){}
   }
   
   // --------------------------------------------------------
   // creates an age button
   private ImageButton ageButton(String age, int left, int top)
   {
       int scrnHeight = screenHeight;
       
       // Width is scaled by the actual width-to-height ratio over 0.5625, so on a 1080x1920 screen
       // (ratio 0.5625) the factor is 1 and the button is 442 px wide; on a taller screen it
       // shrinks, so a row of two buttons still fits the screen.
       int sizex = (int)(screenWidth * 0.41 * (((double) screenWidth / (double) scrnHeight) / 0.5625));
       // Height is 1.14 times the width, so the 442 px button from the example is 503 px tall.
       int sizey = (int)(sizex * 1.14);
	   
	   ImageButton button = new ImageButton(this);
	   
	   // For age "18-34" this loads "AdAge18-34.png"; a missing asset gives a null bitmap and a
	   // blank button.
	   button.setImageBitmap(loadBitmap("AdAge" + age + ".png", sizex, sizey));
	
	   button.setLayoutParams(new AbsoluteLayout.LayoutParams(sizex, sizey, left, top));
       button.setBackgroundColor(Color.TRANSPARENT);
       button.setPadding(0, 0, 0, 0);
       button.setScaleType(ScaleType.CENTER);

       // absoluteLayout must already exist, so this is only valid after setupDemoAd has created
       // it.
       absoluteLayout.addView(button, -1);
       
       // Darkens the button while pressed and restores it on release, cancel or outside; returning
       // false lets the click listener still fire.
       button.setOnTouchListener(new View.OnTouchListener() 
       {
		    public boolean onTouch(View view, MotionEvent event) 
		    {	
		    	if(view instanceof ImageView == false) return false;
		    	
		    	if (event.getAction() == MotionEvent.ACTION_DOWN)
		    	{
		    		((ImageView)view).setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
		    	}
		    	
		    	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
		    	{	
		    		((ImageView)view).clearColorFilter();
		    	}
		    	
		        return false;
		    }
       });
       
       return button;
   }
   
   // --------------------------------------------------------
   // setup demo buttons
   private void setupDemoButtons()
   {
	   // Requires setupDemoAd to have set screenWidth, screenHeight and absoluteLayout.
	   int scrnWidth = screenWidth;
	   int scrnHeight = screenHeight;
	   
	   // Header image size: on 1080x1920 the ratio factor is 1, giving 734 x 535 px.
	   int sizex = (int)(screenWidth * 0.68 * (((double) screenWidth / (double) scrnHeight) / 0.5625));
	   int sizey = (int)(sizex * 0.73);
	   
	   // Centered horizontally and placed at 2.1 percent of height, e.g. 40 px on a 1920 px
	   // screen.
	   int box_left = (scrnWidth - sizex) / 2;
	   int box_top = (int)(scrnHeight * 0.021);
	   
	   ImageView backg = new ImageView(this);
	   backg.setLayoutParams(new AbsoluteLayout.LayoutParams(sizex, sizey, box_left, box_top));
	   absoluteLayout.addView(backg, -1);
	   
	   if(demoAd == 1)  // GENDER
	   {
		   backg.setImageBitmap(loadBitmap("AdTextGender.png", sizex, sizey));
		   
		   // create male/female buttons
		   sizex = (int)(screenWidth * 0.41);
		   // Gender buttons use 0.41 of the width with no ratio factor; on a 1080 px screen they
		   // are 442 x 587 px.
		   sizey = (int)(sizex * 1.33);
		   
		   // Top edge at 42 percent of height, 806 px on a 1920 px screen.
		   int y = (int)(screenHeight * 0.42);
		   
		   int n = (scrnWidth / 2) - sizex; // space left over in each half of the screen
		   // Example: n = 540 - 442 = 98, so the left button sits at x = 49.
		   int x = (n / 2); // x position to render left button at, right button is same but position starting from the right
		   
		   // male button
		   ImageButton maleButton = new ImageButton(this);
		   
		   maleButton.setImageBitmap(loadBitmap("AdMale.png", sizex, sizey));
		
		   maleButton.setLayoutParams(new AbsoluteLayout.LayoutParams(sizex, sizey, x, y));
	       maleButton.setBackgroundColor(Color.TRANSPARENT);
	       maleButton.setPadding(0, 0, 0, 0);
	       maleButton.setScaleType(ScaleType.CENTER);
	
	       absoluteLayout.addView(maleButton, -1);
	       
	       maleButton.setOnTouchListener(new View.OnTouchListener() 
	       {
			    public boolean onTouch(View view, MotionEvent event) 
			    {	
			    	if(view instanceof ImageView == false) return false;
			    	
			    	if (event.getAction() == MotionEvent.ACTION_DOWN)
			    	{
			    		((ImageView)view).setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
			    	}
			    	
			    	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
			    	{	
			    		((ImageView)view).clearColorFilter();
			    	}
			    	
			        return false;
			    }
	       });
	       
	       maleButton.setOnClickListener(new OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					// Later taps on either gender button do nothing once an answer was taken.
					if(genderPressed == true) return;
					
					genderPressed = true;
					
					// The activity closes only when the thanks dialog's button is pressed.
					saveGender("M");
					showThanks();
				}
		    });

	       
	       // Mirrors the left margin: 1080 - 442 - 49 = 589, leaving 49 px on the right.
	       x = (scrnWidth - sizex) - x;
	       
		   // female button
		   ImageButton femaleButton = new ImageButton(this);
		   
		   femaleButton.setImageBitmap(loadBitmap("AdFemale.png", sizex, sizey));
		
		   femaleButton.setLayoutParams(new AbsoluteLayout.LayoutParams(sizex, sizey, x, y));
	       femaleButton.setBackgroundColor(Color.TRANSPARENT);
	       femaleButton.setPadding(0, 0, 0, 0);
	       femaleButton.setScaleType(ScaleType.CENTER);
	
	       absoluteLayout.addView(femaleButton, -1);
	       
	       femaleButton.setOnTouchListener(new View.OnTouchListener() 
	       {
			    public boolean onTouch(View view, MotionEvent event) 
			    {	
			    	if(view instanceof ImageView == false) return false;
			    	
			    	if (event.getAction() == MotionEvent.ACTION_DOWN)
			    	{
			    		((ImageView)view).setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
			    	}
			    	
			    	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
			    	{	
			    		((ImageView)view).clearColorFilter();
			    	}
			    	
			        return false;
			    }
	       });
	       
	       femaleButton.setOnClickListener(new OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					if(genderPressed == true) return;
					
					genderPressed = true;
					
					saveGender("F");
					showThanks();
				}
		    });
	   }
	   else // AGE
	   {
		   backg.setImageBitmap(loadBitmap("AdTextAge.png", sizex, sizey));

		   scrnWidth = screenWidth;
		   scrnHeight = screenHeight;
		   
		   // Uses the same formula as ageButton, so these x positions match the widths that
		   // ageButton computes on its own; changing one without the other misaligns the grid.
		   sizex = (int)(screenWidth * 0.41 * (((double) screenWidth / (double) scrnHeight) / 0.5625));
		   
		   // First row top at 37 percent of height, 710 px on a 1920 px screen.
		   int y = (int)(scrnHeight * 0.37);
		   
		   int n = (scrnWidth / 2) - sizex; // space left over in each half of the screen
		   int x = (n / 2); // x position to render left button at, right button is same but position starting from the right

		   // With sizex 442 on 1080 px, x = (540 - 442) / 2 = 49.
		   ImageButton button1 = ageButton("18-34", x, y);
		   
		   button1.setOnClickListener(new OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					if(agePressed == true) return;
					
					agePressed = true;
					
					saveAge("18-34");
					showThanks();
				}
		    });
		   
	       // Right column: 1080 - 442 - 49 = 589.
	       x = (scrnWidth - sizex) - x;
		   
		   ImageButton button2 = ageButton("35-44", x, y);
		   
		   button2.setOnClickListener(new OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					if(agePressed == true) return;
					
					agePressed = true;
					
					saveAge("35-44");
					showThanks();
				}
		    });


		   n = (scrnWidth / 2) - sizex; // space left over in each half of the screen
		   // sizex is unchanged, so this resets x to the same left-column value as the first row.
		   x = (n / 2); // x position to render left button at, right button is same but position starting from the right
		   
		   // Moves down by one button height plus a 2 percent gap: 710 + 503 + 38 = 1251 on
		   // 1080x1920.
		   y = y + (int)(sizex * 1.14) + (int)(scrnHeight * 0.02);
		   
		   ImageButton button3 = ageButton("45-55", x, y);
		   
		   button3.setOnClickListener(new OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					if(agePressed == true) return;
					
					agePressed = true;
					
					saveAge("45-55");
					showThanks();
				}
		    });
		   
		   x = (scrnWidth - sizex) - x;
		   
		   ImageButton button4 = ageButton("56+", x, y);
		   
		   button4.setOnClickListener(new OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					if(agePressed == true) return;
					
					agePressed = true;
					
					saveAge("56+");
					showThanks();
				}
		    });

	   }
   }
   
   // --------------------------------------------------------
   // setup demo ad
   private void setupDemoAd()
   {
       // get screen dimensions
       DisplayMetrics displayMetrics = new DisplayMetrics();
       // Metrics are read once, in pixels; later rotation is not re-measured because the activity
       // is locked to portrait.
       this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
       screenWidth = displayMetrics.widthPixels;
       screenHeight =	 displayMetrics.heightPixels;
       
       // Hides the status bar so the full display height is usable by the absolute layout.
       this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
	   absoluteLayout =new AbsoluteLayout(this);
	   absoluteLayout.setLayoutParams(new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, Gravity.CENTER));
	   absoluteLayout.setBackgroundColor(Color.WHITE);
	   
	   demoBackground = new ImageView(this);
	   // Covers the whole screen at 0,0 and is added first so every later view draws over it.
	   demoBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenHeight, 0, 0));
	   demoBackground.setImageBitmap(loadBitmap("AdDemoBackground.jpg", screenWidth, screenHeight));
	   absoluteLayout.addView(demoBackground, -1);
	   
	   // Must follow the layout and size setup above, since the buttons read both.
	   setupDemoButtons();
	   
       ImageButton privacyButton = new ImageButton(this);
       privacyButton.setBackgroundColor(Color.TRANSPARENT);
       privacyButton.setPadding(0, 0, 0, 0);
       privacyButton.setScaleType(ScaleType.CENTER);
       privacyButton.setPadding(0, 0, 0, 0);

       // On a 1080 px screen these buttons are 410 x 61 px.
       int sizex = (int)(screenWidth * 0.38);
       int sizey = (int)(sizex * 0.15);
       
       privacyButton.setImageBitmap(loadBitmap("AdPrivacy.png", sizex, sizey));
       // 2 percent from the left (21 px) and 4 px above the bottom edge: 1920 - 61 - 4 = 1855.
       privacyButton.setLayoutParams(new AbsoluteLayout.LayoutParams(sizex, sizey, (int)(screenWidth * 0.02), (screenHeight - sizey) - 4));
       absoluteLayout.addView(privacyButton, -1);

       privacyButton.setOnClickListener(new OnClickListener()
       {               
           public void onClick(View v) 
           {
              try
              {
            	 Uri uriUrl = Uri.parse("https://www.publisher.example/privacy");
                 Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                 // The browser activity is cleared from this task when the task is reset; any
                 // launch failure is ignored and the demo stays open.
                 launchBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                 startActivity(launchBrowser);
              }
              catch(Throwable e){}
           }
       });

       ImageButton tosButton = new ImageButton(this);
       tosButton.setBackgroundColor(Color.TRANSPARENT);
       tosButton.setPadding(0, 0, 0, 0);
       tosButton.setScaleType(ScaleType.CENTER);
       tosButton.setPadding(0, 0, 0, 0);

       sizex = (int)(screenWidth * 0.38);
       sizey = (int)(sizex * 0.15);
       
       tosButton.setImageBitmap(loadBitmap("AdTOS.png", sizex, sizey));
       // Mirrored on the right: (int)(1080 - 410 - 21.6) = 648.
       tosButton.setLayoutParams(new AbsoluteLayout.LayoutParams(sizex, sizey, (int)(screenWidth - sizex - (screenWidth * 0.02)), (screenHeight - sizey) - 4));
       absoluteLayout.addView(tosButton, -1);

       tosButton.setOnClickListener(new OnClickListener()
       {               
           public void onClick(View v) 
           {
              try
              {
            	 Uri uriUrl = Uri.parse("https://www.publisher.example/terms-and-service");
                 Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                 launchBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                 startActivity(launchBrowser);
              }
              catch(Throwable e){}
           }
       });


       
       // Close button is 9 percent of the width, 97 px on a 1080 px screen.
       int size = (int)(screenWidth * 0.09);
       
       ImageButton cButton = new ImageButton(this);
       cButton.setBackgroundColor(Color.TRANSPARENT);
       cButton.setPadding(0, 0, 0, 0);
       cButton.setScaleType(ScaleType.CENTER);
       cButton.setPadding(0, 0, 0, 0);
       cButton.setImageBitmap(loadBitmap("AdDemoClose.png", size, size));
       // Placed 2 px in from the top-right corner: x = 1080 - 97 - 2 = 981.
       cButton.setLayoutParams(new AbsoluteLayout.LayoutParams(size, size, (screenWidth - size) - 2, 2));
       absoluteLayout.addView(cButton, -1);
       
       cButton.setOnClickListener(new OnClickListener()
       {
           public void onClick(View v) 
           {
              try
              {
            	  MWInternalAdActivity.this.dismiss();
              }
              catch(Throwable e){}
           }
       });

       
      // This is the first content view set in demo mode.
      setContentView(absoluteLayout);
   }
   
   // --------------------------------------------------------
   // triggerKochavaLink
   public static void triggerKochavaLink(String advertisingID, String url)
   {
	   // Fire-and-forget: the request runs on a new thread, the caller never waits, and errors are
	   // only logged.
	   final String advert_id = advertisingID;
	   final String kurl = url;
	   Thread thread = new Thread(new Runnable()
	   {
			public void run()
			{
				try
				{
				    String adid;
				    
				    if(advert_id != null)
				    {
					      adid = advert_id;
				    }
				    else
				    {
				       // A null id is sent as "0" in every substitution below.
				       adid = "0";
				    }
				    
				    String kochavalink;
				    
				    // A %s placeholder in the URL is replaced by the advertising id; any other %
				    // sequence, such as a percent-encoded character, is left as it is.
				    if (kurl.contains("%s"))
				    {
				         kochavalink = kurl.replace("%s", adid);
				    }
				    else
				    {
				    	Log.e("MWInternalAdActivity", "triggerKochavaLink() URL = " + kurl);
			            // Rewrites the literal pair into a placeholder and fills it;
			            // "device_id=device_id" with id abc becomes "device_id=abc".
			            if (kurl.contains("device_id=device_id"))
			            {
			            	// Try to rectify URL
			            	String modifiedURL = kurl.replace("device_id=device_id", "device_id=%s");
			            	kochavalink = modifiedURL.replace("%s", adid);
			            }
			            else
			            {
			            	// continue with the URL as given
				        	kochavalink = kurl;
			            }
				    }
				    
				    // check for unsubstituted gaid
				    if (kochavalink.contains("[GAID]")) 
				    {
					       // Bracketed and braced GAID markers are filled after the %s step, so
					       // every form in one URL gets the same id.
					       kochavalink = kochavalink.replace("[GAID]", adid);
				    }
				    if (kochavalink.contains("{GAID}")) 
				    {
					       kochavalink = kochavalink.replace("{GAID}", adid);
				    }

				    // A null MWID removes the markers, so "mwid=[MWID]" becomes "mwid=".
				    String mwid = MWESController.getMWID();
				    if (mwid == null)
				    {	// Remove marker field with empty string
				    	kochavalink = kochavalink.replace("[MWID]", "").replace("{MWID}", "");
				    }
				    else
				    {	// Inject MWID
				    	kochavalink = kochavalink.replace("[MWID]", mwid).replace("{MWID}", mwid);
				    }

					// A malformed result throws here and ends in the log-only catch.
					URL u = new URL(kochavalink);
					

					HttpURLConnection conn = (HttpURLConnection)u.openConnection();
					
					try
					{
						// Opening the input stream sends the request and waits for the response;
						// the body is never read.
						conn.getInputStream();
					}
					finally
					{
						conn.disconnect();
					}
				}
				catch(Throwable e)
				{
					Log.i("MWInternalAdActivity", "Exception", e);
				}
			}
	   });
	   
	   thread.start();
   }
   
   // --------------------------------------------------------
   // triggerImpressionLink
   public static void triggerImpressionLink(String advertisingID, String url)
   {
	   final String advert_id = advertisingID;
	   final String impurl = url;
	   Thread thread = new Thread(new Runnable()
	   {
			public void run()
			{
				try
				{
				    String adid;
				    
				    if(advert_id != null)
				    {
					      adid = advert_id;
				    }
				    else
				    {
				       adid = "0";
				    }
				    
				    String imptpnlink;
				    
		            if (impurl.contains("%s"))
		            {
		            	imptpnlink = impurl.replace("%s", adid);
		            }
		            else
		           	{
				    	// Only logs; the request still goes out using the fallback below.
				    	Log.e("MWInternalAdActivity", "triggerImpressionLink() Error: No %s present in Impression URL (attempting to rectify)");
				    	Log.e("MWInternalAdActivity", "triggerImpressionLink() URL = " + impurl);
			            if (impurl.contains("device_id=device_id"))
			            {
			            	// Try to rectify URL
			            	String modifiedURL = impurl.replace("device_id=device_id", "device_id=%s");
			            	imptpnlink = modifiedURL.replace("%s", adid);
			            }
			            else
			            {
			            	// continue with the URL as given
			            	imptpnlink = impurl;
			            }
		            }
				    // check for unsubstituted gaid
				    if (imptpnlink.contains("[GAID]")) 
				    {
					       imptpnlink = imptpnlink.replace("[GAID]", adid);
				    }
				    if (imptpnlink.contains("{GAID}")) 
				    {
					       imptpnlink = imptpnlink.replace("{GAID}", adid);
				    }

				    String mwid = MWESController.getMWID();
				    // Side effect: the MWID, null included, is copied into MWXSettings each time
				    // an impression fires.
				    MWXSettings.mwid = mwid;
				    if (mwid == null)
				    {	// Remove marker field with empty string
				    	imptpnlink = imptpnlink.replace("[MWID]", "").replace("{MWID}", "");
				    }
				    else
				    {	// Inject MWID
				    	imptpnlink = imptpnlink.replace("[MWID]", mwid).replace("{MWID}", mwid);
				    }

					URL u = new URL(imptpnlink);
					
					HttpURLConnection conn = (HttpURLConnection)u.openConnection();
					
					// Sends the request and waits for a response; the body is ignored and the
					// connection closed right after.
					conn.getInputStream();
					conn.disconnect(); 
				}
				catch(Throwable e)
				{
					Log.i("MWInternalAdActivity", "Exception", e);
				}
			}
	   });
	   
	   thread.start();
   }
   
   // --------------------------------------------------------
   // clickAd
   private void clickAd() 
   {
   	  try
   	  {
   	    // Tracking fires only when some activity can open the click URL; the alternate URL is
   	    // launched without that check or tracking.
   	    Uri uriUrl = Uri.parse(clickurl);
   	    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
   	    if(isCallable(launchBrowser))
   	    {
	   	    if (kochavaurl != null && kochavaurl.trim().length() > 0 && advertisingid != null)
	    	{
                triggerKochavaLink(advertisingid, kochavaurl);
	    	}

	   	    launchBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
   	    	this.startActivity(launchBrowser);
   	    }
   	    else
   	    {
   	       // If this fails, for example with no activity able to open the alternate URL, the catch
   	       // swallows it and internalAdClicked is not called.
   	       uriUrl = Uri.parse(altclickurl);
   	       launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
   	       launchBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
   	       this.startActivity(launchBrowser);
   	    }
   	    
   	    // The ad activity is not finished after a click and remains behind the launched page.
   	    MWAdNetController.internalAdClicked();
   	  }
   	  catch(Throwable e)
   	  {
   	  }
   }
   
   // --------------------------------------------------------
   // isCallable
   private boolean isCallable(Intent intent) 
   {
       boolean callable = false;
       try
       {
           // MATCH_DEFAULT_ONLY limits matches to activities with the default category, the ones
           // an implicit startActivity can reach; an empty list or any error means not callable.
           List list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
           if(list.size() > 0) callable = true;
       }
       catch(Throwable e){}
       
       return callable;
   }
   
   // --------------------------------------------------------
   // onBackPressed	
   @Override
   public void onBackPressed() 
   {
	   // The back key behaves like the close button instead of the default finish.
	   dismiss();
   }
   
   // --------------------------------------------------------
   // loadBitmap
   private Bitmap loadBitmap(String filename, int newx, int newy)  
   {
	   Bitmap bmp = null;
	   
	   try
	   {
		   InputStream istr = getAssets().open(filename);
		   	
		   bmp = BitmapFactory.decodeStream(istr);
		   // Decodes at full size, then stretches to exactly newx x newy with filtering, so the
		   // aspect ratio is not kept.
		   if(bmp != null) bmp = Bitmap.createScaledBitmap(bmp, newx, newy, true);
		   istr.close();
	   }
	   catch(Throwable e)
	   {
		   e.printStackTrace();
	   }
	   
	   // Null when the asset cannot be opened or decoded; callers pass it on, leaving an empty
	   // view.
	   return bmp;
   }
   
   // --------------------------------------------------------
   // loadAdImage
   private void loadAdImage(String filename)
   {
	   	try
	   	{
		   InputStream istr = getAssets().open(filename);
		   	
		   // Decoded unscaled; FIT_CENTER then keeps the image's aspect ratio inside the
		   // full-screen view.
		   Bitmap bmp = BitmapFactory.decodeStream(istr);
		   if(bmp != null) 
		   {
			   imageButton.setImageBitmap(bmp);
			   imageButton.setScaleType(ScaleType.FIT_CENTER);
		   }
		   
		   // On any failure the previous image stays shown.
		   istr.close();
	   	}
	   	catch(Throwable e)
	   	{
	   	}
   }
   
   // --------------------------------------------------
   // log
   private void log(String msg)
   {
      Log.e("MWInternalAdActivity", msg);
   }
   
   private void showThanks()
   {
	   builder = new AlertDialog.Builder(this);
       
       // Not cancelable, so back or outside taps cannot close it; only the button can.
       builder.setCancelable(false);

       builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
       {
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		         // Closes the dialog before the activity finishes.
		         dialog.cancel();
		         dismiss();
		    }
       });
       
       builder.setMessage("Thank you. ").setTitle("");
       // Create the AlertDialog and show it
       AlertDialog alert = builder.create();
       
       alert.show();
   }
   
   // --------------------------------------------------
   // dismiss
   private void dismiss() 
   {
	   try
	   {
		  // finish only schedules the end of the activity, so the notification below still runs.
		  finish(); 
		  
		  MWAdNetController.internalDismissed();
	   }catch(Throwable e){}
   }
   
   // --------------------------------------------------
   // convertDipToPx
   private int convertDipToPx(Context context, int dip) 
   {
      // Converts density-independent pixels; 50 dp at density 3.0 gives 150 px.
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
   }
   
   class MWInternalCloseButton extends Button
   {
      private Drawable background;
      /**
       * This field initializer runs right after super(context) returns, so getContext() is already
       * set.
       */
      public final int size =  convertDipToPx(super.getContext(), 50);

      protected MWInternalCloseButton(Context context)
      {
         super(context);
            
         this.setWidth(size);
         this.setHeight(size);
         
         RelativeLayout.LayoutParams buttonParms = new RelativeLayout.LayoutParams(size,size);
         this.setText("X");
         background = this.getBackground(); 
         // setBackground exists only from API 16, so older versions use the older setter with the
         // same drawable.
         if(Build.VERSION.SDK_INT < 16)
         {
        	 this.setBackgroundDrawable(background);
         }else
         {
        	 this.setBackground(background);
         }
         this.setGravity(Gravity.CENTER);
         // Pins the 50 dp button to the top-right corner of the relative layout.
         buttonParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         buttonParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         
         this.setLayoutParams(buttonParms);
      }
   }
}
