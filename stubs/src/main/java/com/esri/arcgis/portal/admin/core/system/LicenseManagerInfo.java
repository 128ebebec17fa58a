// Stand-in for the portal admin core's licence manager information: the JSON it is given.
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class LicenseManagerInfo {
  private final JSONObject json;

  public LicenseManagerInfo(JSONObject json) {
    this.json = json;
  }

  public JSONObject toJSON() {
    return json;
  }
}
