// Stand-in for the Facebook Gaming Services SDK, not the real one.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final JSONArray array;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject object, JSONArray array, FacebookRequestError error) {
        this.object = object;
        this.array = array;
        this.error = error;
    }

    public FacebookRequestError getError() { return error; }
    public JSONObject getJSONObject() { return object; }
    public JSONArray getJSONArray() { return array; }

    @Override
    public String toString() {
        return "{Response: graphObject: " + (object != null ? object : array) + ", error: " + error + "}";
    }
}
