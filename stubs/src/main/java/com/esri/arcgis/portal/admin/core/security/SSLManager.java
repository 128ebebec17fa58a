// Stand-in for the portal admin core's SSL manager: the name of its default keystore file.
package com.esri.arcgis.portal.admin.core.security;

public class SSLManager {
  public static final String DEFAULT_KS_FILE = "keystore.jks";
}
