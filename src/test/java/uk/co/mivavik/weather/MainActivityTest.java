/*
 * Checks that MainActivity shows the shared forecast WebView loaded for a saved location and opens
 * LocationList from its menu. It also checks that the my-position item asks for coarse location
 * permission first, then starts LocationSearch with the last known network position. Managers are
 * reset before each test so the singletons bind to this test's application.
 */
package uk.co.mivavik.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application application = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.resetManagers();
	}

	@Test
	public void mainScreenShowsTheForecastAndOpensLocations() {
		HashMap<String, String> london = new HashMap<String, String>();
		london.put("name", "London");
		london.put("wmo", "03772");
		// addCity takes a search-result map, with the place name under "name".
		new AppData(application).addCity(london);

		// A first activity already holds the WebView, so the second must detach it from that
		// parent before it can set it as content.
		Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = WebViewContentManager.getInstance(application).getWebView();
		// The content view's child is the very instance the manager holds.
		assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// London is the only city saved, so load picks its wmo.
		assertTrue(webView.getUrl(), webView.getUrl().contains("/bin/cityforecast?") && webView.getUrl().contains("&WMO=03772&"));

		shadowOf(activity).clickMenuItem(R.id.menuLocations);
		assertEquals(LocationList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myPositionAsksForPermissionThenSearchesNearby() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menuMyPosition);
		// Without the permission, requestPermissions starts the system's permission activity, seen
		// here as the next started intent, and no search starts.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(51.5);
		location.setLongitude(-0.13);
		LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		// The permission and a network-provider position are set before the callback, so
		// searchMyPosition finds both on its second run.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		// The callback ignores the request code and checks only the first grant result.
		activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });

		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationSearch.class.getName(), search.getComponent().getClassName());
		// The missing action marks this as a position search rather than a text search.
		assertNull(search.getAction());
		// A delta of 0 requires the coordinates to pass through unchanged.
		assertEquals(-0.13, search.getDoubleExtra("longitude", 0), 0);
		assertEquals(51.5, search.getDoubleExtra("latitude", 0), 0);
	}
}
