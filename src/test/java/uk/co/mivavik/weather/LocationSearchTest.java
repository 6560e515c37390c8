/*
 * Checks LocationSearch's two ways of searching, by the query of a search intent and by longitude
 * and latitude extras, against TestHost's local server, and how it ends when nothing can be
 * listed. setUp resets the managers and starts the server with TWO_PLACES. TestHost.search builds
 * the activity and idles the main looper, so the search result has reached the list before any
 * assertion.
 */
package uk.co.mivavik.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {

	/**
	 * Two location elements; the rows show only their name and country, and the other fields are
	 * not checked here.
	 */
	static final String TWO_PLACES = "<locations>"
			+ "<location><name>St Andrews</name><zip>KY16</zip><wmo>03171</wmo><country>United Kingdom</country><landkey>GB</landkey></location>"
			+ "<location><name>Leuchars</name><zip>KY16</zip><wmo>03170</wmo><country>Scotland</country><landkey>GB</landkey></location>"
			+ "</locations>";

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestHost.resetManagers();
		TestHost.startServer(TWO_PLACES);
	}

	@After
	public void tearDown() {
		TestHost.stopServer();
	}

	@Test
	public void searchByNameListsEveryPlaceFound() {
		LocationSearch activity = TestHost.search(TestHost.searchIntent("St Andrews"));

		assertTrue(TestHost.lastRequest, TestHost.lastRequest.startsWith(
				"http://mobile.forecast-host.example/bin/findlocation?APP=WEATHER&LANG=en&SEARCH=St+Andrews&FREE=1"));
		assertRows(activity, "St Andrews", "United Kingdom", "Leuchars", "Scotland");
	}

	@Test
	public void searchNearPositionListsPlacesFound() {
		Intent intent = new Intent().putExtra("longitude", -2.8).putExtra("latitude", 56.3);
		LocationSearch activity = TestHost.search(intent);

		// The request puts latitude before longitude, even though the intent adds longitude first.
		assertTrue(TestHost.lastRequest, TestHost.lastRequest.endsWith("/bin/findlocation?APP=WEATHER&LANG=en&LAT=56.3&LON=-2.8&FREE=1"));
		assertRows(activity, "St Andrews", "United Kingdom", "Leuchars", "Scotland");
	}

	@Test
	public void searchWithoutResultSaysWhy() {
		LocationSearch activity = TestHost.search(TestHost.searchIntent("St"));
		TestHost.assertToast(R.string.msgMinSearchStringLength);
		// A two-character query is rejected before any request, so lastRequest stays null.
		assertNull(TestHost.lastRequest);

		// A reply with no location elements ends the search with RETURN_WITH_NO_SEARCH_RESULTS and
		// finishes the activity.
		TestHost.reply = "<locations/>";
		activity = TestHost.search(TestHost.searchIntent("Atlantis"));
		TestHost.assertToast(R.string.msgAddCityNoResult);
		assertEquals(MainActivity.RETURN_WITH_NO_SEARCH_RESULTS, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// Text that is not XML parses to an empty Document in XMLParser.XMLfromString, so it also
		// reads as no result.
		TestHost.reply = "Service unavailable";
		activity = TestHost.search(TestHost.searchIntent("Atlantis"));
		TestHost.assertToast(R.string.msgAddCityNoResult);
		assertTrue(activity.isFinishing());

		// No search action and no coordinates, only an unrelated extra, counts as a position that
		// could not be determined.
		activity = TestHost.search(new Intent().putExtra("altitude", 12.0));
		TestHost.assertToast(R.string.msgCouldNotDetermineCurrentLocation);
		assertEquals(MainActivity.RETURN_WITH_NO_SEARCH_RESULTS, shadowOf(activity).getResultCode());

		// Offline once the connection is lost
		TestHost.lastRequest = null;
		// Clearing the active network and sending CONNECTIVITY_ACTION makes RemoteContentManager's
		// receiver set connected to false; idling the main looper delivers the broadcast.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		TestHost.search(TestHost.searchIntent("St Andrews"));
		TestHost.assertToast(R.string.msgOfflineMode);
		// Once offline, no request reaches the server.
		assertNull(TestHost.lastRequest);
	}

	// The rows' name and country, as shown
	private static void assertRows(LocationSearch activity, String... shown) {
		ListView list = activity.getListView();
		// Arguments come in name, country pairs, so four strings mean two rows.
		assertEquals(shown.length / 2, list.getAdapter().getCount());
		for (int i = 0; i < shown.length / 2; i++) {
			// getView with no recycled view builds each row straight from the adapter, whether or
			// not it is on screen.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(shown[2 * i], ((TextView) row.findViewById(R.id.cityName)).getText().toString());
			assertEquals(shown[2 * i + 1], ((TextView) row.findViewById(R.id.countryName)).getText().toString());
		}
	}
}
