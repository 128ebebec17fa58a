/*
 * Keeps an on-disk table of the running instances of one service: a directory, built from folder,
 * service name and type under the runtime directory, holds one plain file per service id whose
 * content is a context id, plus a recycling subdirectory. Each method that changes entries first
 * takes a global lock on a lock file inside that directory, waiting up to LOCK_TIMEOUT ms, and
 * releases it in finally. createTable makes the directory that registerInstance writes into.
 * Recycling runs as beginRecycling, then startInstanceRecycling, then finishInstanceRecycling, and
 * the presence of the recycling directory lets only one instance recycle at a time.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

/**
 * Records the running EJB instances of a service together with their context ids.
 * 
 */
public class EJBRunningTable {
    /**
     * Milliseconds each locking method waits in acquireLock before giving up with an exception.
     */
    private static final long LOCK_TIMEOUT = 3000;
    private static final int[] KEY = { 44, 79, 7, 32, 1 };
    /**
     * Used only by SuffixFilter's static block.
     */
    private static final int[] FILTER_KEY = { 4, 60, 10, 28, 104 };
    private static final String text1;
    private static final String text2;
    private static final String text3;
    /**
     * Always ends in a separator, so a service id or suffix can be appended directly to form a
     * file path inside the table.
     */
    protected String tablePath = null;
    /**
     * Subdirectory of tablePath; while it exists, no other instance can start recycling.
     */
    protected String recyclingPath = null;
    protected String fqsn = null;
    /**
     * Path parts indexed by position and filled once in the static block below: 5 and 1 are
     * directory names under the runtime dir, 4 is the recycling folder, 7 is the lock file, and
     * the rest are file suffixes.
     */
    private static final String[] strs;

    static {
        text3 = decode("", KEY);
        text1 = decode("", KEY);
        text2 = decode("", KEY);
        String[] decoded = new String[8];
        decoded[0] = decode("", KEY);
        decoded[1] = decode("", KEY);
        decoded[2] = decode("", KEY);
        decoded[3] = decode("", KEY);
        decoded[4] = decode("", KEY);
        decoded[5] = decode("", KEY);
        decoded[6] = decode("", KEY);
        decoded[7] = decode("", KEY);
        strs = decoded;
    }

    /**
     * Only builds paths and touches no disk, so the table directory may not exist yet.
     */
    public EJBRunningTable(String folderName, String serviceName, String serviceTypeName) throws Exception {
        this.fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceTypeName);
        this.tablePath = PathFinder.getRuntimeDir(false) + File.separator + strs[5] + File.separator;
        // A null or empty folder name puts the service directly under the table root, with no
        // folder level in the path.
        if (!isEmptyName(folderName)) {
            this.tablePath += folderName + File.separator;
        }
        this.tablePath += serviceName + "" + serviceTypeName + File.separator;
        this.recyclingPath = this.tablePath + strs[4] + File.separator;
    }

    /**
     * Returns an array of all context ids in the table.
     * 
     * @return String[]
     * @throws Exception
     */
    public String[] getContextIDs() throws Exception {
        // Reads without the lock, so it may see a file that another instance is still writing or
        // removing.
        try {
            // Since every instance will write its context id as file content
            // instead of file name, so duplicates could exist, we use a set
            HashSet<String> ctxIDSet = new HashSet<String>();
            File tableDirectory = new File(tablePath);
            File[] files = tableDirectory.listFiles();
            // listFiles returns null when the directory is missing, so a table that was never
            // created yields an empty array rather than an error.
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        continue; // the recycling folder holds no context id
                    }
                    // The whole content of each file counts as one context id.
                    String ctxId = FileUtil.readFileAsString(file.getAbsolutePath());
                    ctxIDSet.add(ctxId);
                }
            }

            // Set order is unspecified, so callers must not rely on the order of the returned ids.
            return ctxIDSet.toArray(new String[0]);
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Static and lock-free: it removes a root directory shared by all services, not just this
     * table.
     */
    public static void clean() {
        try {
            String wholePath = PathFinder.getRuntimeDir(false) + File.separator + strs[1];
            FileUtil.deleteDir(wholePath);
        }
        catch (Exception e) {
        }
    }

    public void createTable() throws Exception {
        File file = new File(this.tablePath);
        try {
            if (!file.exists()) {
                // mkdirs also creates any missing parent levels, and an existing table is left as
                // it is.
                file.mkdirs();
            }
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes without the lock, unlike the methods that change single entries.
     */
    public void deleteTable() {
        FileUtil.deleteDir(this.tablePath);
    }

    /**
     * Under the lock, makes sure the file named by serviceID exists, then writes contextID into
     * it. Any failure, including a lock timeout, returns without a signal to the caller.
     */
    public void registerInstance(String contextID, String serviceID) {
        Lock lock = null;
        try {
            lock = acquireLock(LOCK_TIMEOUT);
            File file = new File(this.tablePath + serviceID);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            }
            catch (Exception e) {
                throw e;
            }

            FileUtil.writeStringToFile(file.getAbsolutePath(), contextID, true);
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (lock != null)
                    lock.release();
            }
            catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Removes both the service file and its strs[0]-suffixed companion; a file that is already
     * missing is simply skipped.
     */
    public void unregisterInstance(String serviceID) {
        Lock lock = null;
        try {
            lock = acquireLock(LOCK_TIMEOUT);
            File file = new File(this.tablePath + serviceID);
            try {
                if (file.exists()) {
                    file.delete();
                }
            }
            catch (Exception e) {
                throw e;
            }

            file = new File(this.tablePath + serviceID + strs[0]);
            try {
                if (file.exists()) {
                    file.delete();
                }
            }
            catch (Exception e) {
                throw e;
            }
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (lock != null)
                    lock.release();
            }
            catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Replaces each file accepted by SuffixFilter(false) with an empty file whose name has strs[6]
     * appended, so the context id it held is not carried over. Returns how many files matched, or
     * 0 if none matched or the lock was not obtained.
     */
    public int beginRecycling() {
        int count = 0;
        Lock lock = null;
        try {
            lock = acquireLock(LOCK_TIMEOUT);

            FileFilter suffixFilter = new SuffixFilter(false);
            File[] files = new File(this.tablePath).listFiles(suffixFilter);
            try {
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        File dummyFile = new File(file.getPath() + strs[6]);
                        file.delete();
                        dummyFile.createNewFile();
                    }
                }
            }
            catch (Exception e) {
                throw e;
            }

            // Counts the files listed, not the replacements created; if the loop throws, this line
            // is skipped and 0 is returned.
            count = (files != null) ? files.length : 0;
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (lock != null)
                    lock.release();
            }
            catch (Exception e) {
                throw e;
            }
        }

        return count;
    }

    /**
     * Returns true only when the strs[2]-suffixed file for serviceID exists, the recycling
     * directory did not exist and was created here, and the rename succeeded. Example: two
     * instances call in turn; the first creates the directory and gets true, and the second gets
     * false until finishInstanceRecycling removes it.
     */
    public boolean startInstanceRecycling(String serviceID) {
        boolean recyclingStarted = false;
        Lock lock = null;
        try {
            lock = acquireLock(LOCK_TIMEOUT);
            File file = new File(this.tablePath + serviceID + strs[2]);
            if (file.exists()) {
                File recyclingDir = new File(this.recyclingPath);
                try {
                    // Only proceeds when the recycling directory is newly created here
                    if (!recyclingDir.exists() && recyclingDir.mkdirs()) {
                        // Moves the file into the recycling directory, renaming it to serviceID
                        // plus strs[3].
                        recyclingStarted = file.renameTo(new File(this.recyclingPath + serviceID + strs[3]));
                    }
                }
                catch (Exception e) {
                    throw e;
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (lock != null) {
                    lock.release();
                }
            }
            catch (Exception e) {
                throw e;
            }
        }

        return recyclingStarted;
    }

    public void finishInstanceRecycling(String serviceID) {
        Lock lock = null;
        try {
            lock = acquireLock(LOCK_TIMEOUT);
            // Deletes the whole recycling directory together with the moved file, which lets the
            // next startInstanceRecycling succeed.
            FileUtil.deleteDir(recyclingPath);
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (lock != null) {
                    lock.release();
                }
            }
            catch (Exception e) {
                throw e;
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // Internal helper methods and classes for EJBRunningTable
    // ///////////////////////////////////////////////////////////////////

    /**
     * Returns true if null, empty or size-zero string
     * 
     * @param name
     * @return boolean
     */
    private boolean isEmptyName(String name) {
        return (name == null || name.length() == 0 || name.equalsIgnoreCase(""));
    }

    private Lock acquireLock(long timeout) throws Exception {
        Lock lock = null;
        try {
            // globalLock is given a lock-file path inside the table and the timeout; a null result
            // is treated as the folder being held by another user.
            lock = LockManager.globalLock(this.tablePath + strs[7], timeout);

            if (lock == null) {
                // The message names tablePath so the caller can tell which table was busy.
                throw new Exception(CommonLogCode.FOLDER_IN_USE.params(tablePath).message());
            }
        }
        catch (Exception e) {
            throw e;
        }

        return lock;
    }

    // Strings are stored XOR-scrambled with a repeating five-value key
    private static String decode(String text, int[] key) {
        char[] chars = text.toCharArray();
        int i = 0;
        while (i < chars.length) {
            // The key must have at least five values, because the index wraps at five no matter
            // how long the key is.
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        }
        // intern returns the shared canonical String, so equal decoded values are the same object.
        return new String(chars).intern();
    }

    /**
     * Accepts plain files by the suffixes they end with.
     * 
     * @see FileFilter
     * 
     */
    private class SuffixFilter implements FileFilter {
        /**
         * true keeps only files ending with filterSuffixes[0]; false keeps every other plain file,
         * and false is the only value used in the code shown.
         */
        boolean matchEnds = false;
        private static final String[] filterSuffixes;

        static {
            String[] decoded = new String[3];
            decoded[0] = decode("", FILTER_KEY);
            decoded[1] = decode("", FILTER_KEY);
            decoded[2] = decode("", FILTER_KEY);
            filterSuffixes = decoded;
        }

        SuffixFilter(boolean matchEnds) {
            this.matchEnds = matchEnds;
        }

        @Override
        public boolean accept(File pathname) {
            // Excludes directories, so the recycling folder is never selected.
            if (pathname.isDirectory())
                return false;

            String path = pathname.getAbsolutePath();
            path = StringUtil.normalize(path, StringUtil.LOWER);
            // Files ending with filterSuffixes[2] or filterSuffixes[1] are rejected whatever
            // matchEnds is.
            if (path.endsWith(filterSuffixes[2]) || (path.endsWith(filterSuffixes[1]))) {
                return false;
            }

            boolean endsWithSuffix = path.endsWith(filterSuffixes[0]);
            if (this.matchEnds) {
                return endsWithSuffix;
            }
            else {
                return !endsWithSuffix;
            }
        }
    }
}
