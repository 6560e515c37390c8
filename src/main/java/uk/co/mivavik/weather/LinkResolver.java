/*
 * Builds request URLs for a forecast web service by joining a fixed host, a path per service and a
 * query string of KEY=value pairs. initLinkResolver runs from the constructor and reads each
 * per-device value once into fields: language, default time zone, the user's unit preferences, a
 * screen-size value and an optional free-version suffix. Every getter after that only concatenates
 * those fields, so a changed preference shows up only after initLinkResolver is called again.
 * getURL4Pagekey maps a page key and a list of station ids to one of the service getters. Values
 * are appended as given, without any encoding.
 */
package uk.co.mivavik.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.TimeZone;

public class LinkResolver {

	// Constants
	// Identifier
	private final String TAG						= "LinkResolver";
	
	/**
	 * Has no trailing slash, and every path constant below starts with "/", so the two join
	 * directly.
	 */
	final static String BASE_URL 		= "http://mobile.forecast-host.example";
	final static String TWELVE_HOURS_URL 		= "/bin/citytag";
	final static String TWELVE_DAYS_URL 		= "/bin/cityforecast";
	final static String SEARCH_URL 		= "/bin/findlocation";
	final static String MAPS_URL 		= "/bin/karten";
	final static String CURRENT_URL 	= "/bin/citycurrent";
	final static String INIT_URL 		= "/bin/init";
	final static String RADAR_URL 		= "/bin/radar";
	
	/**
	 * Each identifier already ends in "=", so its value is appended straight after it with no
	 * separator.
	 */
	final static String QUERY_START = "?";
	final static String AMPERSAND = "&";
	final static String TZ_IDENTIFIER = "TZ=";
	final static String SI_IDENTIFIER = "SI=";
	final static String TI_IDENTIFIER = "TI=";
	final static String WI_IDENTIFIER = "WI=";
	final static String HTML_IDENTIFIER = "HTML=";
	final static String APP_IDENTIFIER = "APP=";
	final static String PAGEKEY_IDENTIFIER = "PAGEKEY=";
	final static String LANG_IDENTIFIER = "LANG=";
	final static String SCREEN_IDENTIFIER = "SCREEN=";
	final static String LOC_IDENTIFIER = "LOC=";
	final static String FREE_IDENTIFIER = "FREE=";
	final static String SEARCH_IDENTIFIER = "SEARCH=";
	final static String LONGITUDE_IDENTIFIER = "LON=";
	final static String LATITUDE_IDENTIFIER = "LAT=";
	
	final static String WMO_IDENTIFIER = "WMO=";
	
	// Data types
	private String timeZone					= "";			// Time Zone ID
	/**
	 * Sent as the APP= value in every URL built here.
	 */
	private String APP_ID			= "WEATHER"; 
	private String locale						= "";			// Language code of the device locale
	private String tempUnit					= "";			// Users choice for temperature unit
	private String distUnit					= "";			// Users choice for distance/precipitation unit
	private String windUnit					= "";			// Users choice for wind unit
	private String freeAppSuffix				= "";
	/**
	 * Used both as the pixel threshold in the screen test and as the value sent in SCREEN=;
	 * SCREEN_LORES is only ever sent.
	 */
	private Integer SCREEN_HIRES					= 1024;			// Screen size threshold for the high resolution
	private Integer SCREEN_LORES					= 480;			// Low resolution value
	private String screenResSuffix				= "";
    
	
	public LinkResolver(Context context){
		// Set initial link resolver data
		initLinkResolver(context);
	}	

	public void initLinkResolver(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference gives "", which still emits its key with no value, for example
        // "TI=&".
        tempUnit = preferences.getString("temperatureUnit", "");
        distUnit = preferences.getString("distanceUnit", "");
        windUnit = preferences.getString("windUnit", "");
		
		// Only the language part of the locale is kept, such as "en", with no country.
		locale = context.getResources().getConfiguration().locale.getLanguage();
		timeZone = TimeZone.getDefault().getID();
		
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // && binds tighter than ||, so the low value is chosen when both sides are under 1024 or
        // when the density is above DENSITY_HIGH at any size. A 1080x1920 xxhdpi phone gives "480"
        // through density; a 1280x800 mdpi tablet gives "1024".
        if (display.getWidth() < SCREEN_HIRES && display.getHeight() < SCREEN_HIRES || metrics.densityDpi > DisplayMetrics.DENSITY_HIGH) {
        	screenResSuffix = SCREEN_LORES.toString();
        }
        else {
        	screenResSuffix =  SCREEN_HIRES.toString();
        }
        
        if (MainActivity.LOGGING)
        	Log.d(TAG, "ScreenWidth: " + screenResSuffix);
        
        // The suffix carries its own leading ampersand because it is always appended last; when
        // empty, URLs end at their last parameter.
        if (MainActivity.FREE_VERSION)
        	freeAppSuffix = AMPERSAND + FREE_IDENTIFIER + "1";
	}

	/**
	 * Several page keys share one service URL, and any key not listed returns null. A null pagekey
	 * throws NullPointerException at the first equals call.
	 */
	public String getURL4Pagekey(String pagekey, ArrayList<String> WMO) {
		
		if (pagekey.equals("4day") || pagekey.equals("8day") || pagekey.equals("12day")) {
			return getTwelveDaysURL(buildWMOString(WMO));
		}
		else if (pagekey.equals("12hours")) {
			return getTwelveHoursURL(buildWMOString(WMO));
		}
		else if (pagekey.equals("current")) {
			return getCurrentURL(buildWMOString(WMO));
		}
		else if (pagekey.equals("map") || pagekey.equals("vn") || pagekey.equals("d")
				 || pagekey.equals("vtn") || pagekey.equals("vtx") || pagekey.equals("over")) {
			return getMapsURL(buildWMOString(WMO));
		}
		else if (pagekey.equals("radar") || pagekey.equals("radarland") || pagekey.equals("radarregion")) {
			return getRadarURL(buildWMOString(WMO));
		}
		
		return null;
	}
	
	/**
	 * Joins the ids with "-", so ["10384","10400"] becomes "10384-10400". A single-element list is
	 * returned as is. An empty list skips the loop and gives "".
	 */
	private String buildWMOString(ArrayList<String> WMO) {
		String WMOString = "";
		
		if (WMO.size() != 1) {
			for (int i = 0; i < WMO.size(); i++) {
				WMOString += WMO.get(i); 
				if (WMO.size() - 1 > i) {
					WMOString += "-";
				}
			}
		}
		else {
			WMOString = WMO.get(0);
		}
		
		return WMOString;
	}

	/**
	 * Inserts "/" itself, so service should not start with one.
	 */
	public String getBaseURL(String service) {
		return BASE_URL + "/" + service;
	}

	/**
	 * PAGEKEY is fixed to "4day" whatever page key led here, and LOC is sent empty.
	 */
	public String getTwelveDaysURL(String wmo) {
		return BASE_URL + TWELVE_DAYS_URL + QUERY_START + HTML_IDENTIFIER + "0" + AMPERSAND + APP_IDENTIFIER + APP_ID + AMPERSAND + LANG_IDENTIFIER + locale + AMPERSAND + 
				SI_IDENTIFIER + distUnit + AMPERSAND + TI_IDENTIFIER + tempUnit + AMPERSAND + WI_IDENTIFIER + windUnit + AMPERSAND + TZ_IDENTIFIER + timeZone + AMPERSAND + WMO_IDENTIFIER + wmo + AMPERSAND +
				LOC_IDENTIFIER + "" + AMPERSAND + SCREEN_IDENTIFIER + screenResSuffix + AMPERSAND + PAGEKEY_IDENTIFIER + "4day" + freeAppSuffix;
	}

	public String getTwelveHoursURL(String wmo) {
		return BASE_URL + TWELVE_HOURS_URL + QUERY_START + HTML_IDENTIFIER + "0" + AMPERSAND + APP_IDENTIFIER + APP_ID + AMPERSAND + LANG_IDENTIFIER + locale + AMPERSAND + 
				SI_IDENTIFIER + distUnit + AMPERSAND + TI_IDENTIFIER + tempUnit + AMPERSAND + WI_IDENTIFIER + windUnit + AMPERSAND + TZ_IDENTIFIER + timeZone + AMPERSAND + WMO_IDENTIFIER + wmo + AMPERSAND +
				LOC_IDENTIFIER + "" + AMPERSAND + SCREEN_IDENTIFIER + screenResSuffix + AMPERSAND + PAGEKEY_IDENTIFIER + "12hours" + freeAppSuffix;
	}

	public String getCurrentURL(String wmo) {
		return BASE_URL + CURRENT_URL + QUERY_START + HTML_IDENTIFIER + "0" + AMPERSAND + APP_IDENTIFIER + APP_ID + AMPERSAND + LANG_IDENTIFIER + locale + AMPERSAND + 
				SI_IDENTIFIER + distUnit + AMPERSAND + TI_IDENTIFIER + tempUnit + AMPERSAND + WI_IDENTIFIER + windUnit + AMPERSAND + TZ_IDENTIFIER + timeZone + AMPERSAND + WMO_IDENTIFIER + wmo + AMPERSAND +
				LOC_IDENTIFIER + "" + AMPERSAND + SCREEN_IDENTIFIER + screenResSuffix + AMPERSAND + PAGEKEY_IDENTIFIER + "12hours" + freeAppSuffix;
	}

	public String getMapsURL(String wmo) {
		return BASE_URL + MAPS_URL + QUERY_START + HTML_IDENTIFIER + "0" + AMPERSAND + APP_IDENTIFIER + APP_ID + AMPERSAND + LANG_IDENTIFIER + locale + AMPERSAND + 
				SI_IDENTIFIER + distUnit + AMPERSAND + TI_IDENTIFIER + tempUnit + AMPERSAND + WI_IDENTIFIER + windUnit + AMPERSAND + TZ_IDENTIFIER + timeZone + AMPERSAND + WMO_IDENTIFIER + wmo + AMPERSAND +
				LOC_IDENTIFIER + "" + AMPERSAND + SCREEN_IDENTIFIER + screenResSuffix + AMPERSAND + PAGEKEY_IDENTIFIER + "map" + freeAppSuffix;
	}
	
	/**
	 * Unlike the other service URLs, SCREEN comes before LOC. The URL ends with an empty "LOC="
	 * followed directly by the free suffix, and has no PAGEKEY.
	 */
	public String getRadarURL(String wmo) {
		return BASE_URL + RADAR_URL + QUERY_START + HTML_IDENTIFIER + "0" + AMPERSAND + APP_IDENTIFIER + APP_ID + AMPERSAND + LANG_IDENTIFIER + locale + AMPERSAND + 
				SI_IDENTIFIER + distUnit + AMPERSAND + TI_IDENTIFIER + tempUnit + AMPERSAND + WI_IDENTIFIER + windUnit + AMPERSAND + TZ_IDENTIFIER + timeZone + AMPERSAND + WMO_IDENTIFIER + wmo + AMPERSAND +
				SCREEN_IDENTIFIER + screenResSuffix + AMPERSAND + LOC_IDENTIFIER + freeAppSuffix;
	}

	/**
	 * searchParams is inserted verbatim, so the caller must URL-encode it first; LocationSearch
	 * does this.
	 */
	public String getSearchURL(String searchParams) {
		return BASE_URL + SEARCH_URL + QUERY_START + APP_IDENTIFIER + APP_ID + AMPERSAND + LANG_IDENTIFIER + locale + AMPERSAND + SEARCH_IDENTIFIER + searchParams + freeAppSuffix;
	}
	
	/**
	 * The Doubles go through Double.toString: 51.5 gives "51.5", and values below 0.001 in
	 * magnitude come out in exponent form, such as "1.0E-4".
	 */
	public String getSearchURL(Double longitude, Double latitude) {
		return BASE_URL + SEARCH_URL + QUERY_START + APP_IDENTIFIER + APP_ID + AMPERSAND + LANG_IDENTIFIER + locale + AMPERSAND + LATITUDE_IDENTIFIER + latitude + AMPERSAND + LONGITUDE_IDENTIFIER + longitude + freeAppSuffix;
	}

	/**
	 * Carries only the app id, the language and the free flag.
	 */
	public String getInitURL() {
		return BASE_URL + INIT_URL + QUERY_START + APP_IDENTIFIER + APP_ID + AMPERSAND + LANG_IDENTIFIER + locale + freeAppSuffix;
	}
}
