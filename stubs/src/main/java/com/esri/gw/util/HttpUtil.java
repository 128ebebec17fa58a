// Stand-in for the gateway's HTTP client helper: it keeps the trust manager for outgoing connections.
package com.esri.gw.util;

import com.esri.gw.security.GWTrustManager;

public class HttpUtil {
  private static volatile GWTrustManager trustManager;

  public static void setTrustManager(GWTrustManager manager) {
    trustManager = manager;
  }
}
