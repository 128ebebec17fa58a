package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Supporting utility methods for generating and reading ETags
 * 
 */
public class ETagUtil {
    private static final int[] KEY = { 38, 4, 45, 26, 90 };
    private static final String[] suffixes;

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        suffixes = decoded;
    }

    //////////////////////////////////////
    // ETag Utility methods
    //////////////////////////////////////

    /**
     * Writes ETag for the specified input file under the given path
     * 
     * @param dirPath directory to write ETag file to
     * @param fileName input file filename
     * @return ETag
     * @throws Exception
     */
    public static long writeETag(String dirPath, String fileName) throws Exception {
        long eTag = System.currentTimeMillis() + 1000;
        LockUtil.lockAndWriteFile(String.valueOf(eTag), dirPath + File.separator + fileName + suffixes[2]);
        return eTag;
    }

    /**
     * Reads ETag for the specified input file from the specified directory
     * 
     * @param dirPath directory
     * @param fileName input file filename
     * @return ETag
     * @throws Exception
     */
    public static long readETag(String dirPath, String fileName) throws Exception {
        long eTag = Long.parseLong(FileUtil.readFileAsString(dirPath + File.separator + fileName + suffixes[0]));
        return eTag;
    }

    /**
     * Returns true if known ETag of a file equals its on-record ETag, false otherwise.
     * 
     * @param dirPath input file directory
     * @param fileName input file filename
     * @param knownETag the ETag that will be compared to
     * @return true if knownETag equals on-record ETag
     */
    public static boolean areETagsEqual(String dirPath, String fileName, long knownETag) {
        try {
            long onRecordETag = readETag(dirPath, fileName);
            if (onRecordETag != knownETag) {
                return false;
            }

            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean eTagExists(String dirPath, String fileName) {
        File eTagFile = new File(dirPath + File.separator + fileName + suffixes[1]);
        return eTagFile.exists();
    }

    // Strings are stored XOR-scrambled with a repeating five-value key
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ KEY[i % 5]);
            i++;
        }
        return new String(chars).intern();
    }
}
