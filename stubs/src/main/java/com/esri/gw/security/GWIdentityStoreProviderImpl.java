// Stand-in for the gateway's identity store provider, which it reloads on init.
package com.esri.gw.security;

public class GWIdentityStoreProviderImpl {
  public static boolean E;

  public void init() {
  }
}
