/*
 * Network helpers for this machine: its canonical host name and whether a port is free.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

public class IPUtil {

    /**
     * Returns this machine's fully qualified name.
     */
    public static String getFQLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }

    /**
     * Returns true when a server socket can bind the port.
     */
    public static boolean isPortAvailable(int port) {
        // Binds on all addresses and closes at once, so the answer is only a snapshot and another
        // process can take the port right after. Port 0 binds any free port, so it reports true.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
