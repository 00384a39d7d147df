/*
 * Represents one priority level of ad sources for the controller: it reads its own JSON block,
 * decides whether it applies to this country, device and ad-tracking setting, and binds named
 * adapters from the controller into a weighted list and an ordered backfill list. For
 * interstitial, rewarded and offerwall ads, startRequests picks a weighted source, then walks the
 * backfill as adapters report errors through requestError, and the display methods show whichever
 * adapter is ready while counting session and daily displays. Banner tiers run a separate cycle of
 * request, timeout, load or fail callback, and a refresh scheduled on the controller's handler,
 * which swaps a pending source into the shown slot. Native requests follow the same
 * weighted-then-backfill order, with nativeFail stepping forward through the list. Adapter
 * callbacks re-enter this object, so fields such as currentAdapter, backfillPosition and
 * nextBannerSource carry state from one call to the next.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//MWAdNet tier provides the control of individual tiers
public class MWAdNetTier {
	/**
	 * Set by onStop and cleared by onStart or onResume; while set, neither banner request path
	 * starts a new request, so a timeout task that still fires does nothing.
	 */
	private boolean stopped;
	/**
	 * Raised by startRequests for the span of its own request attempts, so that a failure reported
	 * during that span only clears state in requestError instead of starting a backfill walk; the
	 * finally block in startRequests always lowers it again.
	 */
	protected boolean noBackfillOnError;
	
	//tier types
	protected boolean rewarded; //if rewarded tier
	protected boolean nativeAds; //if native tier
	protected boolean banners; //if banner tier
	protected boolean bidder; //if bidder tier
	protected boolean offerwall; //if offerwall tier
	protected boolean inGeo;//if country specific tier info included
	protected boolean inDevice; //if device specific tier info included

	protected JSONObject config;
	
	public boolean unusable; //if this tier is not possible to use for this country, etc
	
	/**
	 * Set to W when findSourceByWeight picks a source and to B when a backfill source is chosen,
	 * and reset to U at the start of each weighted or backfill selection, so it describes only the
	 * latest pick.
	 */
	protected String select;
	protected String name;
	protected Random rand;
	protected int priority;
	protected MWAdNetController controller;
	protected int index;
	/**
	 * True while the current adapter's request is treated as outstanding; requestSuccess and
	 * requestError clear it, and removeAdapter reads it to decide whether a removed adapter's
	 * request must be ended through requestError.
	 */
	protected boolean requestInProgress;
	
	/**
	 * Caps of zero mean no limit; minAdTime is read from the config in seconds and stored
	 * multiplied by 1000.
	 */
	protected int dailyCap;
	protected int sessionCap;
	protected int minAdTime; //milliseconds
	/**
	 * Displays in this session only; savedDailyDisplays holds the count stored earlier the same
	 * day, and the daily cap is compared against their sum.
	 */
	protected int displays;
    /**
     * Uptime in milliseconds of the last interstitial display; it stays zero until the first one,
     * and while it is zero startRequests skips the minAdTime spacing check.
     */
    protected long lastAdTime;
    protected int savedDailyDisplays;
    /**
     * Wall-clock start of the current request attempt, used only to log load time in
     * requestSuccess and zeroed after that log.
     */
    private long requestStartTime;

    protected boolean selectedByBackfill;
    public boolean activated; //result of the last request start for this rewarded tier

    /**
     * Index in backfill of the adapter last started by requestNextBackfill; -1 means the next walk
     * starts at the first entry.
     */
    protected int backfillPosition;
    /**
     * Sum of all source weights; each MWTierSource stores the running total up to and including
     * itself as weightLimit, and removeAdapter rebuilds both values.
     */
    protected int totalWeight;
    protected ArrayList<MWTierSource> sources; //list of weighted sources
    /**
     * Ordered fallback adapters; on rewarded tiers with controller.rvBidding set, the best
     * rewarded bid adapter is held in rvBidAdapter instead of being placed in this list.
     */
    protected ArrayList<MWAdNetAdapter> backfill;
    protected MWAdNetAdapter currentAdapter;
    protected MWAdNetAdapter lastSourceDisplayed;
    /**
     * Set while requestNextBackfill loops; requestError and adExpired check it so that a callback
     * arriving during the loop does not start a nested walk.
     */
    protected boolean iteratingBackfill;
    /**
     * Taken out of the backfill list by processBackfill; its own success and error callbacks are
     * ignored by requestSuccess and requestError, so they never disturb the normal request chain.
     */
    private MWAdNetAdapter rvBidAdapter; //rewarded bid source
    private MWAdNetAdapter bannerBidAdapter; //used for caching banner prices
    private double thresholdPrice; //threshold price for the tier
    /**
     * requestNextBackfill skips this adapter once and then clears it, so a weighted pick that
     * failed is not retried at once from backfill unless it is the only backfill entry.
     */
    protected MWAdNetAdapter weightAdapter; //keep track of last weight assigned
   
    /**
     * Position in backfill of the native source last tried; -1 when the weighted source was used,
     * so nativeFail then starts at the first entry.
     */
    private int nativeBackfillIndex;
	protected MWAdNetAdapter currentNativeSource;
  
    //Banner
	private long bannerRequestStartTime;
    private boolean waitingForBannerRequest; //if sdk is waiting for a banner response
	/**
	 * nextBannerSource is the adapter whose banner request is pending and currentBannerSource is
	 * the one whose view is shown; bannerLoaded moves the first into the second.
	 */
	protected MWAdNetAdapter nextBannerSource, currentBannerSource;
	/**
	 * Round-robin cursor into backfill for banners; it persists between walks and is reset to 0
	 * after each successful load.
	 */
	private int bannerBackfillIdx;
	private Activity bannerActivity;
	protected FrameLayout appBannerView;
	private boolean bannersActive; //if banners are active
	/**
	 * Count of banner load results, success or failure, since the last requestNewBanner;
	 * bannerLoaded uses it to shorten the next refresh delay.
	 */
	private int bannerRequests;
	/**
	 * Set at each successful load; the gap up to the next load is the measured refresh interval,
	 * kept in bannerActualRefresh.
	 */
	private long bannerRefreshStartTime;
	private long bannerActualRefresh;
	/**
	 * Floor for the scheduled refresh delay in milliseconds; it starts at 5000 and is raised to
	 * 10000 once a measured refresh comes in shorter than both the configured time and 10 seconds.
	 */
	private long bannerLowestRefresh;

	/**
	 * Bounds for the level and minlevel config values: a level above MAXLEVEL, or a nonzero
	 * minlevel below MINLEVEL, makes the tier unusable.
	 */
	private static final int MINLEVEL = 7;
	private static final int MAXLEVEL = 10;

	/**
	 * The JSON object is kept as config and parsed at once; a missing name throws, and the daily
	 * display count is loaded only when the tier is usable and has a daily cap.
	 */
	public MWAdNetTier (MWAdNetController c, JSONObject o)
	{
		controller = c;
		select = "U";
		config = o;
		rand = new Random();

		// getString throws when name is absent, and the name prefixes every preference key and log
		// line, so construction fails with a RuntimeException rather than producing a nameless
		// tier.
		try
		{
			name = o.getString("name");
		} 
		catch (Throwable e)
		{
			//this must be present since not valid tier w/out name
			throw new RuntimeException("Exception getting Tier name");
		}
		
		if (name == null)
		{
			throw new RuntimeException("Missing Tier name");
		}
		
		// -1 makes the first requestNextBackfill call start at index 0.
		backfillPosition = -1;
		bannerLowestRefresh = 5000;

		this.processParams(o); //gets params from JSON
			
		// An unusable tier skips loading daily counts; processParams may also have returned before
		// reading its caps at all.
		if (unusable)
		{
			return;
		}

		if (dailyCap > 0)
		{
			try
			{
				SharedPreferences prefs = controller.getActivity().getSharedPreferences ("MWAds2", 0);
				// On a new day the stored count under the tier name followed by TDailyDisplays is
				// zeroed; otherwise the earlier count is loaded, so the daily cap spans app
				// restarts.
				if (controller.getNewDay())
				{
					savedDailyDisplays = 0;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(name + "TDailyDisplays", 0);
					editor.commit();
				}
				else
				{
					savedDailyDisplays = prefs.getInt(name + "TDailyDisplays", 0);
				}
			}

			catch (Throwable e) {}
		}
	}
	
	
	/**
	 * True only when none of the five type flags is set, which processParams leaves for a tier
	 * with no type value in its config.
	 */
	protected boolean isNormalTier ()
	{
		return ((rewarded == false) && (banners == false) && (bidder == false) && (nativeAds == false) && (offerwall == false));
	}

	protected double getThresholdPrice ()
	{
		return thresholdPrice;
	}

	/**
	 * Prefixes each message with the tier name; whether anything is written depends on the static
	 * MWAdNetController.logging flag.
	 */
	protected void log (String msg)
	{
		if (MWAdNetController.logging)
			Log.d("MWAdNetTier", name + ": " + msg);
	}

	/**
	 * Posted by startRewardTierRequestDelay; it first removes any other queued copy of itself, so
	 * several delayed starts collapse into one request, then stores the outcome in activated.
	 */
	private Runnable StartRewardedTierTask = new Runnable()
	{
		public void run ()
		{
			try
			{
				controller.handler.removeCallbacks(StartRewardedTierTask);
			} 
			catch (Throwable t)
			{
			}

			startRewardTierRequest();
		}
	};

	
	/**
	 * Returns the integer under param, or defaultValue when the key is absent or not an integer.
	 * Negative values are logged as config errors but still returned, so a priority of -1 in the
	 * JSON is treated the same as a missing one.
	 */
	protected int getPositiveIntParam (JSONObject o, String param, int defaultValue)
	{
		int val;
		try
		{
			val = o.getInt(param);
			if (val < 0)
			{
				controller.logConfigError ("negative value for " + param + " Tier:" + name);
			}
		} 
		catch (Throwable e)
		{
			val = defaultValue;
		}
		return val;
	}
	
	
	//get configuration parameters for tier
	protected final void processParams (JSONObject o)
	{
		// The checks run in a fixed order, and any check that marks the tier unusable returns at
		// once, leaving later fields at their defaults: country lists, level limits, priority,
		// caps, type, threshold price, device lists, ad-tracking limit, then the banner bid
		// source, weighted sources and backfill. Sources are bound last so the type flags they
		// copy are already set.
		JSONArray ja;
		int tmp;
		
		ja = null;
		try
		{
			ja = o.getJSONArray("ingeo");
		} 
		catch (Throwable e) {}
		
		// ingeo is handled before exgeo so that processExGeo can see inGeo and reject a tier that
		// has both lists.
		if (ja != null)
		{
			processInGeo(ja);
		}

		ja = null;
		try
		{
			ja = o.getJSONArray("exgeo");
		} 
		catch (Throwable e) {}
		
		if (ja != null)
		{
			processExGeo (ja);
		}

		// Stops after the country checks, so an excluded tier never binds adapters or logs config
		// errors for the rest of its block.
		if (unusable)
		{
			return;
		}
		
		// Example: level 11 exceeds MAXLEVEL 10 and disables the tier; minlevel 5 is below
		// MINLEVEL 7 and disables it; minlevel 0 or 8 passes.
		tmp = getPositiveIntParam(o, "level", 0);
		if (tmp > MAXLEVEL)
		{
			log ("level > max level supported, Tier not used");
			unusable = true;
			return;		
		}

		tmp = getPositiveIntParam(o, "minlevel", 0);
		if ((tmp > 0) && (tmp < MINLEVEL))
		{
			log ("minlevel < min level supported, Tier not used");
			unusable = true;
			return;		
		}

		tmp = getPositiveIntParam(o, "special", 0);
		if (tmp > 0)
		{
			log ("Tier does not support special value");
			unusable = true;
			return;		
		}
		
		// The default of -1 lets a missing priority be told apart from an explicit 0.
		priority = getPositiveIntParam(o, "priority", -1);
		if (priority == -1)
		{
			controller.logConfigError ("Missing priority Tier: " + name);
			unusable = true;
			return;
		}

		sessionCap = getPositiveIntParam(o, "sessioncap", 0);
		dailyCap = getPositiveIntParam(o, "dailycap", 0);

		minAdTime = getPositiveIntParam(o, "minadtime", 0);
		// Example: minadtime 30 in the JSON becomes 30000 ms.
		minAdTime = minAdTime * 1000;
		
		// Only the rewarded key rejects values other than 0 and 1; for the other type keys, any
		// value but 1 is simply ignored.
		tmp = getPositiveIntParam(o, "rewarded", 0);
		int tierTypeCount = 0;
		if (tmp == 1)
		{
			rewarded = true;
			tierTypeCount++;
		}
		else if (tmp != 0)
		{
			controller.logConfigError ("Invalid rewarded param Tier: " + name);
			unusable = true;
			return;	
		}
		
		tmp = getPositiveIntParam(o, "banner", 0);
		if (tmp == 1)
		{
			banners = true;
			tierTypeCount++;
		}

		tmp = getPositiveIntParam(o, "native", 0);
		if (tmp == 1)
		{
			nativeAds = true;
			tierTypeCount++;
		}

		tmp = getPositiveIntParam(o, "bidder", 0);
		if (tmp == 1)
		{
			bidder = true;
			tierTypeCount++;
		}

		tmp = getPositiveIntParam(o, "offerwall", 0);
		if (tmp == 1)
		{
			offerwall = true;
			tierTypeCount++;
		}

		// tierTypeCount counts the flags that were set; two types such as banner 1 and native 1
		// make the tier unusable, while zero leaves a plain tier.
		if (tierTypeCount > 1)
		{
			unusable = true;
			controller.logConfigError ("Tier can only have 1 type (rewarded, banner, native, bidder, offerwall Tier: " + name);
			return;	
		}

		// thresholdprice is read as a string and parsed; when the key is absent, thresholdstr
		// stays empty and no error is logged, while a value that does not parse is reported. A
		// matching country entry in thresholdprices then overrides the result.
		thresholdPrice = 0; //default no threshold
		String thresholdstr = "";
		try
		{
			thresholdstr = o.getString("thresholdprice");
			if(thresholdstr != null) {
				thresholdPrice = Double.parseDouble(thresholdstr);
			}
		}
		catch(Throwable e) {
			if (thresholdstr.length() > 0) {
				String err = "The value (" + thresholdstr + ") of thresholdprice of tier (" + name + ") is not a correct format";
				controller.logConfigError(err);
			}
		}
		
		try { // override with country threshold
			JSONArray thresholdJArr = o.getJSONArray("thresholdprices");
            if (thresholdJArr != null) {
                setThresholdPriceByCountry(thresholdJArr);
            }
		} catch (Throwable e) {
        }

		// indevice is handled before exdevice for the same reason as the country lists:
		// processExDevice refuses to run once inDevice is set.
		ja = null;
		try
		{
			ja = o.getJSONArray("indevice");
		} 
		catch (Throwable e) {}
		
		if (ja != null)
		{
			processInDevice(ja);
		}
	
		ja = null;
		try
		{
			ja = o.getJSONArray("exdevice");
		} 
		catch (Throwable e) {}
	
		if (ja != null)
		{
			processExDevice(ja);
		}
	
		//tier limited based on ad tracking
		if (controller.limitAdTracking)
		{
			// limit 1 drops the tier when ad tracking is limited, and limit 2 drops it when
			// tracking is not limited; 0 or other values keep the tier in both cases.
			tmp = getPositiveIntParam(o, "limit", 0);
			if (tmp == 1)
			{
				unusable = true;
				log ("tier not usable: ad tracking limited");
				return;
			}
		}
		else
		{
			tmp = getPositiveIntParam(o, "limit", 0);
			if (tmp == 2)
			{
				unusable = true;
				log ("tier not usable: limited to LAT only");
				return;
			}
		}

		// Only banner tiers read bannerbidsource; other tier types ignore the key.
		if (banners)
		{	
			ja = null;
			try
			{
				ja = o.getJSONArray("bannerbidsource");
			} 
			catch (Throwable e) {}

			if (ja != null)
			{
				processBannerBidSource(ja);
			}
		}
	
		ja = null;
		try
		{
			ja = o.getJSONArray("sources");
		} 
		catch (Throwable e) {}

		if (ja != null)
		{
			processSources(ja);
		}

		ja = null;
		try
		{
			ja = o.getJSONArray("backfill");
		} 
		catch (Throwable e) {}

		if (ja != null)
		{
			processBackfill(ja);
		}
	}
	
	protected final void processExGeo (JSONArray ja)
	{
		// A null country skips the check, so an exgeo list has no effect when the country is
		// unknown.
		String mycc = controller.getAdParams().getCountry();
		if (mycc == null)
		{
			return;
		}

		//cannot have exgeo for a tier with ingeo
		if (inGeo)
		{
			// Once ingeo has been applied, exgeo is logged and ignored.
			controller.logConfigError ("cannot have exgeo with ingeo for Tier: " + name);
			return;
		}
		
		// Matching ignores case, and an entry that cannot be read as a string is skipped.
		for (int i = 0; i < ja.length(); ++i)
		{
			try
			{
				String geo = ja.getString(i);
				if (geo.equalsIgnoreCase(mycc))
				{
					unusable = true;
					return;
				}
			} 
			catch (Throwable t) {}
		}
	}
	
	/**
	 * Marks the tier unusable first and clears that only on a case-insensitive match, so an empty
	 * list, or one without this country, keeps the tier excluded. With a null country nothing
	 * changes and inGeo stays false.
	 */
	protected final void processInGeo (JSONArray ja)
	{
		String mycc = controller.getAdParams().getCountry();
		if (mycc == null)
		{
			return;
		}

		inGeo = true;
		unusable = true;
		
		if (ja.length() == 0)
		{
			controller.logConfigError ("ingeo contains no countries in Tier:" + name);
			return;
		}
		
		for (int i = 0; i < ja.length(); ++i)
		{
			try
			{
				String geo = ja.getString(i);
				if (geo.equalsIgnoreCase(mycc))
				{
					unusable = false;
					return;
				}
			} 
			catch (Throwable t) {}
		}
	}
	
	/**
	 * Compares Build.MODEL, the device model string, against each entry ignoring case; a match
	 * excludes the tier.
	 */
	protected final void processExDevice (JSONArray ja)
	{
		String myDev = android.os.Build.MODEL;
		if (myDev == null)
		{
			return;
		}

		//cannot have inDevice for a tier with exdevice
		if (inDevice)
		{
			controller.logConfigError ("cannot have exdevice with indevice Tier: " + name);
			return;
		}
		
		for (int i = 0; i < ja.length(); ++i)
		{
			try
			{
				String dev = ja.getString(i);
				if (dev.equalsIgnoreCase(myDev))
				{
					unusable = true;
					log ("exdevice: unusable: " + myDev);
					return;
				}
			} 
			catch (Throwable t) {}
		}
	}
	
	/**
	 * Works like processInGeo but with the device model, except that an empty list is only logged
	 * and leaves the tier usable, because the flags are set after the length check.
	 */
	protected final void processInDevice (JSONArray ja)
	{
		String myDev = android.os.Build.MODEL;
		if (myDev == null)
		{
			return;
		}
		
		if (ja.length() == 0)
		{
			controller.logConfigError ("indevice contains no devices Tier:" + name);
			return;
		}
		
		inDevice = true;
		unusable = true;
		
		for (int i = 0; i < ja.length(); ++i)
		{
			try
			{
				String dev = ja.getString(i);
				if (dev.equalsIgnoreCase(myDev))
				{
					unusable = false;
					return;
				}
			} 
			catch (Throwable t) {}
		}
		
		log ("indevice: not useable: " + myDev);
	}

	/**
	 * Logs when the adapter already appears in sources; the caller still adds the new entry, so a
	 * duplicate ends up with two weight spans.
	 */
	private void checkForDuplicateSource (MWAdNetAdapter adp)
	{
		for (MWTierSource a: sources)
		{
			if (a.adapter == adp)
			{
				String errstr = "Tier " + name + " duplicate source: " + adp.sourceName;
				controller.logConfigError(errstr);
				break;
			}
		}
	}
	
	/**
	 * Builds the weighted list. Each entry is looked up by name in the controller; missing,
	 * unusable or type-incompatible adapters are skipped, mostly with a logged error. An accepted
	 * adapter joins this tier and takes its type flags before the weight is read, so an entry with
	 * weight 0 or no weight still belongs to the tier without being added to sources.
	 */
	private void processSources(JSONArray ja)
	{
		sources = new ArrayList<MWTierSource>();
		for (int i = 0; i < ja.length(); ++i)
		{
			MWAdNetAdapter adapter;

			JSONObject o = ja.optJSONObject(i);
			String srcName;
			try
			{
				srcName = o.getString("name");
			} catch (Throwable e)
			{
				String errstr = "Exception processing sources Tier: " + name;
				controller.logConfigError(errstr);
				continue;
			}

			adapter = controller.getSourcesByName().get(srcName);
			if (adapter == null)
			{
				String errstr = "Tier: " + name + " cannot find source: " + srcName;
				controller.logConfigError(errstr);
				continue;
			}

			if (adapter.unusable)
			{
				continue;
			}
			
			if (banners && (adapter.supportsBanners() == false))
			{
				String errstr = "Tier " + name + " source does not support banners: " + adapter.sourceName;
				controller.logConfigError(errstr);
				continue;
			}
			
			if (nativeAds && (adapter.supportsNative() == false))
			{
				String errstr = "Tier " + name + " source does not support native: " + adapter.sourceName;
				controller.logConfigError(errstr);
				continue;
			}

			// A bidder tier accepts a non-bidding source only when that source carries a nonzero
			// priceFloor.
			if (bidder && ((adapter.supportsBidder() == false) && (adapter.priceFloor == 0.0)))
			{
				String errstr = "source in bidder tier without pricefloor source: " + adapter.sourceName;
				controller.logConfigError(errstr);
				continue;
			}

			if (offerwall && (adapter.supportsOfferwall() == false))
			{
				String errstr = "Tier " + name + " source does not support offerwall: " + adapter.sourceName;
				controller.logConfigError(errstr);
				continue;
			}

			//if bannerprecache source is also used as normal bid source
			if (adapter.usedForPrecache)
			{
				String errstr = "Tier: " + name + " source: " + adapter.sourceName  + " already used in bannerbidsource";
				controller.logConfigError(errstr);
				continue;			
			}
			
			// checkSourceTier must run before the flags below are overwritten, because it compares
			// the flags left on the adapter by its earlier tier.
			checkSourceTier (adapter);
			adapter.addTier (this);

			//the source takes the type of the tier
			adapter.rewarded = rewarded;
			adapter.banners = banners;
			adapter.nativeAds = nativeAds;
			adapter.bidder = bidder;
			adapter.offerwall = offerwall;
			
			if (adapter.netName.equals("MAX")) //at least one source from MAX
			{
				controller.MAXActive = true;
			}

			// Example: weights 30, 50 and 20 store weightLimit values of 30, 80 and 100, with
			// totalWeight 100.
			int w = getPositiveIntParam(o, "weight", 0);
			if (w > 0)
			{
				if (w > 100) 
				{
					String errstr = "Tier " + name + " source " + adapter.sourceName + " weight > 100";
					controller.logConfigError(errstr);
				}
				totalWeight += w;			
				MWTierSource a = new MWTierSource(adapter, w, totalWeight);
				checkForDuplicateSource (adapter);
				sources.add(a);
			}
		}
	
		// Totals above 130 are only logged; the draw in findSourceByWeight scales to whatever
		// total is present.
		if (totalWeight > 130)
		{
			String errstr = "Tier " + name + " weight=" + totalWeight;
			controller.logConfigError(errstr);
		}
	}

	/**
	 * Checks only adapters already held by another tier and not yet by this one; any difference in
	 * the five type flags means one source serves two tier types, which is logged but not blocked.
	 */
	private void checkSourceTier (MWAdNetAdapter adapter)
	{
		if ((adapter.tiers != null) && (adapter.tiers.size() != 0) && (!adapter.tiers.contains(this)))
		{
			if ((adapter.rewarded != rewarded) || (adapter.nativeAds != nativeAds) || (adapter.banners != banners) || 
					(adapter.bidder != bidder) || (adapter.offerwall != offerwall))
			{
				String errstr = adapter.sourceName + " is configured in more than 1 tier type of tier";
				controller.logConfigError(errstr);
			}
		}
	}

	/**
	 * Builds the ordered fallback list with the same lookups and checks as processSources. An
	 * exception on any entry logs an error and stops the loop, dropping the remaining entries.
	 */
	private void processBackfill (JSONArray ja)
	{
		MWAdNetAdapter adp;
		
		backfill = new ArrayList<MWAdNetAdapter>();
		for (int i = 0; i < ja.length(); ++i)
		{
			try
			{
				String srcName = ja.getString (i);
				adp = controller.getSourcesByName().get(srcName);
				if (adp == null)
				{
					String errstr = "Tier: " + name + " cannot find source: " + srcName;
					controller.logConfigError(errstr);
				}
				else
				{
					if (adp.unusable)
					{
						continue;
					}

					if (banners && (adp.supportsBanners() == false))
					{
						String errstr = "Tier " + name + " source does not support banners: " + adp.sourceName;
						controller.logConfigError(errstr);
						continue;
					}
					
					if (nativeAds && (adp.supportsNative() == false))
					{
						String errstr = "Tier " + name + " source does not support native: " + adp.sourceName;
						controller.logConfigError(errstr);
						continue;
					}

					if (bidder && ((adp.supportsBidder() == false) && (adp.priceFloor == 0.0)))
					{
						String errstr = "source in bidder tier without pricefloor source: " + adp.sourceName;
						controller.logConfigError(errstr);
						continue;
					}

					if (offerwall && (adp.supportsOfferwall() == false))
					{
						String errstr = "Tier " + name + " source does not support offerwall: " + adp.sourceName;
						controller.logConfigError(errstr);
						continue;
					}

					//if bannerprecache source is also used as normal bid source
					if (adp.usedForPrecache)
					{
						String errstr = "Tier: " + name + " source: " + adp.sourceName  + " already used in bannerbidsource";
						controller.logConfigError(errstr);
						continue;			
					}			
					
					checkSourceTier (adp);
					adp.addTier(this);

					//the source takes the type of the tier
					adp.rewarded = rewarded;
					adp.banners = banners;
					adp.nativeAds = nativeAds;
					adp.bidder = bidder;
					adp.offerwall = offerwall;
					
					if (adp.netName.equals("MAX")) //at least one source from MAX
					{
						controller.MAXActive = true;
					}
					
					// On rewarded tiers with bidding on, adapters whose supportsRVBidder value is
					// positive compete for rvBidAdapter: the higher value keeps the slot and the
					// other goes to backfill. Example: A with 1 and then B with 2 leaves B as the
					// bid source and A in backfill; a later C with 2 goes to backfill, since a tie
					// keeps the earlier adapter.
					if ((rewarded) && (controller.rvBidding) && (adp.supportsRVBidder() > 0))
					{
						if (rvBidAdapter == null)
						{
							rvBidAdapter = adp;
						}
						else
						{
							if (adp.supportsRVBidder() > rvBidAdapter.supportsRVBidder())
							{
								backfill.add(rvBidAdapter);
								rvBidAdapter = adp;
							}
							else
							{
								backfill.add(adp);
							}
						}
					}
					else
					{
						backfill.add(adp);
					}
				}
			} 
			catch (Throwable t)
			{
				String errstr = "Exception processing backfill Tier: " + name;
				controller.logConfigError(errstr);
				break;
			}	
		}
	}
	
	//support adding bannerbidsource used for precaching (only one source can be defined)
	private void processBannerBidSource (JSONArray ja)
	{
		MWAdNetAdapter adp;
		
		// Takes the first entry that resolves to a usable adapter supporting both banners and
		// banner precache, then returns; later entries are never read.
		for (int i = 0; i < ja.length(); ++i)
		{
			try
			{
				String srcName = ja.getString (i);
				adp = controller.getSourcesByName().get(srcName);
				if (adp == null)
				{
					String errstr = "Tier: " + name + " cannot find source: " + srcName;
					controller.logConfigError(errstr);
					continue;
				}

				if (adp.unusable)
				{
					continue;
				}

				//bannerbidsource must have the ability to support banners
				if (adp.supportsBanners() == false)
				{
					String errstr = "Tier " + name + " source does not support banners: " + adp.sourceName;
					controller.logConfigError(errstr);
					continue;
				}

				//bannerbidsource must have the ability to support bannerbidsource
				if (adp.supportsBannerPrecache() == false)
				{
					String errstr = "Tier " + name + " source does not support bannerbidsource: " + adp.sourceName;
					controller.logConfigError(errstr);
					continue;
				}

				//log an error if the source is already used by a tier of another type
				checkSourceTier (adp);

				//the source takes the banner type of the tier
				adp.banners = banners;

				adp.addTier(this);		
				bannerBidAdapter = adp; //set as the bid source			
				return;
			} 
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
		
	/**
	 * Detaches an adapter from every list and slot this tier holds, including the pending request,
	 * the banner and native slots and the banner bid source.
	 */
	protected void removeAdapter (MWAdNetAdapter adp)
	{
		log ("removeAdapter - " + adp.sourceName);
		
		if (sources != null)
		{
			MWTierSource a = null;
			for (int i = 0; i < sources.size(); ++i)
			{
				a = sources.get(i);
				if (a.adapter == adp)
				{
					sources.remove(a);
					break;
				}
			}

			// weightLimit values are cumulative, so removing one entry shifts all that follow.
			// Example: weights 30, 20 and 50 with limits 30, 50 and 100 become limits 30 and 80,
			// with totalWeight 80, after removing the 20.
			totalWeight = 0;
			for (MWTierSource as : sources)
			{
				totalWeight += as.weight;
				as.weightLimit = totalWeight;
			}
		}
		
		if (backfill != null)
		{
			backfill.remove(adp);
		}
		
		adp.removeTier(this);

		// If the removed adapter was mid-request, its request is ended through requestError so the
		// tier moves on to the next backfill entry instead of waiting on the removed adapter.
		if (adp == currentAdapter)
		{
			if (requestInProgress)
			{
				requestInProgress = false;
				if (adp.requestInProgress)
				{
					adp.requestInProgress = false;
					requestError (adp);
				}
				else
				{
					currentAdapter = null;
				}
			}
			else
			{
				currentAdapter = null;
			}
		}

		if (adp == currentBannerSource)
		{
			currentBannerSource = null;
		}

		if (adp == currentNativeSource)
		{
			currentNativeSource = null;
		}
		
		// The precache feed is stopped before the reference is dropped, since no other code in
		// this class would reach it afterwards.
		if ((bannerBidAdapter != null) && (adp == bannerBidAdapter))
		{
			bannerBidAdapter.stopBannerPrecache();
			bannerBidAdapter = null;
		}
	}


	/**
	 * Writes savedDailyDisplays plus session displays, which is the day's total because
	 * savedDailyDisplays was loaded or zeroed at construction; any failure while writing is
	 * swallowed.
	 */
	protected void updateDailyDisplays ()
	{
		try
		{
			SharedPreferences prefs = controller.getActivity().getSharedPreferences ("MWAds2", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(name + "TDailyDisplays", savedDailyDisplays + displays);
			editor.commit();
		} 
		catch (Throwable t) {}
	}

	
	protected void clearAdapterState (MWAdNetAdapter adp)
	{
		if (currentAdapter == adp)
		{
			currentAdapter = null;
		}
	}
	
	/**
	 * Only the current adapter's expiry matters. When no backfill walk is running, the walk
	 * restarts from index 0; if nothing can be started, a non-rewarded tier reports itself
	 * finished to the controller.
	 */
	public void adExpired (MWAdNetAdapter adapter)
	{
		log ("Ad expired");
		
		if (currentAdapter == adapter)
		{
			currentAdapter = null;
		}
		else
		{
			//only the current source's expiry restarts the backfill
			return;
		}
		
		if (iteratingBackfill == false)
		{
			backfillPosition = -1;
			currentAdapter = requestNextBackfill();
			if ((currentAdapter == null) && (rewarded == false))
			{
			 	controller.tierFinished (this);
			}
		}
	}
	
	/**
	 * A ready current adapter wins. For offerwall tiers, a ready first backfill entry is promoted
	 * to currentAdapter so that display can show it.
	 */
	protected boolean isAdReadyToDisplay ()
	{
		if (currentAdapter != null)
		{
			if (currentAdapter.isAdReady())
			{
				return true;
			}
		}
		
        if (offerwall == true)
        {
            //offerwall uses the first backfill source when it is ready
            if (backfill == null)
            {
                    return false;
            }
            if (backfill.size() > 0)
    		{
                MWAdNetAdapter adapter = backfill.get(0);
                if (adapter != null)
                {
                    if (adapter.isAdReady())
                    {
                        currentAdapter = adapter;
                        return true;
                    }
                }
            }
        }

		return false;
	}
	
	//display call made to adNetSource
	//the preDisplay call may return false, in which case nothing is displayed
	public boolean display ()
	{
		boolean adisplayed = false;
		lastSourceDisplayed = null;

		// For offerwall tiers this call may set currentAdapter from backfill, which is why it
		// comes before the null check below.
		if ((offerwall) && (isAdReadyToDisplay() == false))
		{
				return false;
		}

		if (currentAdapter != null)
		{
			// A false result from preDisplay leaves currentAdapter in place and counts nothing. On
			// success the adapter is cleared, the session count rises, the daily total is saved
			// when a cap exists, and the controller moves to the next interstitial slot.
			adisplayed = currentAdapter.preDisplay(this);
			if (adisplayed)
			{
				lastAdTime = SystemClock.uptimeMillis();
				lastSourceDisplayed = currentAdapter;
				
				if ((adisplayed == false) && (requestInProgress == true))
				{
					//do not make null, want to give a chance to load and display upon request complete
				}
				else
				{
					currentAdapter = null;
				}
				
				displays++;
				if (dailyCap > 0)
				{
					updateDailyDisplays();
				}
			
				controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
			}
		}

		// Offerwall displays log an impression event with the adapter that was shown.
		if ((adisplayed) && (offerwall))
		{
			controller.addSWImpressionEvent ("offerwall", lastSourceDisplayed);
		}
		
		return adisplayed;
	}
	
	//get the price for current active source
	protected double getActiveAdPrice ()
	{
		// Unlike getAdPrice, this reports a price only for a loaded ad and returns 0.0 otherwise.
		if (currentAdapter != null)
		{
			if (currentAdapter.isAdReady())
			{
				return currentAdapter.getAdPrice();
			}
		}
			
		return 0.0;		
	}
	
	/**
	 * Uses the current adapter's price even if its ad is not loaded yet, falling back to the tier
	 * threshold when that price is not positive. Example: an adapter price of 0.0 with threshold
	 * 1.5 gives 1.5.
	 */
	protected double getAdPrice ()
	{
		if (currentAdapter != null)
		{
			//adapter price
			double p = currentAdapter.getAdPrice();
			if (p > 0.0)
			{
				return p;
			}
		}
		
		//default to the tier price
		return thresholdPrice;

	}

	//availability status of a rewarded ad for this tier
	protected boolean isRewardedAdAvailable()
	{
		// Caps are checked before readiness. Example: sessionCap 3 with 3 displays, or dailyCap 5
		// with 2 displays now and 3 saved earlier, reports unavailable even when an ad is loaded.
		if ((sessionCap > 0) && (displays >= sessionCap))
		{
			return false;
		}
		
		if ((dailyCap > 0) && (displays + savedDailyDisplays >= dailyCap))
		{
			return false;
		}

		try
		{
			if (currentAdapter != null)
			{
				if (currentAdapter.isAdReady())
				{
					return true;
				}
			}
			
			// The rewarded bid source counts even when the tier has no other backfill.
			if (rvBidAdapter != null)
			{
				if (rvBidAdapter.isAdReady())
				{
					return true;
				}
			}

			// Any ready backfill adapter counts, not just the one at backfillPosition.
			if ((backfill == null) || (backfill.size() == 0))
			{
				return false;
			}
			
			if (backfill.size() != 0)
			{
				boolean adReady = false;
				for (int i = 0; i < backfill.size(); ++i)
				{
					if (backfill.get(i).isAdReady())
					{
						adReady = true;
						break;
					}
				}
				
				if (adReady)
				{
					return true;
				}
			}
		}
		catch(Throwable e) {}

		return false;
	}

	//display the ad but do not override normal current source
	private boolean displayRVBid ()
	{
		log ("RVBID displayRVBid");

		// Callers must check rvBidAdapter for null first. The bid is shown only if its price is
		// strictly above the ready current adapter's price, or above 0.0 when none is ready.
		// Example: a bid of 2.5 over a current 1.8 shows the bid; equal prices do not.
		// currentAdapter is left untouched, so its loaded ad remains for a later display.
		boolean adisplayed = false;

		if (rvBidAdapter.isAdReady())
		{
            double price = 0.0;

            //compare bidders price with the price of the current source
            if ((currentAdapter != null) && (currentAdapter.isAdReady()))
            {
                price = currentAdapter.getAdPrice();
            }

            //if bidders price is greater than the one to be shown then show bidder; if not then do not
			if (rvBidAdapter.getAdPrice() > price)
			{
				boolean ret = rvBidAdapter.preDisplay(this); //preDisplay may return false if session cap exceeded
				if (ret)
				{
					adisplayed = true;
					displays++;
					if (dailyCap > 0)
					{
						updateDailyDisplays();
					}
					
					lastSourceDisplayed = rvBidAdapter;		
					controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
					return adisplayed;
				}
			}
		}
				
		return false;
	}
	
	//see if ad can actually be displayed
	protected boolean displayRewardedAd()
	{
		// The order is caps, bid source, current adapter, then the first ready backfill entry in
		// list order.
		if ((sessionCap > 0) && (displays >= sessionCap))
		{
			return false;
		}
		
		if ((dailyCap > 0) && (displays + savedDailyDisplays >= dailyCap))
		{
			return false;
		}
		
		if (rvBidAdapter != null)
		{
			if (displayRVBid())
			{
				return true;
			}
		}
		
		if (currentAdapter != null)
		{
			if (currentAdapter.preDisplay(this)) //preDisplay may return false if session cap exceeded
			{
				displays++;
				if (dailyCap > 0)
				{
					updateDailyDisplays();
				}
			
				lastSourceDisplayed = currentAdapter;
				currentAdapter = null;
				controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
				return true;
			}
			else
			{
				// A current adapter that refuses display is dropped before the backfill scan below
				// is tried.
				currentAdapter = null;
			}
		}
		
		if ((backfill == null) || (backfill.size() == 0))
		{
			return false;
		}
		
		MWAdNetAdapter adapter;
		
		if (backfill.size() != 0)
		{
			// Backfill entries shown here are not stored as currentAdapter, so each call scans the
			// list again from the start.
			for (int i = 0; i < backfill.size(); ++i)
			{
				adapter = backfill.get(i);
				if (adapter.isAdReady())
				{
					boolean ret = adapter.preDisplay(this); //preDisplay may return false if session cap exceeded
					if (ret)
					{
						displays++;
						if (dailyCap > 0)
						{
							updateDailyDisplays();
						}
						
						lastSourceDisplayed = adapter;
						controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
						return true;
					}
				}
			}
		}
		
		return false;
	}

	//find a source based on weight
	private MWAdNetAdapter findSourceByWeight()
	{
		select = "U";
		
		// A null list, no entries or a zero total return null so callers fall through to backfill;
		// the total check also keeps nextInt from receiving a non-positive bound.
		if ((sources == null) || (sources.size() == 0))
		{
			return null;
		}

		if (totalWeight <= 0)
		{
			return null;
		}

		// nextInt returns 0..totalWeight-1; each source claims the span from weightLimit-weight
		// up to, not including, weightLimit, so each value belongs to exactly one source. Example:
		// weights 30 and 70 give limits 30 and 100; rnd 29 picks the first source, rnd 30 the second.
		int rnd = rand.nextInt(totalWeight);
		for (MWTierSource source: sources)
		{
			if ((rnd < source.weightLimit) && (rnd >= source.weightLimit - source.weight))
			{
				log ("findSourceByWeight rnd=" + rnd + " tw=" + totalWeight + " a.w=" + 
						source.weight + " a.wl=" + source.weightLimit + " name=" + source.adapter.sourceName);
				select = "W";
				return source.adapter;
			}
		}
				
		log ("no weighted source found");
		return null; //failed use backfill
	}
	
	//The returned adapter must have had preRequest called on it.
	//return the next backfill adapter or null, searching after the current backfill position
	private MWAdNetAdapter requestNextBackfill()
	{
		// Native and banner tiers use their own backfill loops; reaching this method from them is
		// logged as a critical error.
		if (nativeAds)
		{
			controller.logCriticalError("requestNextBackfill called for native Tier", null);
			return null;
		}

		if (banners)
		{
			controller.logCriticalError("requestNextBackfill called for banner Tier", null);
			return null;			
		}

		select = "U";
		MWAdNetAdapter adp;
		if ((backfill == null) || (backfill.size() == 0))
		{
			return null;
		}
		
		iteratingBackfill = true;
		
		// Resumes after backfillPosition, so each error moves one step down the list. Example:
		// after index 1 fails, the next call starts at 2; an entry whose preRequest fails or whose
		// adapter turns out disabled is passed over within the same loop.
		for (int i = backfillPosition + 1; i < backfill.size(); ++i)
		{
			adp = backfill.get(i);				
			if ((adp == weightAdapter) && (backfill.size() > 1)) //skip the weighted source unless it is the only backfill
			{
				weightAdapter = null;
				continue;
			}

			// Raised before preRequest and lowered again only when the adapter turns out to be
			// disabled.
			requestInProgress = true;
			
			if (adp.preRequest(this))
			{
				if (adp.enabled)
				{
					backfillPosition = i;
					selectedByBackfill = true;
					log ("backfill selected: " + adp.sourceName);
					iteratingBackfill = false;
					select = "B";
					return adp;
				}
				else
				{
					log ("adapter disabled after good preRequest");
					requestInProgress = false;
				}
			}
		}

		iteratingBackfill = false;
		return null;
	}
	
	//get next ad
	public boolean startRequests ()
	{
		log("startRequests");
		
		// Spacing applies only to non-rewarded tiers that have already shown an ad, with 2000 ms
		// of slack. Example: minadtime 30 allows a new request once 28000 ms of uptime have passed
		// since the last display.
		if ((rewarded == false) && (minAdTime > 0) && (lastAdTime > 0))
		{
		    if (SystemClock.uptimeMillis() - lastAdTime < (minAdTime - 2000))
		    {
		        log ("Too soon to do request");
		        return false; //this tier not available
		    }
		}
		
		if ((sessionCap > 0) && (displays >= sessionCap))
		{
			return false;
		}
		
		if ((dailyCap > 0) && (displays + savedDailyDisplays >= dailyCap))
		{
			return false;
		}
		
		// The fields below are reset so that this attempt's backfill walk starts at the first
		// entry.
		requestStartTime = System.currentTimeMillis();

        //if a new attempt to get an ad set all this up
		selectedByBackfill = false;
		backfillPosition = -1;
		noBackfillOnError = true; //true suppresses backfill on error while the requests are being started, cleared at end
		
		try
		{
			// For rewarded tiers the bid source is asked to load whenever it has no ad, and a
			// ready normal source ends the call early; the finally block still lowers
			// noBackfillOnError in that case.
			if ((rewarded == true) && (rvBidAdapter != null))
			{
				if (rvBidAdapter.isAdReady() == false)
				{
					rvBidAdapter.preRequest(this);
				}
				
				//if a normal source already has a rewarded ad ready, return true for available
				if ((currentAdapter != null) && (currentAdapter.isAdReady() == true))
				{
					return true;
				}
			}

			currentAdapter = findSourceByWeight();
			weightAdapter = currentAdapter; //keep track on last source from weight (do not want the same source twice if fails)
			if (currentAdapter != null)
			{
				requestInProgress = true;
				// When the weighted adapter accepts and is enabled the attempt succeeds; otherwise
				// requestInProgress is lowered and the backfill takes over.
				if (currentAdapter.preRequest(this))
				{
					if ((currentAdapter != null) && (currentAdapter.enabled))
					{
						return true;
					}
					else
					{
						log ("adapter disabled after good preRequest");
						requestInProgress = false;						
					}
				}
				
				requestInProgress = false;
			}
			
			// backfillPosition was reset to -1 above, so any other value means a backfill request
			// already started during the weighted preRequest, and walking again here would start a
			// second one.
			if (backfillPosition != -1)
			{
				log ("backfill processing already started");
				return true;
			}
			
			currentAdapter = requestNextBackfill();
			if (currentAdapter != null)
			{
				return true;
			}
		}
		finally
		{
			noBackfillOnError = false;
		}
		
		return false;
	}

	//error is returned for the passed adapter, try others
	//called back by source upon failure
	protected void requestError(MWAdNetAdapter adapter)
	{
		// Errors from rvBidAdapter are ignored because its request runs beside the normal chain.
		log ("requestError source=" + adapter.sourceName);

		if (adapter == rvBidAdapter)
		{
			return;
		}
		
		requestInProgress = false;
		if (currentAdapter == adapter)
		{
			currentAdapter = null;
		}
		
		//with an ISM restart the backfill from the beginning
		if (controller.haveISM)
		{
			currentAdapter = null;
			backfillPosition = -1;
		}

		// The next backfill entry is started only when no walk is running and startRequests is not
		// in progress. When nothing is left, non-rewarded, non-native tiers report finished;
		// rewarded and native tiers do not report here.
		if ((iteratingBackfill == false) && (noBackfillOnError == false))
		{
			currentAdapter = requestNextBackfill();
			if ((currentAdapter == null) && (rewarded == false) && (nativeAds == false))
			{
				controller.tierFinished(this);
			}
		}
	}
	
	//called by source on callback of a successful request
	void requestSuccess(MWAdNetAdapter adapter)
	{
		log ("requestSuccess source=" + adapter.sourceName);
		
		if (adapter == rvBidAdapter)
		{
			return;
		}

		// The timer is zeroed after the first success, so later successes in the same attempt log
		// nothing.
		if (requestStartTime > 0)
		{
			log ("Time to get ad " + (System.currentTimeMillis() - requestStartTime) + " milliseconds");
			requestStartTime = 0;
		}

		requestInProgress = false;
	}
	
	void startRewardTierRequest()
	{
		activated = startRequests();
		return;
	}
	
	/**
	 * Defers startRewardTierRequest by 100 ms on the controller handler; repeated calls within
	 * that window end in one request, because the task removes its other queued copies.
	 */
	void startRewardTierRequestDelay()
	{
		controller.handler.postDelayed(StartRewardedTierTask, 100);
	}
	
	/**
	 * Runs controller.deadmanTime after a banner request starts, unless a load or failure callback
	 * cancelled it first. The pending source gets TIMEOUT as its result, a request event is
	 * recorded, the adapter is disabled and the next backfill source is tried.
	 */
	private Runnable BannerTimeoutTask = new Runnable() 
	{
		public void run() 
		{
			try
			{
				log ("Banner timeout");
				clearBannerTimeout();
				if (nextBannerSource != null)
				{
					nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;
					nextBannerSource.requestMsg = "TIMEOUT";

					controller.addSWRequestEvent(true, "banner", nextBannerSource);
					nextBannerSource.disableAdapter();
					nextBannerSource = null;
					requestBannerFromBackfill(); //try again with backfill
				}
			} 
			catch (Throwable t) 
			{

			}
		}
	};
	
	/**
	 * Walks backfill round-robin from bannerBackfillIdx, making at most backfill.size() tries, and
	 * starts the first source that is within its slot range and caps. Returns true when a request
	 * started and its timeout was armed.
	 */
	private boolean requestBannerFromBackfill()
	{
		if (stopped)
		{
			log ("requestBannerFromBackfill stopped");
			return false;
		}

		select = "B";
		
		try
		{
			if ((backfill == null) || (backfill.size() == 0))
			{
				nextBannerSource = null;
				return false;
			}
			
			//go through backfill sources in order starting where the previous banner source backfill ended
			//to provide quick cycling through all backfill sources
			for (int i = 0; i < backfill.size(); ++i)
			{
				if (bannerBackfillIdx >= backfill.size())
				{
					bannerBackfillIdx = 0;
				}
				
				nextBannerSource = backfill.get (bannerBackfillIdx);
				++bannerBackfillIdx;
				if ((nextBannerSource == null) || (nextBannerSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER))) 
				{
					nextBannerSource = null;
					continue;
				}
				
				if ((nextBannerSource.sessionCap > 0) && (nextBannerSource.displays >= nextBannerSource.sessionCap))
				{
					nextBannerSource = null;
					continue;
				}

				if ((nextBannerSource.dailyCap > 0) && (nextBannerSource.displays + nextBannerSource.savedDailyDisplays >= nextBannerSource.dailyCap))
				{
					nextBannerSource = null;
					continue;
				}
				
				// A cached bid from the precache source replaces the backfill candidate when the
				// refresh time is nearly used up or the bid beats the candidate's priceFloor.
				// Example: with refresh 30000 ms, 29500 ms since the request began passes the
				// 29000 ms mark; otherwise a bid of 0.8 over a floor of 0.5 also wins. The cursor
				// steps back so the displaced candidate comes next if the bid fails.
				if (bannerBidAdapter != null) //if have a bannerbid precache source 
				{
					double price = bannerBidAdapter.getPrecachePrice(); 
					if (price > 0.0) //if have a stored bid
					{
						if ((System.currentTimeMillis() - bannerRequestStartTime >= controller.bannerRefreshTime - 1000))
						{
							log ("bannerbidsource inserted into backfill timesup");
							--bannerBackfillIdx; //back up to catch bid source again upon error
							nextBannerSource = bannerBidAdapter;
						}
						else if (price > nextBannerSource.priceFloor)
						{
							log ("bannerbidsource inserted into backfill price=" + price);
							--bannerBackfillIdx; //back up to catch bid source again upon error
							nextBannerSource = bannerBidAdapter;
						}
					}
				}
				
				nextBannerSource.activeTier = this;

				waitingForBannerRequest = true;
				nextBannerSource.requestStartTime = System.currentTimeMillis(); //start response timer
				// A source whose getBanner returns false is passed over, and the loop moves to the
				// next index.
				if (nextBannerSource.getBanner(bannerActivity))
				{
					setBannerTimeout();
					return true;
				}		
			}

			nextBannerSource = null;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Starts a fresh banner cycle with the weighted source, falling back to backfill when no
	 * source is picked or the pick is out of slot range, over a cap, or refuses getBanner.
	 */
	private boolean requestNewBanner()
	{
		if (stopped)
		{
			log ("requestNewBanner stopped");
			return false;
		}
		
		// A pending request already exists, so it is reported as started rather than issuing a
		// second one.
		if (nextBannerSource != null)
		{
			log ("nextBannerSource is not null"); //should never be the case
			return true;
		}

		try
		{
			// With no network, a retry is posted in 15000 ms and true is returned, so getBanner
			// still treats banners as active.
			if (controller.isNetAvail() == false)
			{
				log ("net not avail, banner request delayed");
				controller.getHandler().postDelayed(BannerRefreshTask, 15000);
				return true;
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		try
		{
			// Both values drive the backfill bid-source timing and the next refresh delay computed
			// in bannerLoaded.
			bannerRequestStartTime = System.currentTimeMillis(); //used to determine when to switch to backfill
			bannerRequests = 0;
			nextBannerSource = findSourceByWeight();
			
			if ((nextBannerSource == null) || (nextBannerSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER))) 
			{
				return requestBannerFromBackfill();
			}
						
			if ((nextBannerSource.sessionCap > 0) && (nextBannerSource.displays >= nextBannerSource.sessionCap))
			{
				return requestBannerFromBackfill();
			}

			if ((nextBannerSource.dailyCap > 0) && (nextBannerSource.displays + nextBannerSource.savedDailyDisplays >= nextBannerSource.dailyCap))
			{
				return requestBannerFromBackfill();
			}
			
			nextBannerSource.activeTier = this;
			waitingForBannerRequest = true;
			nextBannerSource.requestStartTime = System.currentTimeMillis(); //start response timer
			if (nextBannerSource.getBanner(bannerActivity) == false)
			{
				return requestBannerFromBackfill();					
			}
			
			setBannerTimeout();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Scheduled refresh; it drops other queued copies of itself before starting a new cycle, so
	 * only one refresh runs at a time.
	 */
	private Runnable BannerRefreshTask = new Runnable() 
	{
		public void run() 
		{
			try
			{
				controller.handler.removeCallbacks(BannerRefreshTask);
			} 
			catch (Throwable t) {}
			
			try
			{
				requestNewBanner();
			} 
			catch (Throwable t) {}
		}
	};
	
	/**
	 * Posted 50 ms after a load failure, so the next backfill try runs on a later handler pass
	 * rather than inside bannerLoadFailed.
	 */
	private Runnable BannerRefreshBackfillTask = new Runnable() 
	{
		public void run() 
		{
			try
			{
				controller.handler.removeCallbacks(BannerRefreshBackfillTask);
			} 
			catch (Throwable t) {}

			try
			{
				requestBannerFromBackfill();
			} 
			catch (Throwable t) {}
		}
	};
	
	/**
	 * Arms BannerTimeoutTask only while waitingForBannerRequest is set; the request paths set that
	 * flag before getBanner, and the load and failure callbacks clear it.
	 */
	private void setBannerTimeout()
	{
		if (waitingForBannerRequest == false)
		{
			log ("cannot set banner timeout no request in progress");
			return;
		}
		
		controller.getHandler().postDelayed(BannerTimeoutTask, controller.deadmanTime);
	}

	private void clearBannerTimeout()
	{
		try
		{
			controller.getHandler().removeCallbacks(BannerTimeoutTask);
		} 
		catch (Throwable t) {}
	}
	
	//returned view must be added to the desired view after this call
	protected View getBanner (Activity a)
	{	
		log ("getBanner");
		
		// The container FrameLayout is created once and reused, with source views swapped inside
		// it; null is returned when no request could be started.
		bannerActivity = a;
		if (appBannerView == null)
		{
			appBannerView = new FrameLayout (controller.getActivity(), null);
			appBannerView.setHorizontalScrollBarEnabled(false);
			appBannerView.setVerticalScrollBarEnabled(false);
		}
		
		if (requestNewBanner())
		{			
			bannersActive = true;
			if (bannerBidAdapter != null)
			{
				bannerBidAdapter.startBannerPrecache(); //will start precache feeds for this adapter
			}

			return appBannerView;
		}

		return null;
	}

	/**
	 * Cancels both refresh tasks, detaches the container from its parent and releases the shown
	 * and pending sources. Clearing nextBannerSource means a late load or failure callback for
	 * that source no longer matches and is ignored.
	 */
	protected void clearBanner ()
	{
		try
		{
			log("clearBanner");
			try
			{
				controller.handler.removeCallbacks(BannerRefreshTask);
			} 
			catch (Throwable t) {}

			try
			{
				controller.handler.removeCallbacks(BannerRefreshBackfillTask);
			} 
			catch (Throwable t) {}

			bannersActive = false;

			if (appBannerView != null)
			{
				appBannerView.removeAllViews();
				
				ViewGroup parent = (ViewGroup)appBannerView.getParent();
				if (parent != null)
				{
					parent.removeView(appBannerView);
				}
			}
			
			if (currentBannerSource != null)
			{
				currentBannerSource.clearBanner();
				currentBannerSource.clicked = false;
				currentBannerSource.activeTier = null;
				currentBannerSource = null;
			}

			if (nextBannerSource != null)
			{
				nextBannerSource.clearBanner();
				nextBannerSource.activeTier = null;
				nextBannerSource = null;
			}

			if (bannerBidAdapter != null)
			{
				bannerBidAdapter.stopBannerPrecache();
			}
		} 
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
		
	/**
	 * Adapter callbacks may arrive on any thread; this method re-posts itself to the UI thread and
	 * does the work there. Only a failure from the pending source counts; others, such as one that
	 * already timed out, are dropped.
	 */
	protected void bannerLoadFailed (final MWAdNetAdapter adp)
	{
		log ("bannerLoadFailed:" + adp.sourceName);

		adp.requestMsg = "NO_FILL";
		waitingForBannerRequest = false;
		
		try
		{
			if (Looper.getMainLooper().getThread() != Thread.currentThread())
			{
				log ("bannerLoadFailed is not on main thread");
			
				bannerActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						bannerLoadFailed(adp);
					}
				});

				return;
			}

			if (adp != nextBannerSource)
			{
				return;
			}
			
			// Each failure adds to bannerRequests, which shortens the next refresh delay set in
			// bannerLoaded.
			++bannerRequests;
			nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;
			controller.addSWRequestEvent(true, "banner", adp);
			
			clearBannerTimeout();
			nextBannerSource = null;
			controller.handler.postDelayed(BannerRefreshBackfillTask, 50);
			// When controller.unity is set, the UnityAdControl instance, if present, is told about
			// the failure.
			if (controller.unity)
			{
				if (UnityAdControl.instance != null)
				{
					UnityAdControl.instance.onBannerFailed();
				}
			}
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * Uses the same thread hop and pending-source check as bannerLoadFailed. On a match it records
	 * timings and events, swaps the pending source into the shown slot, counts a display and
	 * schedules the next refresh.
	 */
	protected void bannerLoaded (final MWAdNetAdapter adp)
	{
		log ("bannerLoaded " + adp.sourceName);

		adp.requestMsg = "SUCCESS";

		try
		{
			waitingForBannerRequest = false;
			// Reset before the thread check, so the next backfill walk starts from the first
			// entry.
			bannerBackfillIdx = 0;
			long duration;
			if (Looper.getMainLooper().getThread() != Thread.currentThread())
			{
				log ("bannerLoaded is not on main thread");
				bannerActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						bannerLoaded(adp);
					}
				});

				return;
			}

			if (adp != nextBannerSource)
			{
				return;
			}

			++bannerRequests;
			duration = System.currentTimeMillis() - bannerRequestStartTime;
			log ("*banner obtained in " + duration + " millis and " + bannerRequests + " requests");
			// The gap since the previous load is the real refresh interval. If it is below the
			// configured refresh and under 10000 ms, bannerLowestRefresh rises to 10000 so later
			// delays cannot fall below it.
			if (bannerRefreshStartTime > 0)
			{	
				duration = System.currentTimeMillis() - bannerRefreshStartTime;
				bannerActualRefresh = duration;
				if ((bannerActualRefresh < controller.bannerRefreshTime) && (bannerActualRefresh < 10000))
				{
					bannerLowestRefresh = 10000;
				}
				log ("*banner actual refresh time " + duration + " millis");
			}

			nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;

			//do not repeat the request event if calculated by ISM
			if (controller.haveISM == false)
			{
				controller.addSWRequestEvent(false, "banner", adp);
			}
			
			clearBannerTimeout();
			controller.storeLastBannerAdNet(adp.netName);		

			// The click state of the outgoing banner is reported before its view is cleared.
			if (currentBannerSource != null)
			{
				if (currentBannerSource.clicked)
				{
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 1);
				}
				else
				{
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);					
				}
				
				currentBannerSource.clearBanner();
				currentBannerSource.clicked = false;
			}
			
			currentBannerSource = nextBannerSource;
			nextBannerSource = null;
			controller.handleRevenueTracking(MWAdNetController.AdTypes.BANNER, currentBannerSource.getBannerPrice());

			if (controller.unity)
			{
				if (UnityAdControl.instance != null)
				{
					UnityAdControl.instance.onBannerLoaded();
				}
			}

			adp.displays++; //have no system to control banner impressions, assume always displayed
			if (adp.dailyCap > 0)
			{
				adp.updateDailyDisplays();
			}
			
			appBannerView.removeAllViews();
			View v = adp.getBannerView();
			if (v != null)
			{
				// A view that is still attached elsewhere is not added, but the slot still
				// advances.
				if (v.getParent() == null)
				{
					appBannerView.addView(v);
				}

				//update controller so next slot will be changed if slot
				controller.incNextSlot(MWAdNetController.AdTypes.BANNER);

				if (controller.haveISM == false) //no duplicates
				{
					if (adp.netName.equalsIgnoreCase("AdMob")) //AdMob banner impressions are not recorded here
					{
						;
					}
					else
					{
						controller.addSWImpressionEvent("banner", adp);
					}
				}
			}
			else
			{
				log ("view is null cannot add to banner");
				adp.disableAdapter();
			}

			long nextRefresh;
			// The delay is the refresh time minus an allowance that grows with the attempts this
			// cycle needed. Example: refresh 30000 ms with 3 attempts gives 1000 + 1000 = 2000; 12
			// attempts give 6000 + 2000 = 8000. The allowance is cut so at least 5000 ms of the
			// refresh time remain: with refresh 8000 and allowance 4000 it becomes 3000.
			if (bannerRequests > 0)
			{
				nextRefresh = ((bannerRequests / 2) * 1000);
				
				if (bannerRequests > 10)
				{
					nextRefresh += 2000;
				}
				else
				{
					nextRefresh += 1000;
				}
				
				if ((controller.bannerRefreshTime - nextRefresh) < 5000)
				{
					nextRefresh = controller.bannerRefreshTime - 5000;
				}
			}
			else
			{
				if (controller.bannerRefreshTime <= 15000)
				{
					nextRefresh = 1000;
				}
				else
				{
					nextRefresh = 2000;
				}
			}

			//if the banner took longer than the refresh time, reduce refresh time a bit
			if ((duration > 0) && (duration - controller.bannerRefreshTime > 2000))
			{
				// duration is the measured refresh gap when one exists, otherwise this cycle's
				// load time. Example: refresh 30000 with duration 33000 differ by 3000, which is
				// over 2000, so the allowance grows by 1000.
				nextRefresh += 1000;
			}
			
			// Example continued: refresh 30000 minus an allowance of 2000 gives 28000, above the
			// 5000 floor; a result of 4000 would be raised to bannerLowestRefresh.
			nextRefresh = controller.bannerRefreshTime - nextRefresh;
			if (nextRefresh < bannerLowestRefresh)
			{
				nextRefresh = bannerLowestRefresh;
			}

			log ("*banner refresh set to " + nextRefresh);
			bannerRefreshStartTime = System.currentTimeMillis(); //use later for real refresh timing
			
			// No refresh is posted when bannerRefreshTime equals this exact value.
			if (controller.bannerRefreshTime != 99999 * 1000)
			{
				controller.handler.postDelayed(BannerRefreshTask, nextRefresh);
			}
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
	
	//Returning true indicates that a native ad request was initiated, false means the ad response was immediate (no source configured,
	//no slot, etc)
	//Upon an asynchronous response error or success the request methods will return the appropriate information.
	public boolean getNative (Activity a, ACNativeAdRequest o)
	{
		// Tries the weighted source, then each backfill entry in order, handing the request to the
		// first enabled source within its native slot range. The result is whatever that source's
		// getNative returns, or false when no source qualifies or an exception occurs.
		try
		{
			log ("getNative");
			nativeBackfillIndex = -1;
			currentNativeSource = findSourceByWeight();
			if ((currentNativeSource != null) && (currentNativeSource.enabled) && (currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE) == false))
			{
				o.activity = a;
				currentNativeSource.activeTier = this;
				return currentNativeSource.getNative(o);			
			}

			if ((backfill == null) || (backfill.size() == 0)) //to be used for native
			{
				return false;
			}

			select = "B";
			
			for (int i = 0; i < backfill.size(); ++i)
			{
				nativeBackfillIndex = i; //keep the index so a later attempt does not start from the beginning
				currentNativeSource = backfill.get(i);
				if ((currentNativeSource != null) && (currentNativeSource.enabled) && (currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE) == false))
				{
					o.activity = a;
					currentNativeSource.activeTier = this;
					return currentNativeSource.getNative(o);
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return false;
	}
	

	
	//a native error occurred
	protected void nativeFail (ACNativeAdRequest o)
	{
		// Steps forward from the entry after nativeBackfillIndex, skipping the source that just
		// failed and any disabled or out-of-range one, until a source accepts the request.
		// Example: a weighted source fails with index -1, so the search starts at 0. If none
		// accepts, the request is marked as an error and notified.
		try
		{
			log ("nativeFail");
			if ((currentNativeSource == null) || (backfill == null) || (backfill.size() == 0))
			{
				o.error = true;
				o.nativeAdError();
				return;
			}

			o.nativeAdMWX2 = null; //release any stored native ad
			++nativeBackfillIndex;
			if (nativeBackfillIndex < backfill.size())
			{
				for (int i = nativeBackfillIndex; i < backfill.size(); ++i)
				{
					//if previous failed then do not try a second time
					if (currentNativeSource == backfill.get(i))
					{
						continue;
					}
					
					nativeBackfillIndex = i;
					currentNativeSource = backfill.get(nativeBackfillIndex);
					if ((currentNativeSource != null) && (currentNativeSource.enabled) && (currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE) == false))
					{
						currentNativeSource.activeTier = this;
						if (currentNativeSource.getNative(o))
						{
							return;
						}
					}
				}
			}

			o.error = true;
			o.nativeAdError();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * stopped is set for every tier type, but only banner tiers cancel their refresh tasks.
	 */
	protected void onStop()
	{
		stopped = true;
		
		if (banners == false)
		{
			return;
		}
		
		log ("onStop");
		try
		{
			controller.handler.removeCallbacks(BannerRefreshBackfillTask);
		} 
		catch (Throwable t) {}
		
		try
		{
			controller.handler.removeCallbacks(BannerRefreshTask);
		} 
		catch (Throwable t) {}
	}
	
	/**
	 * Resumes banner refresh only if banners were active before. Example: refresh 30000 gives a
	 * 28000 ms delay, and refresh 10000 gives 9000.
	 */
	protected void onStart() 
	{
		stopped = false;

		if ((banners == false) || (bannersActive == false))
		{
			return;
		}

		log ("onStart");

		try
		{
			int delay;
			if (controller.bannerRefreshTime <= 15000)
			{
				delay = controller.bannerRefreshTime - 1000;
			}
			else
			{
				delay = controller.bannerRefreshTime - 2000;
			}
			
			if (controller.bannerRefreshTime != 99999 * 1000)
			{
				controller.handler.postDelayed(BannerRefreshTask, delay);
			}
		} 
		catch (Throwable t)
		{
		}
	}

	/**
	 * Nothing is paused here; banner work is stopped only by onStop.
	 */
	protected void	onPause()
	{
	}

	/**
	 * Clears stopped without rescheduling any refresh; onStart does that for banners.
	 */
	protected void onResume()
	{
		stopped = false;
	}
	
	/**
	 * Each entry holds country and value strings; the last entry whose country matches the ad
	 * country, ignoring case, sets thresholdPrice. A missing key logs one message, and a value
	 * that is not a number is logged with the text read. A null country code matches nothing.
	 */
	private void setThresholdPriceByCountry(JSONArray thresholdArr) {
		String countryCode = controller.getAdParams().getCountry();
		String valStr = "";
		for (int i = 0; i < thresholdArr.length(); i++) {
			try {
				JSONObject thresholdObj = thresholdArr.getJSONObject(i);
				String country = thresholdObj.getString("country");
				valStr = thresholdObj.getString("value");
				double val = Double.parseDouble(valStr);
				if (country.equalsIgnoreCase(countryCode)) {
					thresholdPrice = val;
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				controller.logConfigError("country and value can not be empty.");
			}
			catch (RuntimeException e) {
				String err = "The value (" + valStr + ") of thresholdprices of tier (" + name + ") is not a correct format";
				controller.logConfigError(err);
			}
		}	
	}

	
}
