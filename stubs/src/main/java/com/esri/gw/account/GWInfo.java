// Stand-in for the gateway's own information, which it reloads on init.
package com.esri.gw.account;

public class GWInfo {
  public void init() {
  }
}
