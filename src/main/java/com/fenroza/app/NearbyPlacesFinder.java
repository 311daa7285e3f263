/*
 * Fetches a JSON document over HTTP on a background thread, turns each entry of its results array
 * into a GooglePlaceData and hands the list to the listener on the main thread. NearbySearchTask
 * drives the flow: doInBackground passes the URL to fetchNearby, which calls fetchUrl and then
 * parseResults, and onPostExecute delivers the outcome. A failure along the way comes back as a
 * null result, which becomes onNoResults.
 */
package com.fenroza.app;

import android.os.AsyncTask;

import com.fenroza.app.datamodel.GooglePlaceData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyPlacesFinder {
	/**
	 * May be null; both callbacks check it before calling.
	 */
	NearbyPlacesListener listener;
	private String radius = "500"; // The initial radius
	public String type = "cafe"; // sample
	public NearbySearchTask task;


	public interface NearbyPlacesListener {
		public void onNoResults();

		public void onPlacesFound(List<GooglePlaceData> place_data);
	}

	public NearbyPlacesFinder(NearbyPlacesListener listener) {
		this.listener = listener;
	}


	/*
	 * AsyncTask Subclass for retrieving nearby places in background
	 */
	public final class NearbySearchTask extends AsyncTask {
		JSONObject response;

		// Fetch nearby places in the background from the given URL
		private List<GooglePlaceData> fetchNearby(String... data) {

			try {
				// fetchUrl returns an empty string when the request fails, so the JSONObject
				// constructor throws JSONException and this method returns null.
				String jsonData = fetchUrl(data[0]);
				response = new JSONObject(jsonData);
				return parseResults(response);
			}
			catch (IOException badIO) {

			}
			catch (JSONException badJSON) {
				badJSON.printStackTrace();
			}
			return null;
		}



		// Post the parsed places back to the listener on the main thread.
		// Parsing is not done here, but inside the fetch level
		@Override
		protected void onPostExecute(Object result) {
			List<GooglePlaceData> result_list = (List<GooglePlaceData>) result;
			// Only null counts as no results; a reply whose results array is empty still reaches
			// onPlacesFound with an empty list.
			if (result_list == null) {
				if (listener != null) listener.onNoResults();
				return;
			}
			if (listener != null) {
				listener.onPlacesFound(result_list);
			}
		}


		@Override
		protected Object doInBackground(Object[] params) {
			// The cast needs the argument array itself to be a String[], so execute must be passed
			// a String[] rather than loose strings.
			String[] urls = (String[]) params;
			return fetchNearby(urls);
		}
	}



	// USE THESE TO FETCH DATA
	static String fetchUrl(String inurl) throws IOException {
		InputStream is = null;
		String data = "";
		HttpURLConnection conn = null;

		try {
			URL url = new URL(inurl);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			is = conn.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();

			String line = "";
			// readLine drops the line breaks, so the lines are joined without separators, which
			// leaves the JSON unchanged.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();
			br.close();

		}
		catch (Exception e) {

		}
		finally {
			if (is != null) {
				is.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return data;
	}


	// PARSING FUNCTIONS

	static List<GooglePlaceData> parseResults(JSONObject jobject) {
		List<GooglePlaceData> place_list = new ArrayList<GooglePlaceData>();

		try {
			// If results is missing or an entry fails, the places parsed before the error are kept
			// and returned.
			JSONArray results_array = jobject.getJSONArray("results");

			for (int i = 0; i < results_array.length(); i++) {
				GooglePlaceData place_data = new GooglePlaceData((JSONObject) results_array.get(i));
				place_list.add(place_data);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return place_list;
	}

}
