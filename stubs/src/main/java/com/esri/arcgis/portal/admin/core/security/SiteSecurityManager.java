// Stand-in for the portal admin core's security manager: the site's security properties and OAuth apps, in memory.
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.core.security.oauth.OAuthAppsManager;

public class SiteSecurityManager {
  private final SecurityConfig securityConfig = new SecurityConfig();
  private final OAuthAppsManager appsManager = new OAuthAppsManager();

  public SecurityConfig getSecurityConfig() {
    return securityConfig;
  }

  public OAuthAppsManager getOAuthAppsManager() {
    return appsManager;
  }
}
