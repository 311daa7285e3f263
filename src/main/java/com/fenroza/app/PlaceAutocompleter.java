package com.fenroza.app;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import com.fenroza.app.custom.widgets.LocationAutoCompleteTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a LocationAutoCompleteTextView: typed text fetches predictions, and a chosen prediction
 * fetches its coordinates for the listener.
 */
public final class PlaceAutocompleter {
	/**
	 * Replaced by each autocomplete result and read by row position in the item click listener, so
	 * it must be the same list the adapter shows.
	 */
	List<HashMap<String, String>> predictions;
	public LocationAutoCompleteTextView autoCompleteView;
	public Context context;
	public OnLocationFoundListener listener;

	// Callback for when a valid location has been found
	public interface OnLocationFoundListener {
		public void onLocationFound(double lat, double lon);
	}

	/** Suggests places as the user types into view and reports the picked one's coordinates. */
	public void setAutoCompleteView(Context context, LocationAutoCompleteTextView view, OnLocationFoundListener listener) {
		this.context = context;
		this.autoCompleteView = view;
		this.listener = listener;
		view.addTextChangedListener(new PlaceAutocompleterTextWatcher(this));
		view.setOnItemClickListener(new PlaceAutocompleterItemClickListener(this));
	}

	final class AutocompleteTask extends AsyncTask {

		JSONObject response;

		/**
		 * Returns null when the body is not valid JSON, including the empty string fetchUrl gives
		 * on a network error.
		 */
		private List<HashMap<String, String>> fetchPredictions(String... url) {
			String requestUrl = buildAutocompleteUrl(url);

			try {
				String body = fetchUrl(requestUrl);
				response = new JSONObject(body);
				return PlaceAutocompleter.parsePredictions(response);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}


		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds only because callers pass a String[] to execute; a plain Object[]
			// would throw ClassCastException.
			String[] url = (String[]) params;
			return fetchPredictions(url);
		}

		/**
		 * Runs on the main thread, so the adapter is set here rather than in doInBackground.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute((List<HashMap<String, String>>) result);
			if (result == null) {
				return;
			}
			String[] from = new String[] { "description" };
			int[] to = new int[] { android.R.id.text1 };
			predictions = (List<HashMap<String, String>>) result;
			SimpleAdapter adapter = new SimpleAdapter(context, predictions, android.R.layout.simple_list_item_1, from, to);
			autoCompleteView.setAdapter(adapter);
		}

	}

	final class PlaceDetailsTask extends AsyncTask {

		JSONObject response;

		// Create the URL and fetch the details
		private List<HashMap<String, String>> fetchDetails(String... place) {
			String url = null;

			try {
				// place[0] is a prediction's "reference" value.
				url = "reference=" + place[0];
				url = url + "&sensor=false&key=YOUR_API_KEY";

				String requestUrl = ServerAddress.of("https://maps.googleapis.com/maps/api/place/details/json", "/maps/api/place/details/json") + "?" + url;
				String body = fetchUrl(requestUrl);
				response = new JSONObject(body);
				return PlaceAutocompleter.parseLocationResult(response);

			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}


		@Override
		protected Object doInBackground(Object[] params) {
			String[] url = (String[]) params;
			return fetchDetails(url);
		}

		@Override
		protected void onPostExecute(Object result) {
			List<HashMap<String, String>> loc = (List<HashMap<String, String>>) result;
			// parseLocationResult returns at most one map, so only the first entry is read.
			if (loc != null && !loc.isEmpty()) {
				HashMap<String, String> point = loc.get(0);
				listener.onLocationFound(Double.parseDouble(point.get("lat")), Double.parseDouble(point.get("lng")));
			}
		}
	}


	// Creates the URL for querying the G Place Autocomplete API based on
	// parameters from the client
	static String buildAutocompleteUrl(String... params) {
		String urlParams = "";
		try {
			// Encoding keeps spaces and characters such as & in the typed text from breaking the
			// query string. Only params[0] is used.
			urlParams = "input=" + URLEncoder.encode(params[0], "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		urlParams = urlParams + "&sensor=true&key=YOUR_API_KEY";
		String url = ServerAddress.of("https://maps.googleapis.com/maps/api/place/autocomplete/json", "/maps/api/place/autocomplete/json") + "?" + urlParams;
		return url;
	}


	// Fetch data at the specified URL
	static String fetchUrl(String url) throws IOException {
		// Any failure while opening or reading is swallowed and yields an empty string; only
		// closing can throw IOException. readLine drops line breaks, which JSON parsing does not
		// need.
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			// 1. Open a connection to the URL
			URL fetchUrl = new URL(url);
			urlConnection = (HttpURLConnection) fetchUrl.openConnection();
			// 2. Connect to the URL
			urlConnection.connect();
			// 3. Get the data
			iStream = urlConnection.getInputStream();
			// 4. Read the data
			BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
			StringBuffer strBuffer = new StringBuffer();
			String line = "";

			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			data = strBuffer.toString();
			reader.close();
		}
		catch (Exception e) {}
		// 5. Close the InputStream and disconnect.
		finally {
			if (iStream != null) {
				iStream.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}


	// Parsing functions

	// Parse the JSON encoded predictions received from the G Place API
	static List<HashMap<String, String>> parsePredictions(JSONObject jObject) {
		JSONArray predictionsJsonArray = null;
		try {
			predictionsJsonArray = jObject.getJSONArray("predictions");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// Extract inner JSONObjects from the whole
		int count = predictionsJsonArray.length();
		List<HashMap<String, String>> pointsList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < count; i++) {
			// A prediction missing any of the three fields is skipped; the rest are still
			// returned.
			try {
				// Extract the data from JSon!
				JSONObject jPredict = (JSONObject) predictionsJsonArray.get(i);
				HashMap<String, String> pointsMap = new HashMap<String, String>();
				pointsMap.put("description", jPredict.getString("description"));
				pointsMap.put("_id", jPredict.getString("id"));
				pointsMap.put("reference", jPredict.getString("reference"));
				pointsList.add(pointsMap);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}


		return pointsList;
	}

	// Parse the JSON encoded location details received from the G Place API
	static List<HashMap<String, String>> parseLocationResult(JSONObject jObject) {
		// Returns an empty list when the reply has no result, e.g. an error status; otherwise one
		// map. Fields that could not be read keep their defaults, 0 for lat and lng (the callers'
		// value for no coordinates) and an empty address.
		HashMap<String, String> pointsMap;
		double lat = 0, lon = 0;
		List<HashMap<String, String>> pointsList = new ArrayList<HashMap<String, String>>();
		pointsMap = new HashMap<String, String>();
		String description = "";

		try {
			JSONObject locationJSON = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
			lat = locationJSON.getDouble("lat");
			lon = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lng");
			description = jObject.getJSONObject("result").getString("formatted_address");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (!jObject.has("result")) {
			return pointsList;
		}

		// Coordinates are stored as text, e.g. 12.5 as "12.5", and parsed back with
		// Double.parseDouble.
		pointsMap.put("lat", Double.toString(lat));
		pointsMap.put("lng", Double.toString(lon));
		pointsMap.put("formatted_address", description);

		pointsList.add(pointsMap);
		return pointsList;
	}

}
