/*
 * Array half of the package's JSON wrappers, used together with JSONObject.
 */
package com.esri.arcgis.discovery.json;

/**
 * The project's JSON array, handing on to org.json; the objects it hands back are of this package's type.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    JSONArray(org.json.JSONTokener x) {
        super(x);
    }

    @Override
    public JSONObject getJSONObject(int index) {
        return JSONObject.of(super.getJSONObject(index));
    }

    /**
     * Returns an instance that is already of this type, or null, unchanged. Any other array is
     * re-parsed from its text through JSONObject.Tokener, so nested values become this package's
     * types too.
     */
    static JSONArray of(org.json.JSONArray a) {
        return a == null || a instanceof JSONArray ? (JSONArray) a : new JSONArray(new JSONObject.Tokener(a.toString()));
    }
}
