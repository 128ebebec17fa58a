// Stand-in for the portal admin core's site manager: an in-memory site whose state the caller sets.
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;

public class SiteManager {
  private static final SiteManager INSTANCE = new SiteManager();

  private volatile boolean siteInitialized = false;
  private final SiteSecurityManager securityManager = new SiteSecurityManager();
  private final SystemManager systemManager = new SystemManager();

  public static SiteManager getInstance() {
    return INSTANCE;
  }

  public boolean isSiteInitialized() {
    return siteInitialized;
  }

  public void setSiteInitialized(boolean siteInitialized) {
    this.siteInitialized = siteInitialized;
  }

  public SiteSecurityManager getSiteSecurityManager() {
    return securityManager;
  }

  public SystemManager getSystemManager() {
    return systemManager;
  }
}
