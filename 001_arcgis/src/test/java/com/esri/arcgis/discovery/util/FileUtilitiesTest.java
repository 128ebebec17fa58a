/*
 * Exercises three file-based helpers under a JUnit temporary folder. ETagUtil writes an eTag for a
 * named file in a folder and reads or compares it. LockManager hands out locks that are counted by
 * addRef and release, and a global lock shows as a file at the given path while held.
 * EJBRunningTable keeps a folder of files, each holding a context id.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilitiesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eTagsAreWrittenReadAndCompared() throws Exception {
        String dir = tmp.getRoot().getPath();
        assertFalse(ETagUtil.eTagExists(dir, "service.json"));
        // Before any eTag is written, a comparison answers false even for an arbitrary value, so a
        // missing eTag never counts as equal.
        assertFalse(ETagUtil.areETagsEqual(dir, "service.json", 1L));
        long eTag = ETagUtil.writeETag(dir, "service.json");
        assertTrue(ETagUtil.eTagExists(dir, "service.json"));
        assertEquals(eTag, ETagUtil.readETag(dir, "service.json"));
        assertTrue(ETagUtil.areETagsEqual(dir, "service.json", eTag));
        assertFalse(ETagUtil.areETagsEqual(dir, "service.json", eTag + 1));
    }

    @Test
    public void aGlobalLockTakenTwiceIsHeldUntilReleasedTwice() throws Exception {
        String path = new File(tmp.getRoot(), "table").getPath();
        Lock lock = LockManager.globalLock(path, 1000);
        // The count goes to 1 on taking, 2 after addRef and back to 1 after one release. The lock
        // file stays and a write lock on the same path is refused with null until the count
        // reaches 0. At 0 the file is removed and a new write lock can be taken.
        assertEquals(2, lock.addRef());
        assertEquals(1, lock.release());
        assertTrue(new File(path).exists());
        assertNull(LockManager.tryWriteLock(path));
        assertEquals(0, lock.release());
        assertFalse(new File(path).exists());

        Lock again = LockManager.tryWriteLock(path);
        assertEquals(0, again.release());
    }

    @Test
    public void aReadLockIsGranted() throws Exception {
        Lock lock = LockManager.readLock(new File(tmp.getRoot(), "data").getPath(), 1000);
        assertEquals(0, lock.release());
    }

    @Test
    public void aRunningTableListsTheContextIdsOfItsFilesAlone() throws Exception {
        EJBRunningTable table = new EJBRunningTable(null, "svc", "MapServer");
        table.createTable();
        File dir = new File(table.tablePath);
        Files.write(new File(dir, "instance1").toPath(), "ctx1".getBytes(StandardCharsets.UTF_8));
        // getContextIDs must read plain files only: the subfolder created beside the instance file
        // is left out, so the result holds the single id.
        new File(dir, "recycling").mkdir();
        assertArrayEquals(new String[] { "ctx1" }, table.getContextIDs());
        table.deleteTable();
    }
}
