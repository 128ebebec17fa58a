/*
 * Extracts zip archives into a directory, and builds archives either from in-memory byte arrays or
 * from a directory tree. Both unzip overloads stream each entry in bufferSize chunks and pass
 * every entry name through entryFile, which resolves it against the destination and throws if the
 * canonical result lies outside it. Directory zipping first walks the tree with addEntries to
 * collect relative paths, then writes one entry per path and copies file contents. The strings
 * table, decoded at class load, supplies only the two arguments used by main.
 */
package com.esri.arcgis.portal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Chunk size for every copy loop in the class; it is a non-final static, so changing it
     * affects all later calls.
     */
    private static int bufferSize = 1024;
    private static final String[] strings;

    // the string table is stored encoded and decoded once at class load
    static {
        String[] encoded = { "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Extracts entries in archive order: directory entries become directories, and file entries
     * are written after their parent directories exist, overwriting any file already there. Any
     * exception, including entryFile's rejection, stops extraction and leaves files already
     * written in place. Closing the zip stream in the finally also closes the file stream beneath
     * it.
     */
    public static void unzip(String sourceZipFilePath, String destDirectory) throws Exception {
        FileInputStream fi = new FileInputStream(sourceZipFilePath);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fi));
        ZipEntry entry = null;

        try {
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    entryFile(destDirectory, entry).mkdirs();
                    continue;
                }

                File newFile = entryFile(destDirectory, entry);
                File newFileParent = newFile.getParentFile();

                // Needed for archives that list a file without an earlier entry for its directory.
                if (!newFileParent.exists()) {
                    newFileParent.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(newFile);
                BufferedOutputStream destination = new BufferedOutputStream(fos);

                try {
                    int count;
                    byte[] buff = new byte[bufferSize];

                    // ZipInputStream.read returns -1 at the end of the current entry, not the
                    // archive, so this loop copies exactly one entry.
                    while ((count = zipInputStream.read(buff, 0, bufferSize)) != -1) {
                        destination.write(buff, 0, count);
                    }

                    destination.flush();
                } finally {
                    destination.close();
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    /**
     * Extracts the same way as the path overload; closing the wrapping ZipInputStream at the end
     * also closes the caller's stream.
     */
    public static void unzip(InputStream instream, String destDirectory) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(instream));
        ZipEntry entry = null;

        try {
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    entryFile(destDirectory, entry).mkdirs();
                    continue;
                }

                File newFile = entryFile(destDirectory, entry);
                File newFileParent = newFile.getParentFile();

                if (!newFileParent.exists()) {
                    newFileParent.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(newFile);
                BufferedOutputStream destination = new BufferedOutputStream(fos);

                try {
                    int count;
                    byte[] buff = new byte[bufferSize];

                    while ((count = zipInputStream.read(buff, 0, bufferSize)) != -1) {
                        destination.write(buff, 0, count);
                    }

                    destination.flush();
                } finally {
                    destination.close();
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    /**
     * Writes fileNames[i] with the contents of bytes[i] as DEFLATED entries stamped with the
     * current time. The arrays are parallel, so a bytes array shorter than fileNames throws
     * ArrayIndexOutOfBoundsException partway through. Size and CRC are computed up front from each
     * full array. An existing archive at zipFilePath is replaced, not appended to.
     */
    public static void zip(String zipFilePath, String[] fileNames, byte[][] bytes) throws Exception {
        ZipOutputStream zout = null;

        try {
            File file = new File(zipFilePath);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fout = new FileOutputStream(file);
            zout = new ZipOutputStream(fout);

            int i = 0;

            for (String fileName : fileNames) {
                ZipEntry e = new ZipEntry(fileName);
                e.setMethod(ZipEntry.DEFLATED);
                e.setSize(bytes[i].length);
                e.setTime(Calendar.getInstance().getTimeInMillis());

                CRC32 crc = new CRC32();
                // i is advanced here, so the write below uses bytes[i - 1], the same array that
                // was checksummed.
                crc.update(bytes[i++]);
                e.setCrc(crc.getValue());

                zout.putNextEntry(e);
                zout.write(bytes[i - 1]);
                zout.closeEntry();
            }

        } finally {
            if (zout != null) {
                zout.close();
            }
        }
    }

    /**
     * Archives the contents of dirPath, not the directory itself, using paths relative to dirPath
     * as entry names. If dirPath is not a directory, nothing is written and no output file is
     * created. Each collected relative path is joined back onto dirPath to reopen the file.
     */
    public static void zip(String dirPath, String zipFile) throws Exception {
        File srcFile = new File(dirPath);
        ZipOutputStream zout = null;
        List<String> fileList = new java.util.ArrayList<String>();

        try {
            if (srcFile.isDirectory()) {
                addEntries(srcFile.getAbsolutePath(), srcFile, fileList);

                FileOutputStream fout = new FileOutputStream(zipFile);
                zout = new ZipOutputStream(fout);

                byte[] buffer = new byte[bufferSize];

                for (String s : fileList) {
                    String zipEntry = s;
                    String path = dirPath + File.separator + s;

                    if (isDir(path)) {
                        zipEntry = zipEntry + "";
                    }

                    zout.putNextEntry(new ZipEntry(zipEntry));

                    // Directory entries carry no data, so the loop moves on. putNextEntry closes
                    // any entry still open, which is why no closeEntry call is needed between
                    // files.
                    if (isDir(path)) {
                        continue;
                    }

                    FileInputStream fis = new FileInputStream(path);
                    try {
                        int len;
                        while ((len = fis.read(buffer)) > 0) {
                            zout.write(buffer, 0, len);
                        }
                    } finally {
                        fis.close();
                    }
                }
            }
        } finally {
            if (zout != null) {
                zout.close();
            }
        }
    }

    private static boolean isDir(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Compares canonical paths: with destination /out, the entry a/b.txt gives /out/a/b.txt, which
     * starts with /out/ and is returned, while ../x.txt resolves to /x.txt and throws IOException.
     * The trailing-separator prefix keeps a sibling such as /outside from matching /out. The File
     * returned is the non-canonical one.
     */
    private static File entryFile(String destDirectory, ZipEntry entry) throws IOException {
        File target = new File(destDirectory + File.separator + entry.getName());
        String basePath = new File(destDirectory + File.separator).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
        }
        return target;
    }

    /*
     * Adds directory entries to a List object (list)
     *
     * @param basePath base path
     * @param file actual file object
     * @param list list of entries (relative path string)
     */
    private static void addEntries(String basePath, File file, List<String> list) {

        //a file gets appended as a path relative to basePath
        if (file.isFile()) {
            // basePath.length() + 1 drops the base path and the separator after it: with base /d
            // and file /d/sub/f.txt the entry is sub/f.txt.
            list.add(file.getAbsolutePath().substring(basePath.length() + 1, file.getAbsolutePath().length()));
        }

        //directory has to be iterated over to visit files inside the directory
        if (file.isDirectory()) {

            String files[] = file.list();

            //empty directory check, has to be added to the zip output (the zipped folder itself has no entry)
            if (files.length == 0 && !file.getAbsolutePath().equals(basePath)) {
                list.add(file.getAbsolutePath().substring(basePath.length() + 1, file.getAbsolutePath().length()));
            }

            // Children are visited in the order File.list returns them, which is unspecified, so
            // entry order in the archive can vary between runs.
            for (String nestedFile : files) {
                addEntries(basePath, new File(file.getAbsoluteFile() + File.separator + nestedFile), list);
            }
        }
    }

    /**
     * Archives the directory named by strings[0] into the file named by strings[1]; command-line
     * args are ignored.
     */
    public static void main(String[] args) throws Exception {
        ZipUtil.zip(strings[0], strings[1]);
    }

    /**
     * Uses the same positional XOR scheme as XMLUtil.decode but with its own five keys, so tables
     * from the two classes are not interchangeable.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
