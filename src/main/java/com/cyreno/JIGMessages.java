/*
 * Registers Leanplum actions and in-app messages, and relays each triggered one to the Unity
 * object "LeanplumAnalyticsProvider" through UnityPlayer.UnitySendMessage, usually as a
 * Gson-encoded map of the arguments the campaign supplied. Each setup method declares argument
 * names and defaults on an ActionArgs, then passes a callback that reads the same names back from
 * the ActionContext, so a key must be spelled identically on both sides. The paired
 * add...Configuration and add...ToMap helpers keep the two sides in step. SetupMessages must run
 * first because it creates the actionContexts map, which the message and promo callbacks fill by
 * Message ID so PerformIAMAction can later run a button's action.
 */
package com.cyreno;

import com.leanplum.ActionArgs;
import com.leanplum.ActionContext;
import com.leanplum.Leanplum;
import com.leanplum.callbacks.ActionCallback;
import com.unity3d.player.UnityPlayer;

//! Class representing all the messages we currently have
/*! Defines the Leanplum actions and messages and forwards their arguments
	to the Unity "LeanplumAnalyticsProvider" object as JSON.  Call
	SetupMessages before any of these messages can be used.*/
public class JIGMessages 
{
    /**
     * Argument names used by the location and event actions. Each string is both the key declared
     * in ActionArgs and the key of the JSON map sent to Unity.
     */
    static final String BUNDLE_ID = "Bundle ID";           
    static final String CATEGORY_ID = "Category ID";      
    static final String LOCATION = "Location";             
    static final String PACK_ID = "Pack ID";  
    static final String URL = "URL";
    
    /**
     * MESSAGE_ID is the argument whose value keys actionContexts, so a message's Message ID is
     * what Unity must pass back to PerformIAMAction.
     */
    static final String TRACKING_UID = "Tracking UID";
    static final String MESSAGE_ID = "Message ID";
    static final String CALL_FORCE_CONTENT_UPDATE = "Call ForceContentUpdate";

    /**
     * Suffixes that addFXParameters appends to an element name, giving keys such as "Background.FX
     * Under" and "Background.FX Over Enable".
     */
    static final String FX_UNDER = "FX Under";               
    static final String FX_UNDER_ENABLE = "FX Under Enable";
    static final String FX_OVER = "FX Over";                 
    static final String FX_OVER_ENABLE = "FX Over Enable";
    
    /**
     * Compound keys are element name, a dot, then field, so TITLE_TEXT is "Title.Text" and TITLE_X
     * is "Title.X". DOT_CONCAT can be called in these initializers because it is static and its
     * inputs are constant literals.
     */
    static final String TITLE = "Title";                   
    static final String TEXT = "Text";
    static final String TITLE_TEXT = DOT_CONCAT(TITLE, TEXT);
    static final String X = "X";                       
    static final String W = "W";
    static final String Y = "Y";      
    static final String TITLE_W = DOT_CONCAT(TITLE, W);
    static final String TITLE_X = DOT_CONCAT(TITLE, X);
    static final String TITLE_Y = DOT_CONCAT(TITLE, Y);   
                          
    /**
     * Message body text and its width and position keys, e.g. "Message.W". Like every layout value
     * here, they are declared and read as strings, not numbers.
     */
    static final String MESSAGE = "Message";               
    static final String MESSAGE_TEXT = DOT_CONCAT(MESSAGE, TEXT);               
    static final String MESSAGE_W = DOT_CONCAT(MESSAGE, W);
    static final String MESSAGE_X = DOT_CONCAT(MESSAGE, X);
    static final String MESSAGE_Y = DOT_CONCAT(MESSAGE, Y);                     
    
    /**
     * The background and the two-button layout take separate tablet and phone images, e.g.
     * "Background.Image iPad". The numbered buttons further down take a single IMAGE instead.
     */
    static final String BACKGROUND = "Background";
    static final String IMAGE = "Image";               
    static final String IMAGE_TABLET = "Image iPad";  
    static final String BACKGROUND_IMAGE_TABLET = DOT_CONCAT(BACKGROUND, IMAGE_TABLET);
    static final String IMAGE_PHONE = "Image iPhone";  
    static final String BACKGROUND_IMAGE_PHONE = DOT_CONCAT(BACKGROUND, IMAGE_PHONE);
    static final String BACKGROUND_W = DOT_CONCAT(BACKGROUND, W);
    static final String BACKGROUND_X = DOT_CONCAT(BACKGROUND, X);
    static final String BACKGROUND_Y = DOT_CONCAT(BACKGROUND, Y);                     
          
	/**
	 * CLOSE_BUTTON_ACTION ("Close Button.Action") is declared as an action argument and is also
	 * sent to Unity as a JSON value. Unity can therefore hand that exact string back to
	 * PerformIAMAction.
	 */
	static final String CLOSE_BUTTON = "Close Button";     
	static final String ACTION = "Action";             
    static final String CLOSE_BUTTON_ACTION = DOT_CONCAT(CLOSE_BUTTON, ACTION);
    static final String CLOSE_BUTTON_IMAGE_TABLET = DOT_CONCAT(CLOSE_BUTTON, IMAGE_TABLET);
    static final String CLOSE_BUTTON_IMAGE_PHONE = DOT_CONCAT(CLOSE_BUTTON, IMAGE_PHONE);
    static final String CLOSE_BUTTON_W = DOT_CONCAT(CLOSE_BUTTON, W);
    static final String CLOSE_BUTTON_X = DOT_CONCAT(CLOSE_BUTTON, X);
    static final String CLOSE_BUTTON_Y = DOT_CONCAT(CLOSE_BUTTON, Y);
    
    /**
     * Accept and Custom buttons exist only in the two-button layout, where numButtons is 2 or
     * less.
     */
    static final String ACCEPT_BUTTON = "Accept Button"; 
    static final String ACCEPT_BUTTON_ACTION = DOT_CONCAT(ACCEPT_BUTTON, ACTION);
    static final String ACCEPT_BUTTON_IMAGE_TABLET = DOT_CONCAT(ACCEPT_BUTTON, IMAGE_TABLET);
    static final String ACCEPT_BUTTON_IMAGE_PHONE = DOT_CONCAT(ACCEPT_BUTTON, IMAGE_PHONE);
    static final String ACCEPT_BUTTON_TEXT = DOT_CONCAT(ACCEPT_BUTTON, TEXT);
    static final String ACCEPT_BUTTON_W = DOT_CONCAT(ACCEPT_BUTTON, W);
    static final String ACCEPT_BUTTON_X = DOT_CONCAT(ACCEPT_BUTTON, X);
    static final String ACCEPT_BUTTON_Y = DOT_CONCAT(ACCEPT_BUTTON, Y);
    static final String CUSTOM_BUTTON = "Custom Button"; 
    static final String CUSTOM_BUTTON_ACTION = DOT_CONCAT(CUSTOM_BUTTON, ACTION);
    static final String CUSTOM_BUTTON_IMAGE_TABLET = DOT_CONCAT(CUSTOM_BUTTON, IMAGE_TABLET);
    static final String CUSTOM_BUTTON_IMAGE_PHONE = DOT_CONCAT(CUSTOM_BUTTON, IMAGE_PHONE);
    static final String CUSTOM_BUTTON_TEXT = DOT_CONCAT(CUSTOM_BUTTON, TEXT);
    static final String CUSTOM_BUTTON_VISIBLE = DOT_CONCAT(CUSTOM_BUTTON, "Visible");
    static final String CUSTOM_BUTTON_W = DOT_CONCAT(CUSTOM_BUTTON, W);
    static final String CUSTOM_BUTTON_X = DOT_CONCAT(CUSTOM_BUTTON, X);
    static final String CUSTOM_BUTTON_Y = DOT_CONCAT(CUSTOM_BUTTON, Y);
    
    /**
     * First to Fourth buttons are used when numButtons is above 2. Fifth and Sixth are added only
     * when numButtons is above 4.
     */
    static final String FIRST_BUTTON = "First Button";      
    static final String FIRST_BUTTON_ACTION = DOT_CONCAT(FIRST_BUTTON, ACTION);
    static final String FIRST_BUTTON_IMAGE = DOT_CONCAT(FIRST_BUTTON, IMAGE);
    static final String FIRST_BUTTON_TEXT = DOT_CONCAT(FIRST_BUTTON, TEXT);
    static final String FIRST_BUTTON_W = DOT_CONCAT(FIRST_BUTTON, W);
    static final String FIRST_BUTTON_X = DOT_CONCAT(FIRST_BUTTON, X);
    static final String FIRST_BUTTON_Y = DOT_CONCAT(FIRST_BUTTON, Y);  
    
    static final String SECOND_BUTTON = "Second Button";       
    static final String SECOND_BUTTON_ACTION = DOT_CONCAT(SECOND_BUTTON, ACTION);
    static final String SECOND_BUTTON_IMAGE = DOT_CONCAT(SECOND_BUTTON, IMAGE);
    static final String SECOND_BUTTON_TEXT = DOT_CONCAT(SECOND_BUTTON, TEXT);
    static final String SECOND_BUTTON_W = DOT_CONCAT(SECOND_BUTTON, W);
    static final String SECOND_BUTTON_X = DOT_CONCAT(SECOND_BUTTON, X);
    static final String SECOND_BUTTON_Y = DOT_CONCAT(SECOND_BUTTON, Y);
     
    static final String THIRD_BUTTON = "Third Button";        
    static final String THIRD_BUTTON_ACTION = DOT_CONCAT(THIRD_BUTTON, ACTION);
    static final String THIRD_BUTTON_IMAGE = DOT_CONCAT(THIRD_BUTTON, IMAGE);
    static final String THIRD_BUTTON_TEXT = DOT_CONCAT(THIRD_BUTTON, TEXT);
    static final String THIRD_BUTTON_W = DOT_CONCAT(THIRD_BUTTON, W);
    static final String THIRD_BUTTON_X = DOT_CONCAT(THIRD_BUTTON, X);
    static final String THIRD_BUTTON_Y = DOT_CONCAT(THIRD_BUTTON, Y); 
    
    static final String FOURTH_BUTTON = "Fourth Button";         
    static final String FOURTH_BUTTON_ACTION = DOT_CONCAT(FOURTH_BUTTON, ACTION);
    static final String FOURTH_BUTTON_IMAGE = DOT_CONCAT(FOURTH_BUTTON, IMAGE);
    static final String FOURTH_BUTTON_TEXT = DOT_CONCAT(FOURTH_BUTTON, TEXT);
    static final String FOURTH_BUTTON_W = DOT_CONCAT(FOURTH_BUTTON, W);
    static final String FOURTH_BUTTON_X = DOT_CONCAT(FOURTH_BUTTON, X);
    static final String FOURTH_BUTTON_Y = DOT_CONCAT(FOURTH_BUTTON, Y);
    
    static final String FIFTH_BUTTON = "Fifth Button";     
    static final String FIFTH_BUTTON_ACTION = DOT_CONCAT(FIFTH_BUTTON, ACTION);
    static final String FIFTH_BUTTON_IMAGE = DOT_CONCAT(FIFTH_BUTTON, IMAGE);
    static final String FIFTH_BUTTON_TEXT = DOT_CONCAT(FIFTH_BUTTON, TEXT);
    static final String FIFTH_BUTTON_W = DOT_CONCAT(FIFTH_BUTTON, W);
    static final String FIFTH_BUTTON_X = DOT_CONCAT(FIFTH_BUTTON, X);
    static final String FIFTH_BUTTON_Y = DOT_CONCAT(FIFTH_BUTTON, Y);
    
    static final String SIXTH_BUTTON = "Sixth Button";       
    static final String SIXTH_BUTTON_ACTION = DOT_CONCAT(SIXTH_BUTTON, ACTION);
    static final String SIXTH_BUTTON_IMAGE = DOT_CONCAT(SIXTH_BUTTON, IMAGE);
    static final String SIXTH_BUTTON_TEXT = DOT_CONCAT(SIXTH_BUTTON, TEXT);
    static final String SIXTH_BUTTON_W = DOT_CONCAT(SIXTH_BUTTON, W);
    static final String SIXTH_BUTTON_X = DOT_CONCAT(SIXTH_BUTTON, X);
    static final String SIXTH_BUTTON_Y = DOT_CONCAT(SIXTH_BUTTON, Y);
                          
    /**
     * Reward and gacha argument names. The IAM_REWARD_ keys below prefix each with "Reward.".
     */
    static final String REWARD = "Reward";
    static final String REWARD_TEXT = "Reward Text";
    static final String ENABLE = "Enable";
    static final String VISIBLE = "Visible";
    static final String ONE_TIME_ONLY = "One Time Only";
    static final String TIMES_IN_A_ROW = "Count Of Times In A Row";
    static final String GACHA_REWARDS = "Gacha Rewards";
    static final String GACHA_PUZZLE_PACKS = "Gacha Puzzle Packs";
    static final String COIN_COST = "Coin Cost";
    static final String CHAIN_GACHA = "Chain Gacha";
    
    /**
     * Produces "Reward.Reward", the reward configuration string, as distinct from "Reward.Reward
     * Text".
     */
    static final String IAM_REWARD_REWARD = DOT_CONCAT(REWARD, REWARD);
    static final String IAM_REWARD_TEXT = DOT_CONCAT(REWARD, REWARD_TEXT);
    static final String IAM_REWARD_TRACKING_UID = DOT_CONCAT(REWARD, TRACKING_UID);
    static final String IAM_REWARD_ENABLE = DOT_CONCAT(REWARD, ENABLE);
    
    /**
     * Extra reward options. Only the actions that call addChainGacha, addGachaConfiguration or set
     * a coin cost declare these keys.
     */
    static final String IAM_REWARD_ONE_TIME_ONLY = DOT_CONCAT(REWARD, ONE_TIME_ONLY);
    static final String IAM_REWARD_CHAIN_GACHA = DOT_CONCAT(REWARD, CHAIN_GACHA);
    static final String IAM_REWARD_GACHA_REWARDS = DOT_CONCAT(REWARD, GACHA_REWARDS);
    static final String IAM_REWARD_GACHA_PUZZLE_PACKS = DOT_CONCAT(REWARD, GACHA_PUZZLE_PACKS);
    static final String IAM_REWARD_GACHA_TIMES_IN_A_ROW = DOT_CONCAT(REWARD, TIMES_IN_A_ROW);
    static final String IAM_REWARD_COIN_COST = DOT_CONCAT(REWARD, COIN_COST);
    
    /**
     * Default values for the FX Under and FX Over arguments, each a comma-separated list of effect
     * names. They reach Unity unchanged unless the campaign overrides them.
     */
    static final String IAM_ALL_FX_UNDER_HINT_STRING = "Rays, Particles1";
    static final String IAM_ALL_FX_OVER_HINT_STRING = "Sheen, FadeIn, DelayedFadeIn, ScaledFadeIn, DelayedScaledFadeIn, Rays, Particles1";
    
    /**
     * Holds the context of each shown message or promo module, keyed by its Message ID. It is null
     * until SetupMessages runs, and a later message with the same ID replaces the earlier entry.
     */
    private static java.util.HashMap<String, ActionContext> actionContexts;
    
    
    /**
     * Runs one button action of a message that was shown earlier. actionName is a key such as
     * "Close Button.Action", which the message callbacks put in their JSON as a value. messageId
     * is the Message ID under which that message's context was stored.
     */
    public static void PerformIAMAction(final String actionName, final String messageId)
    {
    	// Called before SetupMessages, the map does not exist yet, so the request is dropped
    	// without error.
    	if (actionContexts == null)
    	{
    		return;
    	}
    	final ActionContext actionContext = actionContexts.get(messageId);
    	// No message with this ID has been shown since the last SetupMessages, so nothing runs.
    	if (actionContext == null)
    	{
    		return;
    	}
    	// Leanplum runs whatever action the campaign attached to that argument and tracks it. For
    	// example, "First Button.Action" on a four-button promo could trigger "Action: Go To
    	// Pack", whose own callback then messages Unity.
    	actionContext.runTrackedActionNamed(actionName);
    }
    
    //! Insert calls to define message behavior
	/*! When this method is called, we define the following Messages within the
		Leanplum System:
		
		- Promo Module: Generic
		- Promo Module: Generic Four Button
		- Promo Module: Generic Six Button
		- Message: Reward
		- Message: Pack Upsell
		- Action: Open Location
		- Action: Custom Event
		- Action: Go To Location
		- Action: Go To Pack
		- Action: Go To Pin Box Store
		- Action: Go To Bundle
		- Action: Go To Category
		- Action: Go To Store
		- Action: Go To FPOD
		- Action: Go To Subscription
		- Action: Go To Event
		- Action: Go To Premium Upgrade
		- Action: Go To URL
		- Action: Reward
		- Action: Close
		- Action: Gacha
		- Action: V4VC
		- Action: Coin Charge
	*/
    public static void SetupMessages()
    {
    	// A new map drops every context stored by an earlier call, so PerformIAMAction for
    	// messages shown before a repeated setup becomes a no-op.
    	actionContexts = new java.util.HashMap<>();
        
    	// Each call registers one definition with Leanplum. The Custom Event setup also sends
    	// ActionSetUpSuccess to Unity, which happens after only Open Location and Custom Event are
    	// defined.
    	setupOpenLocationAction();
    	setupCustomEventAction();
    	setupPromoModuleGenericPopup();
    	setupPromoModuleGenericFourButtonPopup();
        setupPromoModuleGenericSixButtonPopup();
        setupGoToLocationAction();
        setupGoToPackAction();
    	setupGoToPinBoxStoreAction();
    	setupGoToBundleAction();
    	setupGoToStoreAction(); 	
    	setupGoToCategoryAction();
    	setupGoToFPODAction();
    	setupGoToSubscriptionAction();
    	setupGoToURLAction(); 
    	setupGoToEventAction();
    	setupGoToPremiumUpgradeAction();
    	setupRewardAction();
    	setupIAMCloseAction();
    	setupRewardMessage();
    	setupGachaAction();
    	setupPackUpsellMessage();
    	setupV4VCAction();
    	setupCoinChargeAction();
    }

    /**
     * Defines "Action: Open Location". When it fires, the bundle, category, pack and location
     * arguments go to Unity's OpenLocation as one JSON object.
     */
    private static void setupOpenLocationAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        // Numeric IDs default to 0 and the location to an empty string, so a campaign that sets
        // only some of them still sends all four keys.
        actionArgs.with(BUNDLE_ID, 0)
	        	  .with(CATEGORY_ID, 0)
	        	  .with(LOCATION, "")
	        	  .with(PACK_ID, 0);
        // The second argument is the Leanplum kind number. This and the other simple actions use
        // 1, the "Action: Go To ..." family 2, and the promo modules 3.
        Leanplum.defineAction("Action: Open Location", 1,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
		        		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
			    		// numberNamed returns a Number that Gson writes as a JSON number, e.g.
			    		// {"Bundle ID":0,"Category ID":5,"Location":"","Pack ID":0}.
			    		jsonEvent.put(BUNDLE_ID, context.numberNamed(BUNDLE_ID));
			    		jsonEvent.put(CATEGORY_ID, context.numberNamed(CATEGORY_ID));
			    		jsonEvent.put(LOCATION, context.stringNamed(LOCATION));
			    		jsonEvent.put(PACK_ID, context.numberNamed(PACK_ID));
			    		// A new Gson instance serializes the map per call. Since it is a HashMap,
			    		// key order in the JSON is not fixed.
			    		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "OpenLocation", new com.google.gson.Gson().toJson(jsonEvent));
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Custom Event" with the same four arguments and JSON shape as Open Location.
     * Only the Unity method, CustomEvent, differs.
     */
    private static void setupCustomEventAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(BUNDLE_ID, 0)
	        	  .with(CATEGORY_ID, 0)
	        	  .with(LOCATION, "")
	        	  .with(PACK_ID, 0);
        Leanplum.defineAction("Action: Custom Event", 1,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
		        		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
			    		jsonEvent.put(BUNDLE_ID, context.numberNamed(BUNDLE_ID));
			    		jsonEvent.put(CATEGORY_ID, context.numberNamed(CATEGORY_ID));
			    		jsonEvent.put(LOCATION, context.stringNamed(LOCATION));
			    		jsonEvent.put(PACK_ID, context.numberNamed(PACK_ID));
			    		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "CustomEvent", new com.google.gson.Gson().toJson(jsonEvent));
	                    return true;
	                }
	            }
	        );
        // Sent once, right after this definition is registered rather than when the action fires,
        // with an empty payload.
        UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "ActionSetUpSuccess", "");
    }
    
    /**
     * Defines "Action: Go To Location". Unlike most actions it sends a pipe-delimited string
     * instead of JSON.
     */
    private static void setupGoToLocationAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        // The location default is the list of three screen names in one string, and the Message ID
        // defaults to the action's own name.
        actionArgs.with(LOCATION, "PinCollectionScreen, PinBoxStore, PuzzlePassScreen")
        		  .with(MESSAGE_ID, "Action: Go To Location");
        Leanplum.defineAction("Action: Go To Location", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	// Location and Message ID are joined by "|", e.g. "PinBoxStore|Action: Go
	                	// To Location".
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToLocationAction", context.stringNamed(LOCATION) + "|" + context.stringNamed(MESSAGE_ID));
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Go To Pack", sending just the pack number as a decimal string. The default
     * pack is 100.
     */
    private static void setupGoToPackAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(PACK_ID, 100);
        Leanplum.defineAction("Action: Go To Pack", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	// intValue drops any fraction before the string is built, so 100.0 becomes
	                	// "100" and 12.7 becomes "12".
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToPackAction", String.valueOf(context.numberNamed(PACK_ID).intValue()));
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Go To Pin Box Store". Its only argument defaults to the literal text
     * "Tracking UID", and Unity receives that value as the raw message string.
     */
    private static void setupGoToPinBoxStoreAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(TRACKING_UID, TRACKING_UID);
        Leanplum.defineAction("Action: Go To Pin Box Store", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToPinBoxStoreAction", context.stringNamed(TRACKING_UID));
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Go To Bundle" with a default bundle of 13. The number is truncated to an
     * int and sent as plain text, as for packs.
     */
    private static void setupGoToBundleAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(BUNDLE_ID, 13);
        Leanplum.defineAction("Action: Go To Bundle", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToBundleAction", String.valueOf(context.numberNamed(BUNDLE_ID).intValue()));
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Go To Store". It declares no arguments, so Unity's GoToStoreAction always
     * receives an empty string.
     */
    private static void setupGoToStoreAction()
    {
        ActionArgs actionArgs = new ActionArgs();
        Leanplum.defineAction("Action: Go To Store", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToStoreAction", "");
	                    return true;
	                }
	            }
	        );
    }
     
    /**
     * Defines "Action: Go To Category" with a default category of 1. The value is sent as an
     * integer string such as "1".
     */
    private static void setupGoToCategoryAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(CATEGORY_ID, 1);
        Leanplum.defineAction("Action: Go To Category", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToCategoryAction", String.valueOf(context.numberNamed(CATEGORY_ID).intValue()));
	                    return true;
	                }
	            }
	        );
    }
     
    /**
     * Defines "Action: Go To FPOD" with no arguments. Unity's GoToFPODAction receives an empty
     * string.
     */
    private static void setupGoToFPODAction()
    {
        ActionArgs actionArgs = new ActionArgs();
        Leanplum.defineAction("Action: Go To FPOD", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToFPODAction", "");
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Go To Subscription" with no arguments. Unity's GoToSubscriptionAction
     * receives an empty string.
     */
    private static void setupGoToSubscriptionAction()
    {
        ActionArgs actionArgs = new ActionArgs();
        Leanplum.defineAction("Action: Go To Subscription", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToSubscriptionAction", "");
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Go To URL". The URL and Message ID travel as a JSON object, so any
     * characters in the URL survive encoding.
     */
    private static void setupGoToURLAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(URL, "https://www.sample-site.example")
        		  .with(MESSAGE_ID, "Action: Go To URL");
        Leanplum.defineAction("Action: Go To URL", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
		        		// Produces {"URL":...,"Message ID":...}. With no override, Message ID is
		        		// "Action: Go To URL".
		        		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
		        		jsonEvent.put(URL, context.stringNamed(URL));
		        		jsonEvent.put(MESSAGE_ID, context.stringNamed(MESSAGE_ID));
		        		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToURLAction", new com.google.gson.Gson().toJson(jsonEvent));
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Go To Event" with no arguments. Unity's GoToEventAction receives an empty
     * string.
     */
    private static void setupGoToEventAction()
    {
        ActionArgs actionArgs = new ActionArgs();
        Leanplum.defineAction("Action: Go To Event", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToEventAction", "");
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Go To Premium Upgrade" with no arguments. Unity receives an empty string.
     */
    private static void setupGoToPremiumUpgradeAction()
    {
        ActionArgs actionArgs = new ActionArgs();
        Leanplum.defineAction("Action: Go To Premium Upgrade", 2,
                actionArgs,
                new ActionCallback() {
	                @Override
	                public boolean onResponse(ActionContext context) {
	                	UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GoToPremiumUpgradeAction", "");
	                    return true;
	                }
	            }
	        );
    }
    
    /**
     * Defines "Action: Reward". It declares the common reward arguments plus the chain-gacha flag,
     * and the callback reads them back with the matching ToMap helpers.
     */
    private static void setupRewardAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(MESSAGE_ID, "Action: Reward");
        // Declaring through addRewardConfiguration and reading through addRewardResponseToMap
        // keeps the four "Reward." keys identical on both sides.
        addRewardConfiguration(actionArgs);
        addChainGacha(actionArgs);
        Leanplum.defineAction("Action: Reward", 2,
                actionArgs,
                new ActionCallback() {
                    @Override
                    public boolean onResponse(ActionContext context) {
	            		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
	            		jsonEvent.put(MESSAGE_ID, context.stringNamed(MESSAGE_ID));
	            		// Fills Reward.Reward, Reward.Tracking UID, Reward.Enable and Reward.One
	            		// Time Only. The booleans arrive as "1" or "0".
	            		addRewardResponseToMap(context, jsonEvent);
	            		addChainGachaToMap(context, jsonEvent);
	            		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "RewardAction", new com.google.gson.Gson().toJson(jsonEvent));
                        return true;
                    }
                }
            );
    }
    
    /**
     * Defines "Action: Close". It passes the tracking UID and Message ID to Unity's IAMCloseAction
     * as JSON.
     */
    private static void setupIAMCloseAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(TRACKING_UID, TRACKING_UID)
        		  .with(MESSAGE_ID, "Action: Close");
       Leanplum.defineAction("Action: Close", 2,
                actionArgs,
                new ActionCallback() {
                    @Override
                    public boolean onResponse(ActionContext context) {
	            		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
	            		jsonEvent.put(TRACKING_UID, context.stringNamed(TRACKING_UID));
	            		jsonEvent.put(MESSAGE_ID, context.stringNamed(MESSAGE_ID));
	            		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "IAMCloseAction", new com.google.gson.Gson().toJson(jsonEvent));
	                    return true;
                    }
                }
            );
    }
    
    /**
     * Defines "Action: Gacha". It takes the common reward arguments plus the gacha rewards, puzzle
     * packs and times-in-a-row settings instead of the chain flag.
     */
    private static void setupGachaAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(MESSAGE_ID, "Action: Gacha");
        addRewardConfiguration(actionArgs);
        addGachaConfiguration(actionArgs);
        Leanplum.defineAction("Action: Gacha", 2,
                actionArgs,
                new ActionCallback() {
                    @Override
                    public boolean onResponse(ActionContext context) {
	            		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
	            		jsonEvent.put(MESSAGE_ID, context.stringNamed(MESSAGE_ID));
	            		addRewardResponseToMap(context, jsonEvent);
	            		// Gacha rewards and puzzle packs are sent as strings and times-in-a-row as
	            		// a JSON number, which is -1 unless overridden.
	            		addGachaToMap(context, jsonEvent);
	            		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "GachaAction", new com.google.gson.Gson().toJson(jsonEvent));
	            		return true;
                    }
                }
            );
    }
    
    /**
     * Defines "Action: V4VC". Its arguments and JSON match "Action: Reward"; only the Unity
     * method, V4VCAction, differs.
     */
    private static void setupV4VCAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(MESSAGE_ID, "Action: V4VC");
        addRewardConfiguration(actionArgs);
        addChainGacha(actionArgs);
        Leanplum.defineAction("Action: V4VC", 2,
                actionArgs,
                new ActionCallback() {
                    @Override
                    public boolean onResponse(ActionContext context) {
	            		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
	            		jsonEvent.put(MESSAGE_ID, context.stringNamed(MESSAGE_ID));
	            		addRewardResponseToMap(context, jsonEvent);
	            		addChainGachaToMap(context, jsonEvent);
	            		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "V4VCAction", new com.google.gson.Gson().toJson(jsonEvent));
                        return true;
                    }
                }
            );
    }
    
    /**
     * Defines "Action: Coin Charge". It takes a coin cost, default -1, alongside the common reward
     * arguments, and sends both to Unity's CoinCharge.
     */
    private static void setupCoinChargeAction()
    {
    	ActionArgs actionArgs = new ActionArgs();
        actionArgs.with(MESSAGE_ID, "Action: Coin Charge")
        		  .with(IAM_REWARD_COIN_COST, -1);
        addRewardConfiguration(actionArgs);
        Leanplum.defineAction("Action: Coin Charge", 2,
                actionArgs,
                new ActionCallback() {
                    @Override
                    public boolean onResponse(ActionContext context) {
	            		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
	            		jsonEvent.put(MESSAGE_ID, context.stringNamed(MESSAGE_ID));
	            		// The cost goes into the JSON as a number under "Reward.Coin Cost", e.g.
	            		// -1 when the campaign leaves it unset.
	            		jsonEvent.put(IAM_REWARD_COIN_COST, context.numberNamed(IAM_REWARD_COIN_COST));
	            		addRewardResponseToMap(context, jsonEvent);
	            		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "CoinCharge", new com.google.gson.Gson().toJson(jsonEvent));
                        return true;
                    }
                }
            );
    }
    
    /**
     * Defines "Message: Reward", a two-button message with the standard layout,
     * Accept/Custom/Close actions and the reward arguments.
     */
    private static void setupRewardMessage()
    {
    	ActionArgs actionArgs = new ActionArgs();
    	addRewardConfiguration(actionArgs);
    	addStandardMessageConfiguration(actionArgs, true);
    	Leanplum.defineAction("Message: Reward", 1,
        actionArgs, new ActionCallback() {
            @Override
            public boolean onResponse(ActionContext context) {
            	// The context is stored before Unity is notified. A PerformIAMAction prompted by
            	// this message can then find it under the same Message ID.
            	actionContexts.put(context.stringNamed(MESSAGE_ID), context);
        		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
        		addRewardResponseToMap(context, jsonEvent);
        		addStandardMessageResponseToMap(context, jsonEvent, true);
        		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "RewardMessage", new com.google.gson.Gson().toJson(jsonEvent));
                return true;
            }
        });
    }
    
    /**
     * Defines "Message: Pack Upsell" as a two-button layout without the helper's actions. This
     * method adds Close and Custom actions and a pack number itself, so the Accept button has no
     * action argument.
     */
    private static void setupPackUpsellMessage()
    {
    	ActionArgs actionArgs = new ActionArgs();
    	addStandardMessageConfiguration(actionArgs, false);
	    // Declared here because hasActions is false, so addStandardMessageConfiguration skipped
	    // all three button actions.
	    actionArgs.withAction(CLOSE_BUTTON_ACTION, "")
   		  		  .withAction(CUSTOM_BUTTON_ACTION, "")
   		  		  .with(PACK_ID, "");
    	Leanplum.defineAction("Message: Pack Upsell", 1,
        actionArgs, new ActionCallback() {
            @Override
            public boolean onResponse(ActionContext context) {
            	// Stored like the other messages so Unity can run Close or Custom through
            	// PerformIAMAction.
            	actionContexts.put(context.stringNamed(MESSAGE_ID), context);
        		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
        		addStandardMessageResponseToMap(context, jsonEvent, false);
        		// The values are the action names themselves, "Close Button.Action" and "Custom
        		// Button.Action", for Unity to pass back to PerformIAMAction.
        		jsonEvent.put(CLOSE_BUTTON_ACTION, CLOSE_BUTTON_ACTION);
        		jsonEvent.put(CUSTOM_BUTTON_ACTION, CUSTOM_BUTTON_ACTION);
        		// The pack number is truncated to an int and sent as a string inside the JSON,
        		// e.g. "42".
        		jsonEvent.put(PACK_ID, String.valueOf(context.numberNamed(PACK_ID).intValue()));
        		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "PackUpsellMessage", new com.google.gson.Gson().toJson(jsonEvent));
                return true;
            }
        });
    }
    
    /**
     * Declares the four reward arguments shared by the Reward, Gacha, V4VC and Coin Charge actions
     * and the Reward message. Rewards default to enabled and repeatable.
     */
    private static void addRewardConfiguration(final ActionArgs actionArgs)
    {
        actionArgs.with(IAM_REWARD_REWARD, "Reward configuration goes here")
				  .with(IAM_REWARD_TRACKING_UID, "")
				  .with(IAM_REWARD_ENABLE, true)
				  .with(IAM_REWARD_ONE_TIME_ONLY, false);
    }
    
    /**
     * Declares the chain-gacha flag, default false, for Reward and V4VC. addChainGachaToMap reads
     * it back.
     */
    private static void addChainGacha(final ActionArgs actionArgs)
    {
        actionArgs.with(IAM_REWARD_CHAIN_GACHA, false);
    }
    
    /**
     * Declares the gacha settings, default empty strings and -1. addGachaToMap reads them back.
     */
    private static void addGachaConfiguration(final ActionArgs actionArgs)
    {
        actionArgs.with(IAM_REWARD_GACHA_REWARDS, "")
                  .with(IAM_REWARD_GACHA_PUZZLE_PACKS, "")
                  .with(IAM_REWARD_GACHA_TIMES_IN_A_ROW, -1);
    }
    
    /**
     * Reads back what addRewardConfiguration declared. Callers must have declared those keys on
     * the same definition.
     */
    private static void addRewardResponseToMap(final ActionContext context, final java.util.HashMap<String, Object> jsonEvent)
    {
		jsonEvent.put(IAM_REWARD_REWARD, context.stringNamed(IAM_REWARD_REWARD));
		jsonEvent.put(IAM_REWARD_TRACKING_UID, context.stringNamed(IAM_REWARD_TRACKING_UID));
		// Booleans are encoded as the strings "1" and "0" rather than JSON true/false.
		jsonEvent.put(IAM_REWARD_ENABLE, context.booleanNamed(IAM_REWARD_ENABLE) ? "1" : "0");
		jsonEvent.put(IAM_REWARD_ONE_TIME_ONLY, context.booleanNamed(IAM_REWARD_ONE_TIME_ONLY) ? "1" : "0");
    }
    
    /**
     * Reads the chain-gacha flag as "1" or "0". Only definitions that called addChainGacha declare
     * it.
     */
    private static void addChainGachaToMap(final ActionContext context, final java.util.HashMap<String, Object> jsonEvent)
    {
		jsonEvent.put(IAM_REWARD_CHAIN_GACHA, context.booleanNamed(IAM_REWARD_CHAIN_GACHA) ? "1" : "0");
    }
    
    /**
     * Reads the gacha settings declared by addGachaConfiguration. Times-in-a-row stays a Number,
     * so Gson writes it unquoted.
     */
    private static void addGachaToMap(final ActionContext context, final java.util.HashMap<String, Object> jsonEvent)
    {
		jsonEvent.put(IAM_REWARD_GACHA_REWARDS, context.stringNamed(IAM_REWARD_GACHA_REWARDS));
		jsonEvent.put(IAM_REWARD_GACHA_PUZZLE_PACKS, context.stringNamed(IAM_REWARD_GACHA_PUZZLE_PACKS));
		jsonEvent.put(IAM_REWARD_GACHA_TIMES_IN_A_ROW, context.numberNamed(IAM_REWARD_GACHA_TIMES_IN_A_ROW));
    }
    
    /**
     * Two-button form: with numButtons 2, the Accept/Custom branch is taken.
     */
    private static void addStandardMessageConfiguration(final ActionArgs actionArgs, final boolean hasActions)
    {
    	addStandardMessageConfiguration(actionArgs, hasActions, 2);
    }
    
    /**
     * Declares four FX keys under base, e.g. base "Accept Button" gives "Accept Button.FX Under"
     * and "Accept Button.FX Over Enable". Both effects are off by default, with the hint lists as
     * the default strings.
     */
    private static void addFXParameters(final ActionArgs actionArgs, final String base)
    {
    	actionArgs.with(DOT_CONCAT(base, FX_UNDER), IAM_ALL_FX_UNDER_HINT_STRING)
    			  .with(DOT_CONCAT(base, FX_UNDER_ENABLE), false)
    			  .with(DOT_CONCAT(base, FX_OVER), IAM_ALL_FX_OVER_HINT_STRING)
    			  .with(DOT_CONCAT(base, FX_OVER_ENABLE), false);
    }
    
    /**
     * Mirror of addFXParameters. It must receive the same base string, or it reads keys that were
     * never declared.
     */
    private static void addFXToMap(final ActionContext context, final java.util.HashMap<String, Object> jsonEvent, final String base)
    {
		jsonEvent.put(DOT_CONCAT(base, FX_UNDER), context.stringNamed(DOT_CONCAT(base, FX_UNDER)));
		jsonEvent.put(DOT_CONCAT(base, FX_UNDER_ENABLE), context.booleanNamed(DOT_CONCAT(base, FX_UNDER_ENABLE)) ? "1" : "0");
		jsonEvent.put(DOT_CONCAT(base, FX_OVER), context.stringNamed(DOT_CONCAT(base, FX_OVER)));
		jsonEvent.put(DOT_CONCAT(base, FX_OVER_ENABLE), context.booleanNamed(DOT_CONCAT(base, FX_OVER_ENABLE)) ? "1" : "0");
    }
    
    /**
     * Declares ten extra image slots, "Images.0" through "Images.9". Each has a file, W, X and Y
     * strings and its own four FX keys, which is eight arguments per slot and eighty in all.
     */
    private static void addImageParameters(final ActionArgs actionArgs)
    {
    	for (int i = 0; i < 10; i++)
		{
    		// For i = 3 the base is "Images.3", giving keys such as "Images.3.Image" and
    		// "Images.3.FX Over".
    		final String base = String.format("Images.%d", i);
    		actionArgs.withFile(DOT_CONCAT(base, IMAGE), "")
    				  .with(DOT_CONCAT(base, W), "").with(DOT_CONCAT(base, X), "")
    				  .with(DOT_CONCAT(base, Y), "");
    		addFXParameters(actionArgs, base);		
		}
    }
    
    /**
     * Reads back the ten slots from addImageParameters. Its loop bound must stay equal to that
     * method's count, or slots go missing or are read undeclared.
     */
    private static void addImagesToMap(final ActionContext context, final java.util.HashMap<String, Object> jsonEvent)
    {
    	for (int i = 0; i < 10; i++)
		{
    		final String base = String.format("Images.%d", i);
    		// ActionContext.filePath resolves the file argument's value to a local path, and that
    		// path, not the raw value, is what Unity receives.
    		jsonEvent.put(DOT_CONCAT(base, IMAGE), ActionContext.filePath(context.stringNamed(DOT_CONCAT(base, IMAGE))));
    		jsonEvent.put(DOT_CONCAT(base, W), context.stringNamed(DOT_CONCAT(base, W)));
    		jsonEvent.put(DOT_CONCAT(base, X), context.stringNamed(DOT_CONCAT(base, X)));
    		jsonEvent.put(DOT_CONCAT(base, Y), context.stringNamed(DOT_CONCAT(base, Y)));
    		addFXToMap(context, jsonEvent, base);		
		}
    }
    
    /**
     * Declares the layout shared by every message and promo module: title, body, background, close
     * button and ten image slots, then a button set chosen by numButtons. Values 2 or below give
     * Accept and Custom; 3 or 4 give four numbered buttons; 5 or more give six.
     */
    private static void addStandardMessageConfiguration(final ActionArgs actionArgs, final boolean hasActions, final int numButtons)
    {
		// All text, size and position defaults are empty strings. The Message ID defaults to the
		// literal "Message ID", and content update is off unless the campaign sets it.
		actionArgs.with(TITLE_TEXT, "")
				  .with(TITLE_W, "")
				  .with(TITLE_X, "")
				  .with(TITLE_Y, "")
				  .with(MESSAGE_TEXT, "")
				  .with(MESSAGE_W, "")
				  .with(MESSAGE_X, "")
				  .with(MESSAGE_Y, "")
				  .withFile(BACKGROUND_IMAGE_TABLET, "")
				  .withFile(BACKGROUND_IMAGE_PHONE, "")
				  .with(BACKGROUND_W, "")
				  .with(BACKGROUND_X, "")
				  .with(BACKGROUND_Y, "")				 
				  .with(MESSAGE_ID, MESSAGE_ID)
				  .with(CALL_FORCE_CONTENT_UPDATE, false)
				  .withFile(CLOSE_BUTTON_IMAGE_TABLET, "")
				  .withFile(CLOSE_BUTTON_IMAGE_PHONE, "")
				  .with(CLOSE_BUTTON_W, "")
				  .with(CLOSE_BUTTON_X, "")
				  .with(CLOSE_BUTTON_Y, "")
				  ;
    	// Background and close button each get their own FX keys, e.g. "Close Button.FX Under".
    	addFXParameters(actionArgs, BACKGROUND);
    	addFXParameters(actionArgs, CLOSE_BUTTON);
    	addImageParameters(actionArgs);

    	// With numButtons 2 (or 0, or any negative value) this branch runs. With 3 the else branch
    	// still declares four buttons, because only values above 4 add the fifth and sixth.
    	if (numButtons <= 2)
    	{
    		actionArgs.withFile(ACCEPT_BUTTON_IMAGE_TABLET, "")
    				  .withFile(ACCEPT_BUTTON_IMAGE_PHONE, "")
    				  .with(ACCEPT_BUTTON_TEXT, "")
    				  .with(ACCEPT_BUTTON_W, "")
    				  .with(ACCEPT_BUTTON_X, "")
    				  .with(ACCEPT_BUTTON_Y, "")      
    				  ;
    		addFXParameters(actionArgs, ACCEPT_BUTTON);
    		actionArgs.withFile(CUSTOM_BUTTON_IMAGE_TABLET, "")
		    		  .withFile(CUSTOM_BUTTON_IMAGE_PHONE, "")
		    		  .with(CUSTOM_BUTTON_TEXT, "")
		    		  .with(CUSTOM_BUTTON_VISIBLE, "")
		    		  .with(CUSTOM_BUTTON_W, "")
		    		  .with(CUSTOM_BUTTON_X, "")
		    		  .with(CUSTOM_BUTTON_Y, "")
			;
    		addFXParameters(actionArgs, CUSTOM_BUTTON);
    		// hasActions is consulted only in this branch. The numbered-button branch always
    		// declares its actions.
    		if (hasActions)
    		{
    			actionArgs.withAction(CLOSE_BUTTON_ACTION, "")
    					  .withAction(ACCEPT_BUTTON_ACTION, "")
    					  .withAction(CUSTOM_BUTTON_ACTION, "")
    			;
    		}
    	}
    	else
    	{
    		// Numbered buttons have one image rather than a tablet and phone pair, and each
    		// carries its own action.
    		actionArgs.withFile(FIRST_BUTTON_IMAGE, "")
					  .with(FIRST_BUTTON_TEXT, "")
					  .with(FIRST_BUTTON_W, "")
					  .with(FIRST_BUTTON_X, "")
					  .with(FIRST_BUTTON_Y, "")				
					  .withAction(FIRST_BUTTON_ACTION, "")				  
					  ;
    		addFXParameters(actionArgs, FIRST_BUTTON);
    		actionArgs.withFile(SECOND_BUTTON_IMAGE, "")
					  .with(SECOND_BUTTON_TEXT, "")
					  .with(SECOND_BUTTON_W, "")
					  .with(SECOND_BUTTON_X, "")
					  .with(SECOND_BUTTON_Y, "")				
					  .withAction(SECOND_BUTTON_ACTION, "")				  
					  ;
    		addFXParameters(actionArgs, SECOND_BUTTON);
    		actionArgs.withFile(THIRD_BUTTON_IMAGE, "")
					  .with(THIRD_BUTTON_TEXT, "")
					  .with(THIRD_BUTTON_W, "")
					  .with(THIRD_BUTTON_X, "")
					  .with(THIRD_BUTTON_Y, "")				
					  .withAction(THIRD_BUTTON_ACTION, "")				  
					  ;
    		addFXParameters(actionArgs, THIRD_BUTTON);
    		actionArgs.withFile(FOURTH_BUTTON_IMAGE, "")
					  .with(FOURTH_BUTTON_TEXT, "")
					  .with(FOURTH_BUTTON_W, "")
					  .with(FOURTH_BUTTON_X, "")
					  .with(FOURTH_BUTTON_Y, "")				
					  .withAction(FOURTH_BUTTON_ACTION, "")				  
					  ;
    		addFXParameters(actionArgs, FOURTH_BUTTON);
    		// Only above 4, so 6 gives six buttons and 5 would also give six.
    		if (numButtons > 4)
    		{
    			actionArgs.withFile(FIFTH_BUTTON_IMAGE, "")
  					  .with(FIFTH_BUTTON_TEXT, "")
  					  .with(FIFTH_BUTTON_W, "")
  					  .with(FIFTH_BUTTON_X, "")
  					  .with(FIFTH_BUTTON_Y, "")				
  					  .withAction(FIFTH_BUTTON_ACTION, "")				  
  					  ;
    			addFXParameters(actionArgs, FIFTH_BUTTON);
    			actionArgs.withFile(SIXTH_BUTTON_IMAGE, "")
  					  .with(SIXTH_BUTTON_TEXT, "")
  					  .with(SIXTH_BUTTON_W, "")
  					  .with(SIXTH_BUTTON_X, "")
  					  .with(SIXTH_BUTTON_Y, "")				
  					  .withAction(SIXTH_BUTTON_ACTION, "")				  
  					  ;
    			addFXParameters(actionArgs, SIXTH_BUTTON);
    		}
    		// The close action is always declared for numbered layouts; two-button layouts get it
    		// only via hasActions.
    		actionArgs.withAction(CLOSE_BUTTON_ACTION, "");
    	}
    }
    
    /**
     * Two-button form, matching the two-argument addStandardMessageConfiguration.
     */
    private static void addStandardMessageResponseToMap(final ActionContext context, final java.util.HashMap<String, Object> jsonEvent, final boolean hasActions)
    {
    	addStandardMessageResponseToMap(context, jsonEvent, hasActions, 2);
    }
    
    /**
     * Reads back the layout declared by addStandardMessageConfiguration. Callers must pass the
     * same hasActions and numButtons they used there, so the same keys are read as were declared.
     */
    private static void addStandardMessageResponseToMap(final ActionContext context, final java.util.HashMap<String, Object> jsonEvent, final boolean hasActions, final int numButtons)
    {
		jsonEvent.put(TITLE_TEXT, context.stringNamed(TITLE_TEXT));
		jsonEvent.put(TITLE_W, context.stringNamed(TITLE_W));
		jsonEvent.put(TITLE_X, context.stringNamed(TITLE_X));
		jsonEvent.put(TITLE_Y, context.stringNamed(TITLE_Y));
		jsonEvent.put(MESSAGE_TEXT, context.stringNamed(MESSAGE_TEXT));
		jsonEvent.put(MESSAGE_W, context.stringNamed(MESSAGE_W));
		jsonEvent.put(MESSAGE_X, context.stringNamed(MESSAGE_X));
		jsonEvent.put(MESSAGE_Y, context.stringNamed(MESSAGE_Y));
		// Image arguments go through ActionContext.filePath, so Unity receives resolved local
		// paths.
		jsonEvent.put(BACKGROUND_IMAGE_TABLET, ActionContext.filePath(context.stringNamed(BACKGROUND_IMAGE_TABLET)));
		jsonEvent.put(BACKGROUND_IMAGE_PHONE, ActionContext.filePath(context.stringNamed(BACKGROUND_IMAGE_PHONE)));
		jsonEvent.put(BACKGROUND_W, context.stringNamed(BACKGROUND_W));
		jsonEvent.put(BACKGROUND_X, context.stringNamed(BACKGROUND_X));
		jsonEvent.put(BACKGROUND_Y, context.stringNamed(BACKGROUND_Y));
		addFXToMap(context, jsonEvent, BACKGROUND);
		jsonEvent.put(CLOSE_BUTTON_IMAGE_TABLET, ActionContext.filePath(context.stringNamed(CLOSE_BUTTON_IMAGE_TABLET)));
		jsonEvent.put(CLOSE_BUTTON_IMAGE_PHONE, ActionContext.filePath(context.stringNamed(CLOSE_BUTTON_IMAGE_PHONE)));
		jsonEvent.put(CLOSE_BUTTON_W, context.stringNamed(CLOSE_BUTTON_W));
		jsonEvent.put(CLOSE_BUTTON_X, context.stringNamed(CLOSE_BUTTON_X));
		jsonEvent.put(CLOSE_BUTTON_Y, context.stringNamed(CLOSE_BUTTON_Y));
		addFXToMap(context, jsonEvent, CLOSE_BUTTON);
		// Uses the same button thresholds as the declaring method: 2 or below, 3 to 4, above 4.
		if (numButtons <= 2)
		{
			jsonEvent.put(ACCEPT_BUTTON_IMAGE_TABLET, ActionContext.filePath(context.stringNamed(ACCEPT_BUTTON_IMAGE_TABLET)));
			jsonEvent.put(ACCEPT_BUTTON_IMAGE_PHONE, ActionContext.filePath(context.stringNamed(ACCEPT_BUTTON_IMAGE_PHONE)));
			jsonEvent.put(ACCEPT_BUTTON_TEXT, context.stringNamed(ACCEPT_BUTTON_TEXT));
			jsonEvent.put(ACCEPT_BUTTON_W, context.stringNamed(ACCEPT_BUTTON_W));
			jsonEvent.put(ACCEPT_BUTTON_X, context.stringNamed(ACCEPT_BUTTON_X));
			jsonEvent.put(ACCEPT_BUTTON_Y, context.stringNamed(ACCEPT_BUTTON_Y));
			addFXToMap(context, jsonEvent, ACCEPT_BUTTON);
			jsonEvent.put(CUSTOM_BUTTON_IMAGE_TABLET, ActionContext.filePath(context.stringNamed(CUSTOM_BUTTON_IMAGE_TABLET)));
			jsonEvent.put(CUSTOM_BUTTON_IMAGE_PHONE, ActionContext.filePath(context.stringNamed(CUSTOM_BUTTON_IMAGE_PHONE)));
			jsonEvent.put(CUSTOM_BUTTON_TEXT, context.stringNamed(CUSTOM_BUTTON_TEXT));
			// Unlike the other flags, this goes in as a raw Boolean, so the JSON holds true or
			// false rather than "1" or "0".
			jsonEvent.put(CUSTOM_BUTTON_VISIBLE, context.booleanNamed(CUSTOM_BUTTON_VISIBLE));
			jsonEvent.put(CUSTOM_BUTTON_W, context.stringNamed(CUSTOM_BUTTON_W));
			jsonEvent.put(CUSTOM_BUTTON_X, context.stringNamed(CUSTOM_BUTTON_X));
			jsonEvent.put(CUSTOM_BUTTON_Y, context.stringNamed(CUSTOM_BUTTON_Y));
			addFXToMap(context, jsonEvent, CUSTOM_BUTTON);
			// With actions present, each action key maps to its own name, e.g. "Accept
			// Button.Action", for use with PerformIAMAction.
			if (hasActions)
			{
				jsonEvent.put(CLOSE_BUTTON_ACTION, CLOSE_BUTTON_ACTION);
				jsonEvent.put(ACCEPT_BUTTON_ACTION, ACCEPT_BUTTON_ACTION);
				jsonEvent.put(CUSTOM_BUTTON_ACTION, CUSTOM_BUTTON_ACTION);
			}
		}
		else
		{
			// Each numbered button sends its image path, text and position, plus its action name
			// as a value, e.g. "First Button.Action".
			jsonEvent.put(FIRST_BUTTON_IMAGE, ActionContext.filePath(context.stringNamed(FIRST_BUTTON_IMAGE)));
			jsonEvent.put(FIRST_BUTTON_TEXT, context.stringNamed(FIRST_BUTTON_TEXT));
			jsonEvent.put(FIRST_BUTTON_W, context.stringNamed(FIRST_BUTTON_W));
			jsonEvent.put(FIRST_BUTTON_X, context.stringNamed(FIRST_BUTTON_X));
			jsonEvent.put(FIRST_BUTTON_Y, context.stringNamed(FIRST_BUTTON_Y));
			jsonEvent.put(FIRST_BUTTON_ACTION, FIRST_BUTTON_ACTION);
			addFXToMap(context, jsonEvent, FIRST_BUTTON);
			jsonEvent.put(SECOND_BUTTON_IMAGE, ActionContext.filePath(context.stringNamed(SECOND_BUTTON_IMAGE)));
			jsonEvent.put(SECOND_BUTTON_TEXT, context.stringNamed(SECOND_BUTTON_TEXT));
			jsonEvent.put(SECOND_BUTTON_W, context.stringNamed(SECOND_BUTTON_W));
			jsonEvent.put(SECOND_BUTTON_X, context.stringNamed(SECOND_BUTTON_X));
			jsonEvent.put(SECOND_BUTTON_Y, context.stringNamed(SECOND_BUTTON_Y));
			jsonEvent.put(SECOND_BUTTON_ACTION, SECOND_BUTTON_ACTION);
			addFXToMap(context, jsonEvent, SECOND_BUTTON);
			jsonEvent.put(THIRD_BUTTON_IMAGE, ActionContext.filePath(context.stringNamed(THIRD_BUTTON_IMAGE)));
			jsonEvent.put(THIRD_BUTTON_TEXT, context.stringNamed(THIRD_BUTTON_TEXT));
			jsonEvent.put(THIRD_BUTTON_W, context.stringNamed(THIRD_BUTTON_W));
			jsonEvent.put(THIRD_BUTTON_X, context.stringNamed(THIRD_BUTTON_X));
			jsonEvent.put(THIRD_BUTTON_Y, context.stringNamed(THIRD_BUTTON_Y));
			jsonEvent.put(THIRD_BUTTON_ACTION, THIRD_BUTTON_ACTION);
			addFXToMap(context, jsonEvent, THIRD_BUTTON);
			jsonEvent.put(FOURTH_BUTTON_IMAGE, ActionContext.filePath(context.stringNamed(FOURTH_BUTTON_IMAGE)));
			jsonEvent.put(FOURTH_BUTTON_TEXT, context.stringNamed(FOURTH_BUTTON_TEXT));
			jsonEvent.put(FOURTH_BUTTON_W, context.stringNamed(FOURTH_BUTTON_W));
			jsonEvent.put(FOURTH_BUTTON_X, context.stringNamed(FOURTH_BUTTON_X));
			jsonEvent.put(FOURTH_BUTTON_Y, context.stringNamed(FOURTH_BUTTON_Y));
			jsonEvent.put(FOURTH_BUTTON_ACTION, FOURTH_BUTTON_ACTION);
			addFXToMap(context, jsonEvent, FOURTH_BUTTON);
			// The fifth and sixth buttons are included only for numButtons above 4, matching their
			// declaration.
			if (numButtons > 4)
			{
				jsonEvent.put(FIFTH_BUTTON_IMAGE, ActionContext.filePath(context.stringNamed(FIFTH_BUTTON_IMAGE)));
				jsonEvent.put(FIFTH_BUTTON_TEXT, context.stringNamed(FIFTH_BUTTON_TEXT));
				jsonEvent.put(FIFTH_BUTTON_W, context.stringNamed(FIFTH_BUTTON_W));
				jsonEvent.put(FIFTH_BUTTON_X, context.stringNamed(FIFTH_BUTTON_X));
				jsonEvent.put(FIFTH_BUTTON_Y, context.stringNamed(FIFTH_BUTTON_Y));
				jsonEvent.put(FIFTH_BUTTON_ACTION, FIFTH_BUTTON_ACTION);
				addFXToMap(context, jsonEvent, FIFTH_BUTTON);
				jsonEvent.put(SIXTH_BUTTON_IMAGE, ActionContext.filePath(context.stringNamed(SIXTH_BUTTON_IMAGE)));
				jsonEvent.put(SIXTH_BUTTON_TEXT, context.stringNamed(SIXTH_BUTTON_TEXT));
				jsonEvent.put(SIXTH_BUTTON_W, context.stringNamed(SIXTH_BUTTON_W));
				jsonEvent.put(SIXTH_BUTTON_X, context.stringNamed(SIXTH_BUTTON_X));
				jsonEvent.put(SIXTH_BUTTON_Y, context.stringNamed(SIXTH_BUTTON_Y));
				jsonEvent.put(SIXTH_BUTTON_ACTION, SIXTH_BUTTON_ACTION);
				addFXToMap(context, jsonEvent, SIXTH_BUTTON);
			}
			// The close action name is always sent for numbered layouts.
			jsonEvent.put(CLOSE_BUTTON_ACTION, CLOSE_BUTTON_ACTION);
		}
		// Both branches end with the Message ID and force-update flag, so Unity always finds these
		// keys. The flag is sent as "1" or "0".
		jsonEvent.put(MESSAGE_ID, context.stringNamed(MESSAGE_ID));
		jsonEvent.put(CALL_FORCE_CONTENT_UPDATE, context.booleanNamed(CALL_FORCE_CONTENT_UPDATE) ? "1" : "0");
		// The ten image slots are appended to every standard message.
		addImagesToMap(context, jsonEvent);
    }
    
    
    /**
     * Defines "Promo Module: Generic", a two-button layout with Close, Accept and Custom actions.
     * It stores its context and sends the layout JSON to OpenPromoModuleGeneric.
     */
    private static void setupPromoModuleGenericPopup()
    {
    	ActionArgs actionArgs = new ActionArgs();
    	addStandardMessageConfiguration(actionArgs, true);
    	Leanplum.defineAction("Promo Module: Generic", 3,
            actionArgs, new ActionCallback() {
            @Override
            public boolean onResponse(ActionContext context) {
            	actionContexts.put(context.stringNamed(MESSAGE_ID), context);
	    		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
	    		addStandardMessageResponseToMap(context, jsonEvent, true);
	    		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "OpenPromoModuleGeneric", new com.google.gson.Gson().toJson(jsonEvent));
                return true;
            }
        });
    }
    
    /**
     * Defines the four-button promo. The same 4 is passed to both the declaring and reading
     * helpers so the First to Fourth button keys match.
     */
    private static void setupPromoModuleGenericFourButtonPopup()
    {
    	ActionArgs actionArgs = new ActionArgs();
    	addStandardMessageConfiguration(actionArgs, true, 4);
    	Leanplum.defineAction("Promo Module: Generic Four Button", 3,
            actionArgs, new ActionCallback() {
    		@Override
            public boolean onResponse(ActionContext context) {
            	// Stored before Unity is notified, so PerformIAMAction with this message's ID can
            	// run any of the four button actions or the close action.
            	actionContexts.put(context.stringNamed(MESSAGE_ID), context);
	    		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
	    		addStandardMessageResponseToMap(context, jsonEvent, true, 4);
	    		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "OpenPromoModuleGenericFourButton", new com.google.gson.Gson().toJson(jsonEvent));
                return true;
            }
        });
    }
    
    /**
     * Defines the six-button promo. It passes 6 on both sides so the Fifth and Sixth button keys
     * are declared and read.
     */
    private static void setupPromoModuleGenericSixButtonPopup()
    {
    	ActionArgs actionArgs = new ActionArgs();
    	addStandardMessageConfiguration(actionArgs, true, 6);
    	Leanplum.defineAction("Promo Module: Generic Six Button", 3,
            actionArgs, new ActionCallback() {
            @Override
            public boolean onResponse(ActionContext context) {
            	// Stored by Message ID like the other promos. A second promo with the same ID
            	// replaces this entry.
            	actionContexts.put(context.stringNamed(MESSAGE_ID), context);
	    		java.util.HashMap<String, Object> jsonEvent = new java.util.HashMap<>();
	    		addStandardMessageResponseToMap(context, jsonEvent, true, 6);
	    		UnityPlayer.UnitySendMessage("LeanplumAnalyticsProvider", "OpenPromoModuleGenericSixButton", new com.google.gson.Gson().toJson(jsonEvent));
                return true;
            }
        });
    }
   
    /**
     * Joins two argument names with a dot, e.g. ("Close Button", "X") gives "Close Button.X".
     * Every compound key above is built this way, so the same call must produce the name both when
     * an argument is defined and when it is read back.
     */
    private static String DOT_CONCAT(final String a, final String b)
    {
    	// String.format with %s turns a null argument into the text "null" rather than failing, so
    	// a null part would yield a key such as "null.X".
    	return String.format("%s.%s", a, b);
    }
}
