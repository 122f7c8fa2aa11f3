/*
 * Drives the location-picker page. refresh shows a loading panel and runs a background
 * list_locations request through Helper. Its result builds a list with an "Auto" entry first,
 * fills the ListView, and keeps a matching list of location ids by position. A tap, ignored while
 * loading, sends change_location for that id; on an "OK" reply the proxy preference is set and the
 * browser restarts. The most recently constructed instance is kept in a static field for
 * getInstance.
 */
package proxy.secure.privacy.web.browser.unblock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LocationFragment {
	private static LocationFragment instance;
	private Helper helper;
	private ListView locationList;
	private View rootView;
	private RelativeLayout loadingLayout;
	private boolean loadingVisible;
	/**
	 * Holds location ids in the same order as the adapter's items, so a list position maps
	 * straight to an id; entry 0 is "0" for Auto.
	 */
	private ArrayList<String> locationIdList;
	private Activity act;
	SharedPreferences sharedpreferences;
	public static LocationFragment getInstance() {
	      return instance;
	}
	public LocationFragment(Activity act) {
		// Each new instance replaces the static one, so getInstance returns the most recently
		// built fragment, or null before the first.
		instance = this;
		sharedpreferences = Settings.getPrefs(act);
		helper = new Helper(act);
		
		rootView = act.findViewById(R.id.locations_page);
		loadingLayout = rootView.findViewById(R.id.loadingPanel);
		locationList = rootView.findViewById(R.id.listLocation);
		
		this.act = act;
	}
	public void refresh() {
		//get the list of locations
		showLoading();
		new LocationListThread().execute();
	}
	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingVisible = true;
	}
	private void hideLoading() {
		loadingLayout.setVisibility(View.GONE);	
		loadingVisible = false;
	}
	/**
	 * The position must index locationIdList, which exists only after a list load has succeeded.
	 */
	public void changeLocation(int position) {
		//get the location id
		String locationId = locationIdList.get(position);
		
		showLoading();
		
		new LocationChangeThread().execute(locationId);
	}
	class LocationListAdapter extends BaseAdapter {
 
	    private Context context;
	    private ArrayList<LocationListItem> locationListItems;
 
	    public LocationListAdapter(Context context, ArrayList<LocationListItem> locationListItems){
	        this.context = context;
	        this.locationListItems = locationListItems;
	    }
 
		@Override
		public int getCount() {
			return locationListItems.size();
		}
 
		@Override
		public Object getItem(int position) {
			return locationListItems.get(position);
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
 
            // A recycled row view is reused and only re-filled, so layout inflation happens once
            // per visible row.
            if(convertView == null){
                LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.location_list_item, null);
            }
 
            ImageView imgIcon = convertView.findViewById(R.id.country_icon);
            TextView txtTitle = convertView.findViewById(R.id.location_title);
 
            imgIcon.setImageResource(locationListItems.get(position).getIcon());        
            txtTitle.setText(locationListItems.get(position).getTitle());
 
            return convertView;
		}
 
	}
	class LocationListItem {
		private String title;
		private int icon;

		private Integer locationId;

		public LocationListItem(){}

		public LocationListItem(String locationId,String title, int icon){
		    this.title = title;
		    this.icon = icon;
		    this.locationId = Integer.getInteger(locationId);
		}

		public String getTitle(){
		    return this.title;
		}

		public int getIcon(){
		    return this.icon;
		}
		public int getId() {
			return this.locationId;
		}

		public void setTitle(String title){
		    this.title = title;
		}

		public void setIcon(int icon){
		    this.icon = icon;
		}
	}
	private class LocationClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// Taps are ignored while the loading panel is shown, whether for a list refresh or a
			// pending location change.
			if (!loadingVisible) {
				changeLocation(position);
			}
		}
	  }
	
	class LocationChangeThread extends AsyncTask<String, String, String> {
		@Override		
		protected String doInBackground(String... uri) {
			String responseString = "";
			try {
				String username = sharedpreferences.getString("zusername", "");
				String locationId = uri[0];
				String getValues[] = {"change_location",username, locationId};
				responseString = helper.getApiRequest(getValues);
			} catch (Exception e) {	}

			// Any failure leaves the empty string, which onPostExecute treats as a failed change.
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Every path below hides the loading panel, so the list accepts taps again after any
			// outcome.
			if (!result.isEmpty()) {
				try {
					JSONParser parser = new JSONParser();
					Object obj = parser.parse(result);
					JSONObject jsonObject = (JSONObject) obj;
				    String status = (String) jsonObject.get("status");
				    if (status.equals("OK")) {
				    	hideLoading();
				    	//change proxy to true and restart app
						SharedPreferences prefs = Settings.getPrefs(act);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("proxy", true);
						// commit writes synchronously, so the proxy flag is stored before the
						// restart.
						editor.commit();
						//restart our browser
						BrowserActivity browser = BrowserActivity.getInstance();
						browser.restartApp();

				    }
				    else {
				    	hideLoading();
				    }
				} catch (Exception e) {
					hideLoading();
				}
			} else {
				hideLoading();
			}
		}

	}
	class LocationListThread extends AsyncTask<String, String, String> {
		@Override		
		protected String doInBackground(String... uri) {
			String responseString = "";
			try {
				String username = sharedpreferences.getString("zusername", "");
				
				String getValues[] = {"list_locations",username};
				responseString = helper.getApiRequest(getValues);
			} catch (Exception e) {	}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// The panel is hidden first, so it goes away even when the reply is empty or fails to
			// parse.
			hideLoading();
			if (!result.isEmpty()) {
				try {
					//parse the JSON string
					String locations = "";
					JSONParser parser = new JSONParser();
					Object obj = parser.parse(result);
				    JSONObject jsonObject = (JSONObject) obj;
				    String status = (String) jsonObject.get("status");
				    // When status is not "OK", locations stays the empty string.
				    if (status.equals("OK")) {
				    	//success
				    	JSONObject info = ((JSONObject) jsonObject.get("info"));
				    	//check for available locations
				    	locations = (String) info.get("locations");
				    }
				    // The locations field is Base64 text whose decoded form is a JSON array of
				    // objects with iso, name and id.
				    byte[] valueDecoded = Base64.decode(locations);

				    //convert the locations into a json object
				    String locationJson = new String(valueDecoded);
				    
				    JSONArray locationJsonList = (JSONArray)parser.parse(locationJson);
				    ArrayList<LocationListItem> locationListItems = new ArrayList<LocationListItem>();
					
				    // A fresh id list is built with each load, so ids stay aligned with the
				    // adapter set at the end.
				    locationIdList = new ArrayList<String>();
				    
				    locationIdList.add("0");

					locationListItems.add(new LocationListItem("0","Auto",0));

					
				    for (int i=0;i<locationJsonList.size() ; i++)
				    {
				    	JSONObject jsonResult = (JSONObject) locationJsonList.get(i);
				    	String iso = (String) jsonResult.get("iso");
				    	String locationName = (String) jsonResult.get("name");
				    	String id = (String) jsonResult.get("id");
				    	//we now build the flag image name
				    	String flag = "flag_"+iso.toLowerCase(Locale.ENGLISH);
				    	locationIdList.add(id);
				    	locationListItems.add(new LocationListItem(id,locationName,act.getResources().getIdentifier(flag, "drawable", rootView.getContext().getPackageName())));

				    }
					
				    // The click listener is set only after the id list exists, so changeLocation
				    // can look up the tapped position.
				    locationList.setOnItemClickListener(new LocationClickListener());

				    LocationListAdapter adapter = new LocationListAdapter(rootView.getContext(), locationListItems);
				    locationList.setAdapter(adapter);
				} catch (Exception e) {
				}
			}
		}

	}

}
