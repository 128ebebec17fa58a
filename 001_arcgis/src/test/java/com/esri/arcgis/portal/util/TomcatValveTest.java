/*
 * Starts an embedded Tomcat on the loopback address, with one servlet mapped to every path and a
 * TomcatValve added to the host's pipeline. It checks that adding the valve alone creates the pid
 * file named by this process's id. It also checks that a real HTTP request still reaches the
 * servlet through the valve. The server is stopped and destroyed in a finally block, so a failed
 * assertion does not leave it running.
 */
package com.esri.arcgis.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TomcatValveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aRequestPassesThroughTheValveAndTheValveWritesThePidFile() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.getRoot().getPath());
        tomcat.setHostname("127.0.0.1");
        // Port 0 lets the system choose a free port; the chosen one is read back with getLocalPort
        // after start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "hello", new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().write("behind the valve");
            }
        });
        context.addServletMappingDecoded("/*", "hello");
        File pidFile = new File(PathFinder.getPidsDir(false), ProcessUtil.getProcessID());
        // Deleting any earlier file first means the exists check proves the valve's construction
        // or addition wrote it, before start is called.
        pidFile.delete();
        tomcat.getHost().getPipeline().addValve(new TomcatValve());
        assertTrue(pidFile.exists());
        tomcat.start();
        try {
            // Any path works, because the servlet is mapped to every path in the root context.
            URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/x");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                assertEquals("behind the valve", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
