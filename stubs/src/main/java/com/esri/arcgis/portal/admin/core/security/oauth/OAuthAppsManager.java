// Stand-in for the portal admin core's OAuth apps manager: the apps it is given, by app id.
package com.esri.arcgis.portal.admin.core.security.oauth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthAppsManager {
  private final Map<String, AppsInfo> apps = new ConcurrentHashMap<String, AppsInfo>();

  public void setAppsInfo(String appId, AppsInfo info) {
    apps.put(appId, info);
  }

  public AppsInfo queryAppsInfo(String appId, String filter) {
    return apps.get(appId);
  }
}
