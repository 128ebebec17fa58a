// Stand-in for the portal admin core's record of a registered web adaptor.
package com.esri.arcgis.portal.admin.core.system;

public class WebAdaptor {
  private final String url;
  private final int httpPort;
  private final int httpsPort;

  public WebAdaptor(String url, int httpPort, int httpsPort) {
    this.url = url;
    this.httpPort = httpPort;
    this.httpsPort = httpsPort;
  }

  public String getURL() {
    return url;
  }

  public int getHttpPort() {
    return httpPort;
  }

  public int getHttpsPort() {
    return httpsPort;
  }
}
