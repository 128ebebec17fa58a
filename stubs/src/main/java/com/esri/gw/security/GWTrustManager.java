// Stand-in for the gateway's trust manager for its outgoing connections, which it reloads on init.
package com.esri.gw.security;

public class GWTrustManager {
  public void init() {
  }
}
