/*
 * Exposes the portal Args helpers under this package.
 */
package com.esri.arcgis.discovery.util;

public class Args extends com.esri.arcgis.portal.util.Args {
    public static int b;
}
