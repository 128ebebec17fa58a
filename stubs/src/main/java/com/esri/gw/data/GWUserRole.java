// Stand-in for the gateway's user roles.
package com.esri.gw.data;

public enum GWUserRole {
  account_admin, account_publisher, account_user;

  /** Returns the role of that name, or null. */
  public static GWUserRole fromString(String name) {
    for (GWUserRole role : values()) {
      if (role.name().equalsIgnoreCase(name)) return role;
    }
    return null;
  }
}
