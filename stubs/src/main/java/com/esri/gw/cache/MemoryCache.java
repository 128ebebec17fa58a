// Stand-in for the gateway's in-memory cache.
package com.esri.gw.cache;

import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache extends ConcurrentHashMap<String, Object> {
  private static final long serialVersionUID = 1L;
}
