/*
 * Activity that lists the saved locations from AppData, with a discard button on each row. Tapping
 * a row sets that row's station id on the shared WebViewContentManager and closes the screen.
 * Discarding asks for confirmation, then removes the city from AppData and from the displayed
 * list. When the list becomes empty, the activity finishes with RETURN_WITH_NO_LOCATIONS. Each
 * row's ViewHolder is the tag of both the row and its button and carries the row position, which
 * both click handlers use to find the entry.
 */
package uk.co.mivavik.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationList extends Activity implements View.OnClickListener{

	// Data
	public 	static AppData 					appData 								= null;
	/**
	 * Both managers are static, so they are created by the first instance and reused by every
	 * later one.
	 */
	public 	static WebViewContentManager	wvManager								= null;
	/**
	 * The same list object is handed to the adapter, so removing from it and calling
	 * notifyDataSetChanged refreshes the rows.
	 */
	private	ArrayList<HashMap<String, String>> locations;
	private	ListView 						listview;
	private	DialogInterface.OnClickListener	dialogClickListener;
	/**
	 * Set when the discard button is pressed and read later when the dialog is confirmed.
	 */
	private	int								currentSelection;
	private	MySimpleArrayAdapter 			adapter;
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	// Set general layout
		super.onCreate(savedInstanceState);	
		context = this;
		
	// Load app data
		if (appData == null) {
			appData = new AppData(this);
		}
		
	// Get the webview manager
		if (wvManager == null) {
			wvManager = WebViewContentManager.getInstance(this);
		}
		
	// Set location list layout
		setContentView(R.layout.basic_listing);
		listview = findViewById(R.id.results_list);
		// Entries are read by the keys "city" for display and "wmo" for the station id.
		locations = appData.getCities();
		
		if (locations.size() > 0) {
		// Show locations list	
			adapter = new MySimpleArrayAdapter(this, locations);
			listview.setAdapter(adapter);
		}
		else {
		// No locations stored, leave the list
			noLocationsExit();
		}
	}
	
	/**
	 * Handle button clicks
	 */
	public void onClick(View v){
		
		// Only the discard button routes here; row taps have their own listener set in getView.
		switch (v.getId()){
			case R.id.discardLocationButton:
				// The holder's position is rewritten on every bind, so it matches the row
				// currently shown even after recycling.
				ViewHolder deleteHolder = (ViewHolder) v.getTag();
				 currentSelection = deleteHolder.position;
				
			dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        	
			        case DialogInterface.BUTTON_POSITIVE:
			        	// AppData is updated first because locations.get(currentSelection) needs
			        	// the entry to still be in the list.
			        	appData.removeCity(locations.get(currentSelection).get("wmo"));
			        	wvManager.removeCurrentEmptyWebView();
			        	wvManager.load();
						locations.remove(currentSelection);
						adapter.notifyDataSetChanged();
						
						// Removing the last location closes the screen through the same path as
						// starting with none.
						if (locations.size() < 1) {
							noLocationsExit();
						}

						Toast.makeText(LocationList.this, R.string.msgDiscardLocationAccept, Toast.LENGTH_LONG).show();
						
			            break;
			            
			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }
			    }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msgDiscardLocationConfirm).setPositiveButton(R.string.buttonYes, dialogClickListener)
			    .setNegativeButton(R.string.buttonNo, dialogClickListener).show();
			
				break;
				
			default:
				break;
		}
		
	}
	
	/**
	 * Also reached from onCreate, where the activity finishes before any list is shown.
	 */
	private void noLocationsExit(){
		
		Toast.makeText(this, R.string.msgLocationListNoLocations, Toast.LENGTH_LONG).show();
		
		// The result code lets the caller tell this exit apart from a normal selection.
		setResult(MainActivity.RETURN_WITH_NO_LOCATIONS);
	    finish();
	}

	// Adapter class to inflate our location listing rows
	private class MySimpleArrayAdapter extends SimpleAdapter {
		 private final Context context;
		 private final ArrayList<HashMap<String, String>> values;

		 /**
		  * Maps the "city" key to the locationName view; getView below overrides the row binding
		  * and sets that text itself.
		  */
		 public MySimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
			 super(context, values, R.layout.location_listing_row,
			 new String[] { "city" },  new int[] { R.id.locationName });
		   
			 this.context = context;
		   	 this.values = values;
		 }
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
	     
			 View rowView = convertView;
			 
		     // A new row gets its holder and listeners once; a recycled row keeps them and only
		     // has its text and position refreshed.
		     if (rowView == null) {
		    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        rowView = inflater.inflate(R.layout.location_listing_row, parent, false);
		        
		    	 // configure view holder
			     ViewHolder viewHolder = new ViewHolder();
			     viewHolder.text = rowView.findViewById(R.id.locationName);
			     viewHolder.image = rowView.findViewById(R.id.discardLocationButton);
			     viewHolder.image.setOnClickListener(LocationList.this);
			     
			 	// Select the location and close activity on row tap
			     rowView.setOnClickListener(new View.OnClickListener(){
			    	 public void onClick(View v){
			    		
			    		 ViewHolder holder = (ViewHolder) v.getTag();
						 
						 // The position is read from the holder when the tap happens, not when the
						 // listener was created.
						 wvManager.setWmo(locations.get(holder.position).get("wmo"));
						 
			    		finish();
			    	 }
			     });
			     
			 	 rowView.setTag(viewHolder);
			 	 
			 	 // The button shares the row's holder as its tag so onClick can read the position.
			 	 viewHolder.image.setTag(viewHolder);
		     }
		     
		     ViewHolder holder = (ViewHolder) rowView.getTag();
		     
		     holder.text.setText(values.get(position).get("city"));
		       
		     // Must be updated on every bind, or taps on a recycled row would act on the entry it
		     // showed before.
		     holder.position = position;

		    return rowView;
		 }
	}
	
	private static class ViewHolder {
        TextView text;
        ImageView image;
        int position;
    }
}
