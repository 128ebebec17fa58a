// Stand-in for the portal admin core's security configuration: its properties, which the caller fills.
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class SecurityConfig {
  private final JSONObject properties = new JSONObject();

  public JSONObject getProperties() {
    return properties;
  }
}
