// Stand-in for the Facebook SDK's GraphResponse, written for this project (see GraphRequest).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    GraphResponse() {
    }

    public JSONObject getJSONObject() {
        return null;
    }
}
