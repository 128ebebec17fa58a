// Stand-in for the portal admin core's system manager: system properties, web adaptors,
// licence information and entitlements, kept in memory as the caller sets them.
package com.esri.arcgis.portal.admin.core.system;

import java.util.ArrayList;
import java.util.List;

public class SystemManager {
  private SystemProperties systemProperties = null;
  private WebAdaptor[] webAdaptors = new WebAdaptor[0];
  private LicenseInfo licenseInfo = null;
  private LicenseManagerInfo licenseManagerInfo = null;
  private List entitlements = new ArrayList();

  public SystemProperties getSystemProperties() {
    return systemProperties;
  }

  public void setSystemProperties(SystemProperties systemProperties) {
    this.systemProperties = systemProperties;
  }

  public WebAdaptor[] getAllWebAdaptors() {
    return webAdaptors;
  }

  public void setWebAdaptors(WebAdaptor... webAdaptors) {
    this.webAdaptors = webAdaptors;
  }

  public LicenseInfo getLicenseInfo() {
    return licenseInfo;
  }

  public void setLicenseInfo(LicenseInfo licenseInfo) {
    this.licenseInfo = licenseInfo;
  }

  public LicenseManagerInfo getLicenseManagerInfo() {
    return licenseManagerInfo;
  }

  public void setLicenseManagerInfo(LicenseManagerInfo licenseManagerInfo) {
    this.licenseManagerInfo = licenseManagerInfo;
  }

  public EntitlementsInfo getEntitlements(String filter) {
    return new EntitlementsInfo(entitlements);
  }

  /** Keeps the list it is given. */
  public void putEntitlements(String filter, List entitlements) {
    this.entitlements = entitlements;
  }
}
