package uk.co.mivavik.weather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the app in Robolectric and plays the host and a user through
 * it, printing what each screen shows. The forecast server's stand-in in stubs/ must be running.
 *   mvn -q test -Dtest=StartApp -Dsearch=ham [-Dpick=0] [-Dlat=51.5 -Dlon=-0.13] -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089
 * Surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		TestHost.resetManagers();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("MainActivity created, showing " + TestHost.forecastUrl());

		// The system's search dialog starts LocationSearch with the text typed
		String query = System.getProperty("search", "");
		System.out.println("Search for \"" + query + "\":");
		LocationSearch search = TestHost.search(TestHost.searchIntent(query));
		if (printResults(search)) {
			int pick = Integer.getInteger("pick", 0);
			System.out.println("Tap result " + pick + " and answer Yes:");
			search.getListView().performItemClick(null, pick, 0);
			TestHost.answer(DialogInterface.BUTTON_POSITIVE);
			System.out.println("  " + ShadowToast.getTextOfLatestToast());
		}

		// The device knows where it is
		if (System.getProperty("lat") != null && System.getProperty("lon") != null) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
			Location location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLatitude(Double.parseDouble(System.getProperty("lat")));
			location.setLongitude(Double.parseDouble(System.getProperty("lon")));
			shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
			System.out.println("My position (" + location.getLatitude() + ", " + location.getLongitude() + "):");
			shadowOf(main).clickMenuItem(R.id.menuMyPosition);
			printResults(TestHost.search(shadowOf(main).getNextStartedActivity()));
		}

		System.out.println("Locations:");
		shadowOf(main).clickMenuItem(R.id.menuLocations);
		LocationList list = Robolectric.buildActivity(LocationList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		for (String name : TestHost.rows(list)) {
			System.out.println("  " + name);
		}
		if (list.isFinishing()) {
			System.out.println("  " + ShadowToast.getTextOfLatestToast());
		}

		System.out.println("MainActivity's WebView loaded " + TestHost.forecastUrl());
	}

	// Prints the places listed, or why there are none; true when there are some
	private static boolean printResults(LocationSearch search) {
		ListAdapter results = search.getListAdapter();
		if (results == null) {
			System.out.println("  " + ShadowToast.getTextOfLatestToast());
			return false;
		}
		for (int i = 0; i < results.getCount(); i++) {
			Map<?, ?> place = (Map<?, ?>) results.getItem(i);
			System.out.println("  " + i + ": " + place.get("name") + ", " + place.get("country"));
		}
		return true;
	}
}
