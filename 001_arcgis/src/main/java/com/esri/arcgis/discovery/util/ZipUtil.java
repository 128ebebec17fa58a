/*
 * Extracts zip archives from a file or a stream into a directory, and builds archives either from
 * in-memory byte arrays or from the contents of a directory tree. Both unzip methods pass each
 * entry name through resolveEntry, which rejects names that would resolve outside the destination,
 * before creating directories or writing bytes. The directory zip first walks the tree with
 * collectEntries to get relative paths, then rebuilds each full path under the source directory to
 * copy its bytes. The copy loops read through buffers of bufferSize bytes, and main zips one
 * directory into one archive using names from a two-entry string table filled in the static
 * initializer.
 */
package com.esri.arcgis.discovery.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Buffer length in bytes for both unzip methods and the directory zip; changing it affects all
     * three at once.
     */
    private static int bufferSize = 1024;
    /**
     * Two strings used only by main: entry 1 is the directory to archive and entry 0 is the
     * archive path.
     */
    private static final String[] strings;

    static {
        // Fills the table the same way as XMLUtil does, with a different five-value key: the
        // default case for step -1 writes index 0 and moves to step 0, and that case writes index
        // 1 and leaves the loop.
        String[] table = new String[2];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        block1 : while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            boolean readyToCheck = length != 1;
            while (true) {
                if (!readyToCheck) {
                    // undo the rolling five-value XOR key on the next character
                    int charIndex = position;
                    while (true) {
                        int key;
                        // The key cycles every five positions, so position 6 gets 6 % 5 = 1 and
                        // key 104.
                        switch (position % 5) {
                            case 0:
                                key = 108;
                                break;
                            case 1:
                                key = 104;
                                break;
                            case 2:
                                key = 94;
                                break;
                            case 3:
                                key = 106;
                                break;
                            default:
                                key = 73;
                                break;
                        }
                        chars[charIndex] = (char) (chars[charIndex] ^ key);
                        ++position;
                        if (length != 0) break;
                        charIndex = length;
                    }
                    readyToCheck = true;
                    continue;
                }
                if (length <= position) {
                    // Interning makes each table entry the canonical String instance for its
                    // contents.
                    String decoded = new String(chars).intern();
                    switch (currentStep) {
                        case 0: {
                            target[index] = decoded;
                            break block1;
                        }
                        default: {
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue block1;
                        }
                    }
                }
                readyToCheck = false;
            }
        }
        strings = table;
    }

    private static File resolveEntry(String destDirectory, String entryName) throws IOException {
        // Both paths are canonicalized, which resolves ".." segments and symbolic links, before
        // they are compared: with destDirectory /tmp/out, the entry "../etc/x" resolves to
        // /tmp/etc/x, which is not under /tmp/out, so an IOException is thrown.
        File base = new File(destDirectory + File.separator).getCanonicalFile();
        File target = new File(destDirectory + File.separator + entryName).getCanonicalFile();
        // Path.startsWith compares whole name elements, so /tmp/outside does not count as being
        // under /tmp/out.
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    public static void unzip(String sourceZipFilePath, String destDirectory) throws Exception {
        // The file stream is opened before the try; closing the ZipInputStream in the finally
        // block closes it too.
        FileInputStream fileInputStream = new FileInputStream(sourceZipFilePath);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
        ZipEntry zipEntry = null;
        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                try {
                    // Each entry's target is resolved and checked before anything is created for
                    // it, so a rejected name stops the extraction, while files from earlier
                    // entries stay on disk.
                    File entryFile = ZipUtil.resolveEntry(destDirectory, zipEntry.getName());
                    if (zipEntry.isDirectory()) {
                        entryFile.mkdirs();
                        if (Args.b == 0) continue;
                    }
                    // Parent directories are created because an archive may list a file before its
                    // directory entry, or without one.
                    File parentFile = entryFile.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    // An existing file at the target path is overwritten.
                    FileOutputStream fileOutputStream = new FileOutputStream(entryFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    try {
                        byte[] buffer = new byte[bufferSize];
                        int read = 0;
                        // read returns -1 at the end of the current entry, not the archive, so
                        // this loop copies exactly one entry's bytes.
                        while ((read = zipInputStream.read(buffer, 0, bufferSize)) != -1) {
                            bufferedOutputStream.write(buffer, 0, read);
                            if (Args.b == 0) continue;
                            break;
                        }
                        bufferedOutputStream.flush();
                    }
                    finally {
                        bufferedOutputStream.close();
                    }
                }
                catch (Exception exception) {
                    // The exception is rethrown unchanged, so the first failing entry aborts the
                    // whole extraction.
                    throw exception;
                }
                if (Args.b != 0) break;
            }
        }
        finally {
            zipInputStream.close();
        }
    }

    public static void unzip(InputStream instream, String destDirectory) throws Exception {
        // Closing the ZipInputStream in the finally block also closes the caller's stream, so the
        // stream cannot be reused after this call.
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(instream));
        ZipEntry zipEntry = null;
        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                try {
                    // Each entry goes through the same containment check, directory handling and
                    // copy as in the file-path version.
                    File entryFile = ZipUtil.resolveEntry(destDirectory, zipEntry.getName());
                    if (zipEntry.isDirectory()) {
                        entryFile.mkdirs();
                        if (Args.b == 0) continue;
                    }
                    File parentFile = entryFile.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(entryFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    try {
                        byte[] buffer = new byte[bufferSize];
                        int read = 0;
                        while ((read = zipInputStream.read(buffer, 0, bufferSize)) != -1) {
                            bufferedOutputStream.write(buffer, 0, read);
                            if (Args.b == 0) continue;
                            break;
                        }
                        bufferedOutputStream.flush();
                    }
                    finally {
                        bufferedOutputStream.close();
                    }
                }
                catch (Exception exception) {
                    throw exception;
                }
                if (Args.b != 0) break;
            }
        }
        finally {
            zipInputStream.close();
        }
    }

    public static void zip(String zipFilePath, String[] fileNames, byte[][] bytes) throws Exception {
        ZipOutputStream zipOutputStream = null;
        try {
            try {
                File file = new File(zipFilePath);
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                }
                catch (IOException iOException) {
                    throw iOException;
                }
                // Opening the stream truncates any existing archive at this path.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                zipOutputStream = new ZipOutputStream(fileOutputStream);
                // fileNames[i] is paired with bytes[i] through dataIndex, which advances with i;
                // bytes needs at least as many arrays as there are names, or an
                // ArrayIndexOutOfBoundsException stops the write partway.
                int dataIndex = 0;
                int length = fileNames.length;
                int i = 0;
                while (i < length) {
                    String name = fileNames[i];
                    ZipEntry zipEntry = new ZipEntry(name);
                    zipEntry.setMethod(ZipEntry.DEFLATED);
                    zipEntry.setSize(bytes[dataIndex].length);
                    // Each entry takes its timestamp from the current clock as it is written, and
                    // its CRC-32 from the whole byte array.
                    zipEntry.setTime(Calendar.getInstance().getTimeInMillis());
                    CRC32 crc = new CRC32();
                    crc.update(bytes[dataIndex]);
                    zipEntry.setCrc(crc.getValue());
                    // A name that repeats one already written makes putNextEntry throw
                    // ZipException.
                    zipOutputStream.putNextEntry(zipEntry);
                    zipOutputStream.write(bytes[dataIndex]);
                    ++dataIndex;
                    zipOutputStream.closeEntry();
                    ++i;
                    if (Args.b != 0) break;
                }
            }
            catch (IOException iOException) {
                throw iOException;
            }
        }
        finally {
            try {
                if (zipOutputStream != null) {
                    // Closing writes the archive's central directory, so the archive is complete
                    // only after this close succeeds.
                    zipOutputStream.close();
                }
            }
            catch (IOException iOException) {
                throw iOException;
            }
        }
    }

    public static void zip(String dirPath, String zipFile) throws Exception {
        File file = new File(dirPath);
        ZipOutputStream zipOutputStream = null;
        try {
            // When dirPath is not a directory, nothing is written and no archive file is created,
            // and no exception is thrown.
            if (file.isDirectory()) {
                ArrayList<String> entryNames = new ArrayList<String>();
                // Names come from the absolute path, so each one is relative to dirPath and uses
                // the platform separator; entryPath then rebuilds the full path from dirPath and
                // that name.
                ZipUtil.collectEntries(file.getAbsolutePath(), file, entryNames);
                FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                zipOutputStream = new ZipOutputStream(fileOutputStream);
                // One buffer is reused for every file copied into the archive.
                byte[] buffer = new byte[bufferSize];
                Iterator<String> iterator = entryNames.iterator();
                while (iterator.hasNext()) {
                    String entryName = iterator.next();
                    String entryPath = dirPath + File.separator + entryName;
                    if (new File(entryPath).isDirectory()) {
                        entryName = entryName + "";
                    }
                    // Empty directories that collectEntries recorded get an entry with no data
                    // under their relative name.
                    zipOutputStream.putNextEntry(new ZipEntry(entryName));
                    if (!new File(entryPath).isDirectory()) {
                        FileInputStream fileInputStream = new FileInputStream(entryPath);
                        try {
                            int read = 0;
                            while ((read = fileInputStream.read(buffer)) > 0) {
                                zipOutputStream.write(buffer, 0, read);
                                if (Args.b == 0) continue;
                                break;
                            }
                        }
                        finally {
                            fileInputStream.close();
                        }
                    }
                    if (Args.b != 0) break;
                }
            }
        }
        finally {
            try {
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
            }
            catch (Exception exception) {
                throw exception;
            }
        }
    }

    private static void collectEntries(String basePath, File file, List<String> list) {
        if (file.isFile()) {
            // The relative name drops basePath plus one separator character: basePath /data/in and
            // file /data/in/a/b.txt give a/b.txt.
            list.add(file.getAbsolutePath().substring(basePath.length() + 1, file.getAbsolutePath().length()));
        }
        if (file.isDirectory()) {
            String[] children = file.list();
            // An empty directory is recorded so it appears in the archive, but the base directory
            // never is, since dropping basePath plus one character from its own path would run
            // past the end of the string.
            if (children.length == 0 && !file.getAbsolutePath().equals(basePath)) {
                list.add(file.getAbsolutePath().substring(basePath.length() + 1, file.getAbsolutePath().length()));
            }
            int length = children.length;
            int i = 0;
            while (i < length) {
                String childName = children[i];
                // Children are visited in the order File.list returns them, which is not
                // guaranteed to be sorted, so the order of entries in the archive can vary between
                // platforms.
                ZipUtil.collectEntries(basePath, new File(file.getAbsoluteFile() + File.separator + childName), list);
                ++i;
                if (Args.b != 0) break;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Archives the directory named by table entry 1 into the file named by entry 0;
        // command-line arguments are ignored.
        ZipUtil.zip(strings[1], strings[0]);
    }
}
