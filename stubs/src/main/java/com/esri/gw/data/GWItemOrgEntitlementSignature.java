// Stand-in for the gateway's stored signature of an item's organisation entitlements.
package com.esri.gw.data;

public class GWItemOrgEntitlementSignature {
  private final String entitlementString;
  private final String signature;

  public GWItemOrgEntitlementSignature(String entitlementString, String signature) {
    this.entitlementString = entitlementString;
    this.signature = signature;
  }

  public String getEntitlementString() {
    return entitlementString;
  }

  public String getSignature() {
    return signature;
  }
}
