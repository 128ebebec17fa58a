// Stand-in for the gateway's security request handler, which it reloads on init.
package com.esri.gw.security;

public class GWSecurityRequestHandlerPortalImpl {
  public void init() {
  }
}
