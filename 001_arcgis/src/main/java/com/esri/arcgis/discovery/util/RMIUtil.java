/*
 * Stores named RMI port numbers in etc/rmi.properties under the install folder.
 * writePortToRMIProperties reads the whole file, sets one key and writes everything back, so other
 * keys are kept. A missing file reads as empty properties.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the RMI ports in a properties file under the etc folder.
 */
public class RMIUtil {

    public static Properties readRMIProperties() throws IOException {
        Properties props = new Properties();
        File file = propertiesFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    public static void writePortToRMIProperties(String key, int port) throws IOException {
        Properties props = readRMIProperties();
        props.setProperty(key, String.valueOf(port));
        try (OutputStream out = new FileOutputStream(propertiesFile())) {
            props.store(out, null);
        }
    }

    private static File propertiesFile() {
        // Passing true creates the etc folder, so a first write does not fail because the folder
        // is missing.
        return new File(PathFinder.getEtcDir(true), "rmi.properties");
    }
}
