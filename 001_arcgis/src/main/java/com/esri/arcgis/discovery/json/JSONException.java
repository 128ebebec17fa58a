/*
 * Unchecked, like org.json's JSONException, and thrown by this package's JSON types.
 */
package com.esri.arcgis.discovery.json;

public class JSONException extends org.json.JSONException {
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
