/*
 * Makes the portal folder lookups reachable from this package.
 */
package com.esri.arcgis.discovery.util;

public class PathFinder extends com.esri.arcgis.portal.util.PathFinder {
}
