// Stand-in for the gateway's environment interface: the calls the gateway makes on the portal's environment.
package com.esri.gw;

public interface GWEnvironment {
  void init();

  String getHostname();

  String getProxyServerBaseUrl();

  String getProxyServerBaseHttpsUrl();

  void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled);
}
