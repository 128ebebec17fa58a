// Stand-in for the gateway's content store: listings, registered apps, provisions and entitlement
// signatures kept in memory. The signature check accepts the signature stored for the app and refuses
// any other; the count check accepts an entitlement text whose signature was accepted for that item.
package com.esri.gw.content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;

public class GWContent {
  private final Map<String, GWListingResource> listings = new ConcurrentHashMap<String, GWListingResource>();
  private final Map<String, GWRegisteredApp> apps = new ConcurrentHashMap<String, GWRegisteredApp>();
  private final Map<String, String> signatures = new ConcurrentHashMap<String, String>();
  private final Map<String, String> acceptedTexts = new ConcurrentHashMap<String, String>();
  private final Map<String, GWItemProvision> provisions = new ConcurrentHashMap<String, GWItemProvision>();
  private final Map<String, GWItemOrgEntitlements> orgEntitlements = new ConcurrentHashMap<String, GWItemOrgEntitlements>();
  private String proxyServerBaseUrl;
  private String proxyServerBaseUrlHttps;

  public void addListing(GWListingResource listing) {
    listings.put(listing.getItem().getId(), listing);
  }

  public void addRegisteredApp(GWRegisteredApp app) {
    apps.put(app.getItemId(), app);
  }

  public void setSignature(String itemId, String signature) {
    signatures.put(itemId, signature);
  }

  public GWListingResource getListingByItemId(String itemId) {
    return listings.get(itemId);
  }

  public void provisionPurchase(GWListingResource listing, GWUser purchaser, GWItemProvision provision) {
    provisions.put(listing.getItem().getId(), provision);
  }

  public GWRegisteredApp getRegisteredApp(String itemId) {
    return apps.get(itemId);
  }

  public void provisionOrgEntitlementsVerifySignature(GWRegisteredApp app, String signature, String text)
      throws Exception {
    if (signature == null || !signature.equals(signatures.get(app.getItemId()))) {
      throw new Exception("The entitlements signature of item " + app.getItemId() + " is not valid.");
    }
    acceptedTexts.put(app.getItemId(), text);
  }

  public GWItemProvision getItemProvision(String itemId, String accountId) {
    return provisions.get(itemId);
  }

  public GWItemProvision provisionOrgEntitlements(GWListingResource listing, GWItemOrgEntitlements entitlements,
      GWItemProvision existing) {
    String itemId = listing.getItem().getId();
    orgEntitlements.put(itemId, entitlements);
    GWItemProvision provision = existing != null ? existing : new GWItemProvision();
    provisions.put(itemId, provision);
    return provision;
  }

  public boolean validateOrgEntitlementCounts(String itemId, String canonicalName, String text) {
    return text != null && text.equals(acceptedTexts.get(itemId));
  }

  public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
    this.proxyServerBaseUrl = proxyServerBaseUrl;
  }

  public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps) {
    this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
  }
}
