// Stand-in for the portal admin core's licence information: registered users against the licensed maximum.
package com.esri.arcgis.portal.admin.core.system;

public class LicenseInfo {
  private final int currentRegisteredUsers;
  private final int maxRegisteredUsers;

  public LicenseInfo(int currentRegisteredUsers, int maxRegisteredUsers) {
    this.currentRegisteredUsers = currentRegisteredUsers;
    this.maxRegisteredUsers = maxRegisteredUsers;
  }

  public int getCurrentRegisteredUsers() {
    return currentRegisteredUsers;
  }

  public int getMaxRegisteredUsers() {
    return maxRegisteredUsers;
  }
}
