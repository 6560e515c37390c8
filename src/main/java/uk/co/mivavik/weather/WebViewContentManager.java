package uk.co.mivavik.weather;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the one WebView that shows the current location's forecast page.
 */
public class WebViewContentManager {

	// Identifier
	private final static String TAG					= "WebViewContentManager";
	private final static String BLANK_URL			= "about:blank";

	// Data
	static WebViewContentManager			instance		= null;		// The one instance
	private WebView							webView;
	private LinkResolver					linkResolver;
	private AppData							appData;
	private String							wmo				= null;		// The current location

	public static synchronized WebViewContentManager getInstance(Context context) {
		if (instance == null) {
			instance = new WebViewContentManager(context.getApplicationContext());
		}
		return instance;
	}

	private WebViewContentManager(Context context) {
		webView = new WebView(context);
		linkResolver = new LinkResolver(context);
		appData = new AppData(context);
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Makes the location current and loads its forecast page.
	 */
	public void setWmo(String wmo) {
		this.wmo = wmo;
		load();
	}

	/**
	 * Loads the current location's forecast page. A location no longer saved gives way to the first
	 * saved one; with none saved the page is blank.
	 */
	public void load() {
		ArrayList<HashMap<String, String>> cities = appData.getCities();
		if (cities.isEmpty()) {
			webView.loadUrl(BLANK_URL);
			return;
		}
		if (!appData.checkLocationExists(wmo)) {
			wmo = cities.get(0).get("wmo");
		}

		ArrayList<String> wmos = new ArrayList<String>();
		wmos.add(wmo);
		String url = linkResolver.getURL4Pagekey("4day", wmos);
		if (MainActivity.LOGGING)
			Log.d(TAG, "Loading " + url);
		webView.loadUrl(url);
	}

	/**
	 * Forgets the current location once it is no longer saved, and blanks the page.
	 */
	public void removeCurrentEmptyWebView() {
		if (!appData.checkLocationExists(wmo)) {
			wmo = null;
			webView.loadUrl(BLANK_URL);
		}
	}
}
