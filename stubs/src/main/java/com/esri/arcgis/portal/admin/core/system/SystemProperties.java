// Stand-in for the portal admin core's system properties: a JSON object that the caller fills.
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class SystemProperties extends JSONObject {
}
