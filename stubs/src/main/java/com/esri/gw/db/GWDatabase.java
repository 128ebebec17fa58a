// Stand-in for the gateway's database: an in-memory store of users and entitlement signatures
// that answers from what it is given.
package com.esri.gw.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;

public class GWDatabase {
  private final List<GWUser> users = new CopyOnWriteArrayList<GWUser>();
  private final Map<String, GWItemOrgEntitlementSignature> signatures =
      new ConcurrentHashMap<String, GWItemOrgEntitlementSignature>();

  public void addUser(GWUser user) {
    users.add(user);
  }

  public void setItemOrgEntitlementsSignature(String itemId, GWItemOrgEntitlementSignature signature) {
    signatures.put(itemId, signature);
  }

  /** Answers at most num of the stored users of the asked role, from start on. */
  public List getAccountUsers(String accountId, int start, int num, String sortField, boolean ascending,
      String filter, String groupId, String provider, String level, GWUserRole role, String privilege) {
    List<GWUser> found = new ArrayList<GWUser>();
    for (GWUser user : users) {
      if (role == null || role == user.getRole()) found.add(user);
    }
    return found.subList(Math.min(start, found.size()), Math.min(start + num, found.size()));
  }

  public GWItemOrgEntitlementSignature getItemOrgEntitlementsSignature(String itemId, String canonicalName) {
    return signatures.get(itemId);
  }
}
