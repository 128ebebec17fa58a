/*
 * Makes the portal file helpers reachable from this package.
 */
package com.esri.arcgis.discovery.util;

public class FileUtil extends com.esri.arcgis.portal.util.FileUtil {
}
