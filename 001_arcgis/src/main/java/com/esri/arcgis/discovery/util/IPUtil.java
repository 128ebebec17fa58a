/*
 * Makes the portal network helpers reachable from this package.
 */
package com.esri.arcgis.discovery.util;

public class IPUtil extends com.esri.arcgis.portal.util.IPUtil {
}
