/*
 * Static file helpers over java.nio and java.io that read and write text as UTF-8.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers.
 */
public class FileUtil {

    public static String readFileAsString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Writes the content to the file: in place of what it held when overwrite is true, after it otherwise.
     */
    public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException {
        // CREATE with TRUNCATE_EXISTING replaces the old content, while APPEND adds to the end.
        // Either way a missing file is made, but a missing parent folder is not.
        Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, overwrite ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
    }

    /**
     * Deletes the folder and everything below it.
     */
    public static boolean deleteDir(String path) {
        // Depth first: children go before the folder, because File.delete fails on a non-empty
        // folder. A plain file has no listing and is deleted directly. The result reflects only
        // the top delete, which fails if anything below remains.
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child.getPath());
            }
        }
        return dir.delete();
    }

    public static boolean canWrite(String path) {
        return Files.isWritable(Paths.get(path));
    }

    /**
     * Returns the files in dir whose names start with name.
     */
    public static List<File> findFiles(File dir, String name) {
        List<File> found = new ArrayList<File>();
        // A missing or unreadable folder yields an empty list, and the name match is
        // case-sensitive.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(name)) found.add(file);
            }
        }
        return found;
    }

    public static void copyFile(String from, String to, boolean overwrite) throws IOException {
        if (overwrite) {
            Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // Without overwrite, an existing target makes Files.copy throw
            // FileAlreadyExistsException.
            Files.copy(Paths.get(from), Paths.get(to));
        }
    }

    public static String getNormalizedPath(String path) {
        // Removes . and redundant .. segments as text, without touching the file system, so
        // a/./b/../c gives a/c.
        return Paths.get(path).normalize().toString();
    }

    /**
     * Returns the resource that lies beside the class, or null.
     */
    public static InputStream getFileResourceAsStream(Class<?> clazz, String name) {
        return clazz.getResourceAsStream(name);
    }
}
