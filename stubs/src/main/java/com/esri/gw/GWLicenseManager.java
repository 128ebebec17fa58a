// Stand-in for the gateway's licence manager interface: the calls the gateway makes on the portal's licence manager.
package com.esri.gw;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;

public interface GWLicenseManager {
  void init();

  boolean isLicenseValid();

  boolean canCreateNewAccount(GWUser user);

  boolean canAccountLogin(GWUser user);

  JSONObject getLicenseManagerInfo();

  byte[] getPublicKeyForEntitlementsSignatureVerification(String licenseProviderId);

  byte[] getPrivateKeyForSigningLicenses();

  boolean isOrgEntitlementsValid(GWRegisteredApp registeredApp, String loggedInCanonicalName);

  GWDatabase getDatabase();

  void setDatabase(GWDatabase database);

  GWContent getContent();

  void setContent(GWContent content);
}
