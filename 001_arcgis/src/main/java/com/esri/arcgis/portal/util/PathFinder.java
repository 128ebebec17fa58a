/*
 * Every lookup resolves the install folder again, so a change to install.dir takes effect on the
 * next call. Folders are made only where create is true.
 */
package com.esri.arcgis.portal.util;

import java.io.File;

/**
 * Finds the install folder and the folders below it. The install folder is the system
 * property install.dir, or the working folder when it is not set.
 */
public class PathFinder {
    public static final String HOME_PROPERTY = "install.dir";

    public static String getArcGISHomeDir() {
        return new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir"))).getAbsolutePath();
    }

    public static String getEtcDir(boolean create) {
        return dir("etc", create);
    }

    public static String getPidsDir(boolean create) {
        return dir("pids", create);
    }

    public static String getRuntimeDir(boolean create) {
        return dir("runtime", create);
    }

    public static String getDefaultLogHomeDir() {
        return dir("logs", false);
    }

    public static String getFrameworkDir() {
        return dir("framework", false);
    }

    public static String getSSLDir() {
        return dir("ssl", false);
    }

    public static String toNativePath(String path) {
        // Both kinds of slash become the platform separator, so a/b\c gives a\b\c on Windows and
        // a/b/c elsewhere.
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    private static String dir(String name, boolean create) {
        File dir = new File(getArcGISHomeDir(), name);
        // Creation is best effort: the path is returned whether or not mkdirs succeeded.
        if (create) dir.mkdirs();
        return dir.getPath();
    }
}
