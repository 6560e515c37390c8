package uk.co.mivavik.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches content from the forecast server and keeps track of whether the device is connected.
 */
public class RemoteContentManager {

	// Identifier
	private final static String TAG					= "RemoteContentManager";

	// Data
	static RemoteContentManager				instance	= null;		// The one instance
	public static volatile boolean			ready		= false;	// Set once connectivity is known
	public static volatile boolean			connected	= false;	// Whether a network is connected
	private ConnectivityManager				connectivityManager;

	public static synchronized RemoteContentManager getInstance(Context context) {
		if (instance == null) {
			instance = new RemoteContentManager(context.getApplicationContext());
		}
		return instance;
	}

	private RemoteContentManager(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Keep the connection state current
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateConnected();
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		updateConnected();
		ready = true;
	}

	private void updateConnected() {
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		connected = network != null && network.isConnected();
		if (MainActivity.LOGGING)
			Log.d(TAG, "Connected: " + connected);
	}

	/**
	 * An HTTP GET, the body read as UTF-8. Any failure gives "".
	 */
	public String readStringFromURL(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			String result = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return result;
		} catch (Exception e) {
			if (MainActivity.LOGGING)
				Log.d(TAG, "Could not read " + url + ": " + e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
