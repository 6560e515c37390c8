package uk.co.mivavik.weather;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The main screen: shows the current location's forecast page. Its menu starts the search by
 * name, the search near the device's position and the list of saved locations.
 */
public class MainActivity extends Activity {

	// Constants
	public final static boolean LOGGING						= BuildConfig.DEBUG;
	public final static boolean FREE_VERSION				= true;		// This build is the free one
	// Result codes of LocationList and LocationSearch
	public final static int RETURN_WITH_NO_LOCATIONS		= RESULT_FIRST_USER;
	public final static int RETURN_WITH_NO_SEARCH_RESULTS	= RESULT_FIRST_USER + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	// Show the forecast WebView, taken from a previous activity first
		WebViewContentManager wvManager = WebViewContentManager.getInstance(this);
		WebView webView = wvManager.getWebView();
		if (webView.getParent() != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		setContentView(webView);
		wvManager.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuSearch:
				onSearchRequested();
				return true;
			case R.id.menuMyPosition:
				searchMyPosition();
				return true;
			case R.id.menuLocations:
				startActivity(new Intent(this, LocationList.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			searchMyPosition();
		}
	}

	// Starts LocationSearch with the last known position, or with none when it is unknown
	private void searchMyPosition() {
		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
			return;
		}

		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Bundle extras = new Bundle();
		if (location != null) {
			extras.putDouble("longitude", location.getLongitude());
			extras.putDouble("latitude", location.getLatitude());
		}

		Intent intent = new Intent(this, LocationSearch.class);
		intent.putExtras(extras);
		startActivity(intent);
	}
}
