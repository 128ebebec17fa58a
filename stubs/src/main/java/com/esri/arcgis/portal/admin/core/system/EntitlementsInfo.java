// Stand-in for the portal admin core's entitlements: the list of entitlement JSON objects.
package com.esri.arcgis.portal.admin.core.system;

import java.util.List;

public class EntitlementsInfo {
  private final List entitlements;

  public EntitlementsInfo(List entitlements) {
    this.entitlements = entitlements;
  }

  public List getEntitlements() {
    return entitlements;
  }
}
