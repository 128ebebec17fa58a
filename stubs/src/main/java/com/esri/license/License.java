// Stand-in for the licence library (com.esri.license), which cannot be had here.
// It always refuses: no path, setting or caller makes canIRun succeed.
package com.esri.license;

public class License {

  public enum EsriApplication { esriArcGISPortal }

  public enum EsriFeatureCode { esriPortalStandard }

  public enum esriLicenseStatus { licenseStatusSuccess, licenseStatusNotLicensed }

  public License(String path, EsriApplication application, int version) {
  }

  public esriLicenseStatus canIRun(EsriFeatureCode feature) {
    return esriLicenseStatus.licenseStatusNotLicensed;
  }

  /** No licence is held, so there is no expiration date. */
  public String getExpirationDate(EsriFeatureCode feature) {
    return null;
  }
}
