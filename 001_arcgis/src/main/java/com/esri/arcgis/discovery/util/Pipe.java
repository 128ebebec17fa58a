/*
 * The portal Pipe under this package; its constructor only passes both streams on.
 */
package com.esri.arcgis.discovery.util;

import java.io.InputStream;
import java.io.OutputStream;

public class Pipe extends com.esri.arcgis.portal.util.Pipe {
    public Pipe(InputStream in, OutputStream out) {
        super(in, out);
    }
}
