// Stand-in for the gateway's organisation entitlements of an item: the JSON they are read from.
package com.esri.gw.data;

import com.esri.arcgis.discovery.json.JSONObject;

public class GWItemOrgEntitlements {
  private final JSONObject json;

  private GWItemOrgEntitlements(JSONObject json) {
    this.json = json;
  }

  public static GWItemOrgEntitlements fromJson(JSONObject json) {
    return new GWItemOrgEntitlements(json);
  }
}
