/*
 * Runs as its own thread, copying up to 1024 bytes at a time from in to out until the end of the
 * stream, then flushes.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies an input stream to an output stream until the input ends.
 */
public class Pipe extends Thread {
    private final InputStream in;
    private final OutputStream out;

    public Pipe(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Neither stream is closed here; the caller keeps ownership of both.
                out.write(buffer, 0, n);
            }
            out.flush();
        } catch (IOException e) {
            // the process went away: nothing more to copy
        }
    }
}
