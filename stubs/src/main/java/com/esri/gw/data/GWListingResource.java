// Stand-in for the gateway's marketplace listing: the item it lists.
package com.esri.gw.data;

public class GWListingResource {
  private final Item item;

  public GWListingResource(String itemId) {
    this.item = new Item(itemId);
  }

  public Item getItem() {
    return item;
  }

  public static class Item {
    private final String id;

    Item(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
