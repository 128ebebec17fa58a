/*
 * Detects Windows from the prefix of the running JVM's os.name.
 */
package com.esri.arcgis.portal.util;

public class OSUtil {
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
