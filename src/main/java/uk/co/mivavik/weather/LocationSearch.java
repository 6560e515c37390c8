/*
 * Runs a location search, either from a text query in an ACTION_SEARCH intent or from coordinates
 * passed as extras. SearchTask fetches the result XML through RemoteContentManager, and
 * loadXMLIntoListView turns each <location> element into a list row. A tap checks the location
 * limit and duplicates, then asks for confirmation. On yes, saveCurrentSelection adds the city to
 * AppData, sets it as the current station and finishes with RESULT_OK. currentSelection holds the
 * tapped entry between the tap and the dialog answer. A search with no results, or a request with
 * no position, finishes with RETURN_WITH_NO_SEARCH_RESULTS.
 */
package uk.co.mivavik.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocationSearch extends ListActivity{

	// Constants
	// Identifier
	private final String TAG						= "LocationSearch";
	/**
	 * checkInput compares with >, so a query needs at least three characters: "ab" is rejected and
	 * "abc" is accepted.
	 */
	private final int MIN_SEARCH_LENGTH	= 2;
	
	/*
	 * Data members
	 */
	// Used for the progress dialog
	Context context;
	// Data
	public 	static AppData 					appData 			= null;
	/**
	 * Static managers, created by the first instance and shared by later ones.
	 */
	public 	static WebViewContentManager	wvManager			= null;
	public	static RemoteContentManager		rcManager			= null;
	/**
	 * Set on item tap and cleared on every outcome of the tap: saved, declined, duplicate or limit
	 * reached.
	 */
	private HashMap<String, String>	currentSelection; // For keeping clicked list entry object
	
	// Helpers
	private	DialogInterface.OnClickListener	dialogClickListener;
	
	// Links, URLs and queries
	private	LinkResolver					linkResolver;
	/**
	 * Set only when the activity was started with ACTION_SEARCH.
	 */
	private String							query;

	// GUI
	ListView listResults;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	// Set general properties
		super.onCreate(savedInstanceState);	
		context = this;
		
	// Load app data
		if (appData == null) {
			appData = new AppData(this);
		}
		
	// Link resolver, to get URLs
		linkResolver = new LinkResolver(this);
	
	// Create remote content manager and wait until it is ready
		if (rcManager == null) {
			rcManager = RemoteContentManager.getInstance(this);
			// Spins on the UI thread until the static ready flag turns true, so onCreate blocks
			// until then; this happens only on first creation.
			while(!RemoteContentManager.ready){
			}
		}
	// Webview manager
		if (wvManager == null) {
			wvManager = WebViewContentManager.getInstance(this);
		}
		
	// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		
		// An intent with any other non-null action starts no search and leaves the list empty.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			performSearch();
		}
		else if (intent.getAction() == null) { 
			Bundle bundle = intent.getExtras();
			
			// Coordinates must be given as doubles under "longitude" and "latitude"; if either is
			// missing, the activity finishes without searching.
			if (bundle.containsKey("longitude") && bundle.containsKey("latitude")) {
				performLocationBasedSearch(bundle.getDouble("longitude"), bundle.getDouble("latitude"));
			}
			else {
				returnWithNoPositionData();
			}
		}
	
		// Setting up the click listener on the listview
		final ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	
				// Get the HashMap at the position in the listView
		    	@SuppressWarnings("unchecked")
				HashMap<String, String> selectedItem = (HashMap<String, String>) listView.getItemAtPosition(position);
		    	setCurrentSelection(selectedItem);
		    	
		    	// A true result means another location may still be added; false leads to the
		    	// limit message.
		    	if (appData.checkLocationMaximum() == true){
		    		// Duplicates are detected by station id alone.
		    		if (appData.checkLocationExists(currentSelection.get("wmo")) == false){
				    	showDialog();
		    		}
		    		else {
		    			Toast.makeText(LocationSearch.this, R.string.msgLocationAlreadySelected, Toast.LENGTH_LONG).show();
		    			resetCurrentSelection();
		    		}
		    	}
		    	else {
		    		Toast.makeText(LocationSearch.this, R.string.msgLocationMaximumReached, Toast.LENGTH_LONG).show();
		    		resetCurrentSelection();
		    	}
		    }
		});
		
		// Confirmation dialog
		// Let user decide whether to save or discard a location
		dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        	
			        case DialogInterface.BUTTON_POSITIVE:
			    		// Saving happens before the activity finishes, so the caller sees the new
			    		// city once RESULT_OK arrives.
			    		saveCurrentSelection();
						if (MainActivity.FREE_VERSION) {
			    			Toast.makeText(LocationSearch.this, R.string.msgSelectCityAccept, Toast.LENGTH_LONG).show();
						} else {
			    			Toast.makeText(LocationSearch.this, R.string.msgAddCityAccept, Toast.LENGTH_LONG).show();
						}
						finishListActivity();
			            break;
			            
			        case DialogInterface.BUTTON_NEGATIVE:
			        	resetCurrentSelection();
			        	if (MainActivity.FREE_VERSION) {
			    			Toast.makeText(LocationSearch.this, R.string.msgSelectCityAbort, Toast.LENGTH_LONG).show();
			        	} else {
			    			Toast.makeText(LocationSearch.this, R.string.msgAddCityAbort, Toast.LENGTH_LONG).show();
		    			}
			            break;
			        }
			    }
			};
	}
	
	/**
	 * When this activity runs inside a parent activity, the result is set on the parent instead,
	 * since that is where it is delivered.
	 */
	private void finishListActivity() {
		if (getParent() == null) {
		    setResult(Activity.RESULT_OK);
		} else {
		    getParent().setResult(Activity.RESULT_OK);
		}
		
		finish();
	}

	// Helper funcs
	private void setCurrentSelection(HashMap<String, String> selection) {
		currentSelection = selection;
	}

	/**
	 * The whole result map (wmo, zip, name, country, landkey) is stored, but it becomes the
	 * current station only when wmo is non-empty.
	 */
	private void saveCurrentSelection() {
    	appData.addCity(currentSelection);
    	if (!currentSelection.get("wmo").equals("")){
        	wvManager.setWmo(currentSelection.get("wmo"));
    	}
    	
    	currentSelection = null;
	}

	private void resetCurrentSelection() {
		currentSelection = null;
	}
	
	// Shows dialog and decides action
	private void showDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	if (MainActivity.FREE_VERSION) {
	    	builder.setMessage(R.string.msgSelectCityConfirm).setPositiveButton(R.string.buttonYes, dialogClickListener)
	        	.setNegativeButton(R.string.buttonNo, dialogClickListener).show();
    	} else {
	    	builder.setMessage(R.string.msgAddCityConfirm).setPositiveButton(R.string.buttonYes, dialogClickListener)
	        	.setNegativeButton(R.string.buttonNo, dialogClickListener).show();
    	}
	}
	
	// Loads an XML string to populate the list with results
	/* Elements read from each <location> entry:
	      <name></name> 		// City name
	      <zip></zip> 			// Zip code
	      <wmo></wmo> 			// wmo station number
	      <country></country> 	// name of the country
	      <landkey></landkey> 	// id of the country
	*/
	private void loadXMLIntoListView(String xml){
		
		// onPostExecute already sends empty results elsewhere, so an empty string here leaves the
		// list unchanged.
		if (! xml.equals("") ) {
			ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
			
			Document xmldoc = XMLParser.XMLfromString(xml);
			NodeList nl = xmldoc.getElementsByTagName("location");
			
			// Check the result
			if (nl == null || nl.getLength() <= 0) {
				// XML that parses but holds no location elements finishes the activity instead of
				// showing an empty list.
				returnWithNoResult();
			}
			else 
			{
				for(int i = 0 ; i < nl.getLength() ; i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					Element e = (Element)nl.item(i);
					if (MainActivity.LOGGING)
						Log.d(TAG, XMLParser.getValue(e, "name"));
					
					// These keys are what AppData later receives; only "name" and "country" are
					// shown in the row.
					map.put("wmo", XMLParser.getValue(e, "wmo"));
					map.put("zip", XMLParser.getValue(e, "zip"));
					map.put("name", XMLParser.getValue(e, "name"));
					map.put("country", XMLParser.getValue(e, "country"));
					map.put("landkey", XMLParser.getValue(e, "landkey"));
					
					mylist.add(map);
				}
				
				ListAdapter adapter = new SimpleAdapter(this, mylist , R.layout.add_location_listing_row,
	                    new String[] { "name", "country" }, new int[] { R.id.cityName, R.id.countryName });
				
	            setListAdapter(adapter);
			}
		}
	}
	
	private void returnWithNoResult(){
		
		setResult(MainActivity.RETURN_WITH_NO_SEARCH_RESULTS);
		
		Toast.makeText(this, R.string.msgAddCityNoResult, Toast.LENGTH_LONG).show();
        finish();
	}
	
	private void returnWithNoPositionData(){
		
		setResult(MainActivity.RETURN_WITH_NO_SEARCH_RESULTS);
		
		Toast.makeText(this, R.string.msgCouldNotDetermineCurrentLocation, Toast.LENGTH_LONG).show();
        finish();
	}
	
	private boolean checkInput(){
		// query is non-null here because performSearch runs only on the ACTION_SEARCH path.
		return (query.length() > MIN_SEARCH_LENGTH);
	}
			
	private void performSearch(){
		
		// Check connection
		if (RemoteContentManager.connected == false){
			// When offline, the activity stays open with an empty list instead of finishing.
			Toast.makeText(this, R.string.msgOfflineMode, Toast.LENGTH_LONG).show();
		} 
		else {
		// get Query and perform search
			if (checkInput() == true){
				// Encoding keeps reserved characters out of the SEARCH= value; "New York" becomes
				// "New+York".
				String searchURL = linkResolver.getSearchURL(urlEncode(query));
				
				if (! searchURL.equals("") ) {
					SearchTask task = new SearchTask();
					task.execute(searchURL);
				}
			}
			else {
				Toast.makeText(this, R.string.msgMinSearchStringLength, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void performLocationBasedSearch(Double longitude, Double latitude){
		if (MainActivity.LOGGING)
			Log.d(TAG, "Search with Position: " + longitude.toString() + "LON, " + latitude.toString() + "LAT");
		
		String searchURL = linkResolver.getSearchURL(longitude, latitude);
		
		if (! searchURL.equals("") ) {
			SearchTask task = new SearchTask();
			task.execute(searchURL);
		}
	}
	
	private String urlEncode(String s) {
		// An empty string is returned unchanged without calling the encoder; an encoding exception
		// also returns the input as it was.
		if (!s.equals(""))
			try {
				s = URLEncoder.encode(s, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		return s;
	}	
	
	private class SearchTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * Built with the activity context when the task is constructed, before execute runs.
		 */
		private ProgressDialog dialog = new ProgressDialog(context);
		
		@Override
	    protected void onPreExecute() {	    	
	    	// save the current orientation
	    	int currentOrientation = getResources().getConfiguration().orientation;
	    	// lock the orientation while searching
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

	    	this.dialog.setMessage(context.getString(R.string.msgSearchingLocation));
			// Showing a dialog on a finishing activity can fail, so it is skipped then.
			if (!(((Activity) context).isFinishing())){
				this.dialog.show();
			}				
		}

		@Override
		protected String doInBackground(String... url) {
			// Runs off the UI thread; an empty URL skips the request and is treated as no result.
			if (! url[0].equals("")) {
				return rcManager.readStringFromURL(url[0]);
			}
			
			return "";
		}
		
		@Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			
			// SENSOR lets the orientation follow the device again after the lock set in
			// onPreExecute.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		}
		
		@Override
		protected void onPostExecute(String result) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			
			// Populate the list with the results
			if (result != null && !result.equals("")) {
				loadXMLIntoListView(result);
			}
	        else {
	        	returnWithNoResult();
	        }
		}
	}
}
