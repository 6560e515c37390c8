/*
 * Drives LocationSearch and LocationList in Robolectric against TestHost's local server, checking
 * how saving, choosing and discarding locations change the list AppData keeps and the URL the
 * shared forecast WebView loads. Each test resets the managers so the singletons bind to the fresh
 * application, and the server answers every search with LocationSearchTest.TWO_PLACES. Locations
 * are seeded through AppData.addCity with search-result maps and read back as the "city"/"wmo"
 * maps AppData stores.
 */
package uk.co.mivavik.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationListTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * AppData reads the preferences afresh on each call, so this instance sees whatever the
	 * activities save.
	 */
	private final AppData appData = new AppData(context);

	@Before
	public void setUp() throws Exception {
		TestHost.resetManagers();
		TestHost.startServer(LocationSearchTest.TWO_PLACES);
	}

	@After
	public void tearDown() {
		TestHost.stopServer();
	}

	@Test
	public void savingAFoundLocationMakesItCurrent() {
		LocationSearch search = TestHost.search(TestHost.searchIntent("St Andrews"));
		pick(search, 0);
		// Declining the confirm dialog must leave nothing saved; tapping the same row again then
		// offers the dialog once more.
		TestHost.answer(DialogInterface.BUTTON_NEGATIVE);
		TestHost.assertToast(R.string.msgSelectCityAbort);
		assertTrue(appData.getCities().isEmpty());

		pick(search, 0);
		TestHost.answer(DialogInterface.BUTTON_POSITIVE);
		TestHost.assertToast(R.string.msgSelectCityAccept);
		assertEquals(Arrays.asList(city("St Andrews", "03171")), appData.getCities());
		// Saving moves the forecast to the new location; 03171 is the wmo of the first row in
		// TWO_PLACES.
		assertTrue(TestHost.forecastUrl().contains("/bin/cityforecast?") && TestHost.forecastUrl().contains("&WMO=03171&"));
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertTrue(search.isFinishing());
	}

	@Test
	public void listShowsSavedCitiesByName() {
		save("London", "03772");
		save("Paris", "07156");

		assertEquals(Arrays.asList("London", "Paris"), TestHost.rows(openList()));
	}

	@Test
	public void tappingASavedCityMakesItCurrent() {
		save("London", "03772");
		save("Paris", "07156");
		LocationList list = openList();

		// Rows follow save order, so row 1 is Paris.
		row(list, 1).performClick();
		assertTrue(TestHost.forecastUrl().contains("&WMO=07156&"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void discardingRemovesACityAndMovesTheForecast() {
		save("London", "03772");
		save("Paris", "07156");
		// London is made current first, so discarding it forces load to fall back to the first
		// city left, Paris.
		WebViewContentManager.getInstance(context).setWmo("03772");
		LocationList list = openList();

		row(list, 0).findViewById(R.id.discardLocationButton).performClick();
		TestHost.answer(DialogInterface.BUTTON_POSITIVE);
		TestHost.assertToast(R.string.msgDiscardLocationAccept);
		assertEquals(Arrays.asList("Paris"), TestHost.rows(list));
		assertEquals(Arrays.asList(city("Paris", "07156")), appData.getCities());
		assertTrue(TestHost.forecastUrl().contains("&WMO=07156&"));
		// While cities remain, discarding keeps the list open.
		assertFalse(list.isFinishing());
	}

	@Test
	public void savingAndDiscardingStopAtTheirLimits() {
		// A location saved already
		save("St Andrews", "03171");
		// St Andrews is saved already, so row 0 is refused as a duplicate.
		pick(TestHost.search(TestHost.searchIntent("St Andrews")), 0);
		TestHost.assertToast(R.string.msgLocationAlreadySelected);

		// Ten locations saved
		for (int i = 1; i < 10; i++) {
			// Nine more make ten saved, the maximum, so row 1, Leuchars, which is not saved, is
			// refused for lack of room.
			save("Place " + i, "0100" + i);
		}
		pick(TestHost.search(TestHost.searchIntent("St Andrews")), 1);
		TestHost.assertToast(R.string.msgLocationMaximumReached);

		// The last one discarded
		for (HashMap<String, String> saved : appData.getCities().subList(1, 10)) {
			appData.removeCity(saved.get("wmo"));
		}
		LocationList list = openList();
		row(list, 0).findViewById(R.id.discardLocationButton).performClick();
		TestHost.answer(DialogInterface.BUTTON_POSITIVE);
		// Discarding the only city finishes the list with RETURN_WITH_NO_LOCATIONS and blanks the
		// forecast page.
		assertTrue(ShadowToast.showedToast(context.getString(R.string.msgLocationListNoLocations)));
		assertEquals(MainActivity.RETURN_WITH_NO_LOCATIONS, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
		assertEquals("about:blank", TestHost.forecastUrl());

		// None saved
		list = openList();
		// With nothing saved, the list finishes as soon as it opens, with the same result code.
		assertEquals(MainActivity.RETURN_WITH_NO_LOCATIONS, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
	}

	private void save(String name, String wmo) {
		HashMap<String, String> found = new HashMap<String, String>();
		found.put("name", name);
		found.put("wmo", wmo);
		appData.addCity(found);
	}

	private static HashMap<String, String> city(String name, String wmo) {
		HashMap<String, String> city = new HashMap<String, String>();
		city.put("city", name);
		city.put("wmo", wmo);
		return city;
	}

	private static void pick(LocationSearch search, int position) {
		// The click is routed to the activity's item-click handling by position; the null view and
		// id 0 are not checked.
		search.getListView().performItemClick(null, position, 0);
	}

	private static LocationList openList() {
		// setup() runs the activity through creation to resume, so the list view exists before
		// rows are read.
		return Robolectric.buildActivity(LocationList.class).setup().get();
	}

	private static android.view.View row(LocationList list, int position) {
		return ((ListView) list.findViewById(R.id.results_list)).getChildAt(position);
	}
}
