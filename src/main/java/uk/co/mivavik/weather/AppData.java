package uk.co.mivavik.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved locations, kept in the default SharedPreferences as one JSON array and read afresh on
 * every call, so that every AppData sees the same list.
 */
public class AppData {

	// Constants
	// Identifier
	private final static String TAG					= "AppData";
	private final static String CITIES_KEY			= "cities";		// Preference holding the saved locations
	private final static int MAXIMUM_LOCATIONS		= 10;			// How many locations may be saved

	// Data
	private SharedPreferences preferences;

	public AppData(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The saved locations in the order saved, each holding "city" and "wmo".
	 */
	public ArrayList<HashMap<String, String>> getCities() {
		ArrayList<HashMap<String, String>> cities = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray array = new JSONArray(preferences.getString(CITIES_KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject city = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("city", city.getString("city"));
				map.put("wmo", city.getString("wmo"));
				cities.add(map);
			}
		} catch (JSONException e) {
			if (MainActivity.LOGGING)
				Log.d(TAG, "Saved locations unreadable: " + e.getMessage());
		}
		return cities;
	}

	/**
	 * Saves a search result, which holds the place's name under "name".
	 */
	public void addCity(HashMap<String, String> location) {
		HashMap<String, String> city = new HashMap<String, String>();
		city.put("city", location.get("name"));
		city.put("wmo", location.get("wmo"));

		ArrayList<HashMap<String, String>> cities = getCities();
		cities.add(city);
		saveCities(cities);
	}

	public void removeCity(String wmo) {
		ArrayList<HashMap<String, String>> cities = getCities();
		for (int i = cities.size() - 1; i >= 0; i--) {
			if (cities.get(i).get("wmo").equals(wmo)) {
				cities.remove(i);
			}
		}
		saveCities(cities);
	}

	public boolean checkLocationExists(String wmo) {
		for (HashMap<String, String> city : getCities()) {
			if (city.get("wmo").equals(wmo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * true while there is room for another location.
	 */
	public boolean checkLocationMaximum() {
		return getCities().size() < MAXIMUM_LOCATIONS;
	}

	private void saveCities(ArrayList<HashMap<String, String>> cities) {
		JSONArray array = new JSONArray();
		for (HashMap<String, String> city : cities) {
			array.put(new JSONObject(city));
		}
		preferences.edit().putString(CITIES_KEY, array.toString()).apply();
	}
}
