/*
 * Builds a JAR archive in memory from a map of entry names to text contents and returns its bytes.
 * createEJBJarFile gets a manifest from createManifest, which parses manifest text from the shared
 * strings table, then writes one entry per map key to a JarOutputStream over a byte buffer.
 */
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Utility which creates a JAR file in memory
 */
public class JarUtil {
    private static final String strings[] = { "", "", "", "" };

    /**
     * Entries are written in the map's key-set iteration order; a null content value fails when it
     * is encoded.
     */
    public static byte[] createEJBJarFile(Map<String, String> filesToBeJarred) throws Exception
    {
        JarOutputStream out = null;
        try {
            Manifest mf = createManifest();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new JarOutputStream(bos,mf);

            Set<String> fileNames = filesToBeJarred.keySet();
            for (String className : fileNames) {
                // strings[3] is prepended to every key to form the entry path.
                JarEntry entry = new JarEntry(strings[3] + className);
                out.putNextEntry(entry);
                String fileContent = filesToBeJarred.get(className);
                byte[] data = fileContent.getBytes(Charset.forName(strings[2]));
                out.write(data, 0, data.length);
                out.closeEntry();
            }
            out.flush();
            // finish writes the archive's closing directory so the buffer is complete before
            // toByteArray runs.
            out.finish();
            return bos.toByteArray();
        } finally {
            if (out != null) out.close();
        }
    }

    private static Manifest createManifest() throws Exception {
        InputStream mfStream=null;
        try {
            StringBuffer strBuffer = new StringBuffer();

            strBuffer.append(strings[0]);

            // The text is encoded with the charset named by strings[1], then parsed by the
            // Manifest constructor.
            mfStream = new ByteArrayInputStream(strBuffer.toString().getBytes(strings[1]));
            Manifest manifest = new Manifest(mfStream);
            return manifest;
        } finally {
            if (mfStream != null) mfStream.close();
        }
    }
}
