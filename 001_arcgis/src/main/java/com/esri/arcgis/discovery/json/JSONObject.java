/*
 * Subclass of org.json's object that turns nested objects and arrays into this package's types,
 * either while parsing through Tokener or, for values built elsewhere, by re-parsing their text in
 * of. getInt and valueToString rethrow org.json's exception as this package's JSONException,
 * keeping only the message.
 */
package com.esri.arcgis.discovery.json;

import java.util.Map;

/**
 * The project's JSON object, handing on to org.json: objects and arrays read from
 * text, and those its accessors hand back, are of this package's types.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        // Parses through Tokener, so nested values are built as this package's types from the
        // start.
        this(new Tokener(source));
    }

    public JSONObject(Map<?, ?> map) {
        super(map);
    }

    JSONObject(org.json.JSONTokener x) {
        super(x);
    }

    public static String valueToString(Object value) {
        try {
            return org.json.JSONObject.valueToString(value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return of(super.getJSONObject(key));
    }

    @Override
    public JSONObject optJSONObject(String key) {
        return of(super.optJSONObject(key));
    }

    @Override
    public JSONArray optJSONArray(String key) {
        return JSONArray.of(super.optJSONArray(key));
    }

    @Override
    public int getInt(String key) {
        try {
            return super.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    static JSONObject of(org.json.JSONObject o) {
        // Converting costs a full print and parse of the object; an instance already of this type,
        // or null, passes through unchanged.
        return o == null || o instanceof JSONObject ? (JSONObject) o : new JSONObject(o.toString());
    }

    /** Reads nested objects and arrays as this package's types. */
    static class Tokener extends org.json.JSONTokener {
        Tokener(String source) {
            super(source);
        }

        @Override
        public Object nextValue() {
            // Peeks at the next non-blank character and pushes it back, so the chosen constructor
            // reads the value from its opening bracket.
            char c = nextClean();
            back();
            if (c == '{') return new JSONObject(this);
            if (c == '[') return new JSONArray(this);
            return super.nextValue();
        }
    }
}
