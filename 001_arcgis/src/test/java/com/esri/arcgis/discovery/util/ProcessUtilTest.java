/*
 * Runs the same checks against two ProcessUtil classes, the discovery one and the portal one,
 * using the system echo command. They cover starting a program whose output a returned thread
 * copies into a stream, and reading an integer from a command's output with a fallback. They also
 * cover collecting a command's output lines, and writing then deleting a pid file named by the
 * process id in the pids folder.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class ProcessUtilTest {

    @Test
    public void bothRunAProgramAndPipeItsOutput() throws Exception {
        String dir = System.getProperty("java.io.tmpdir");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The returned thread copies the process output into out; joining it, for at most ten
        // seconds, lets the whole line arrive before the comparison.
        Thread pipe = ProcessUtil.execProcess(dir, "echo", new String[] { "from discovery" }, true, out);
        pipe.join(10000);
        assertEquals("from discovery\n", out.toString());

        ByteArrayOutputStream portalOut = new ByteArrayOutputStream();
        pipe = com.esri.arcgis.portal.util.ProcessUtil.execProcess(dir, "echo", new String[] { "from portal" }, true, portalOut);
        pipe.join(10000);
        assertEquals("from portal\n", portalOut.toString());
    }

    @Test
    public void bothReadANumberThatACommandPrints() {
        // runIntCommand answers the parsed output when it is a number. It answers the given
        // default, -1, when the output is not a number or the program cannot be started.
        assertEquals(42, ProcessUtil.runIntCommand(new String[] { "echo", "42" }, -1));
        assertEquals(-1, ProcessUtil.runIntCommand(new String[] { "echo", "many" }, -1));
        assertEquals(7, com.esri.arcgis.portal.util.ProcessUtil.runIntCommand(new String[] { "echo", "7" }, -1));
        assertEquals(-1, com.esri.arcgis.portal.util.ProcessUtil.runIntCommand(new String[] { "no-such-program" }, -1));
    }

    @Test
    public void bothRunACommandAndWaitForAllItsLines() {
        // Twenty runs make it more likely that a result returned before every output line is read
        // shows up as an empty or partial list.
        for (int run = 0; run < 20; run++) {
            assertEquals("[line" + run + "]", ProcessUtil.runCommand("echo line" + run));
            assertEquals("[line" + run + "]", com.esri.arcgis.portal.util.ProcessUtil.runCommand("echo line" + run));
        }
    }

    @Test
    public void bothWriteAndRemoveThePidFile() throws Exception {
        // writePidFile returns the file's name, the process id, and stores the given text as its
        // content; deletePidFile answers true once the file is gone.
        String pid = ProcessUtil.writePidFile("service");
        File file = new File(PathFinder.getPidsDir(false), pid);
        assertEquals("service", FileUtil.readFileAsString(file.getPath()));
        assertTrue(ProcessUtil.deletePidFile());
        assertFalse(file.exists());

        pid = com.esri.arcgis.portal.util.ProcessUtil.writePidFile("portal");
        file = new File(PathFinder.getPidsDir(false), pid);
        assertEquals("portal", FileUtil.readFileAsString(file.getPath()));
        assertTrue(com.esri.arcgis.portal.util.ProcessUtil.deletePidFile());
        assertFalse(file.exists());
    }
}
