// Stand-in for the gateway's cache manager interface: the call the gateway makes to clear its caches.
package com.esri.gw;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface GWCacheManager {
  void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest);
}
