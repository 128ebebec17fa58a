// Stand-in for the portal admin core's description of a registered OAuth app.
package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.json.JSONObject;

public class AppsInfo extends JSONObject {
}
