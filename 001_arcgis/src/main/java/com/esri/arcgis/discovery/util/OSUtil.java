/*
 * Makes the portal OS check reachable from this package.
 */
package com.esri.arcgis.discovery.util;

public class OSUtil extends com.esri.arcgis.portal.util.OSUtil {
}
