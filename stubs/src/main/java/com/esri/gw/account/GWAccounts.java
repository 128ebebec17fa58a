// Stand-in for the gateway's accounts service: it keeps the portal's host name.
package com.esri.gw.account;

public class GWAccounts {
  private String portalHostname;

  public void setPortalHostname(String portalHostname) {
    this.portalHostname = portalHostname;
  }
}
