// Stand-in for the gateway's registered app: the item it belongs to.
package com.esri.gw.data;

public class GWRegisteredApp {
  private final String itemId;

  public GWRegisteredApp(String itemId) {
    this.itemId = itemId;
  }

  public String getItemId() {
    return itemId;
  }
}
