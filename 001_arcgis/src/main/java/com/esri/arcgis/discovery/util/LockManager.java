package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Class to manage file locking.
 */
public class LockManager
{
    public static final String READ_LOCK_EXT = "";
    public static final String WRITE_LOCK_EXT = "";
    public static final String GLOBAL_LOCK_EXT = "";
    public static final String INFO_EXT = "";
    public static final String FGDB_RLOCK_EXT = "";

    private static Logger logger = null;

    public static void initLogger(Logger pLogger)
    {
        logger = pLogger;
    }

    /**
     * Acquires a read-lock for a given filename.
     * This call will block until a read-lock is acquired or
     * until the specified amount of time has elapsed.
     * @param filename the file to lock
     * @param waitTimeMillis milliseconds to wait for lock
     * @return a Lock object representing the read-lock or null
     *          if a lock could not be obtained.
     * @throws Exception
     */
    public static Lock readLock(String filename, long waitTimeMillis) throws Exception
    {
        final long endGoal = System.currentTimeMillis() + waitTimeMillis;
        for (;;)
        {
            Lock rdLock = tryReadLock(filename);
            if (rdLock != null)
                return rdLock;
            Thread.sleep(1000);
            if (System.currentTimeMillis() >= endGoal)
                break;
        }
        if (logger != null) logger.debug(CommonLogCode.LOCK_WAIT_TIME_EXPIRED.params(filename, waitTimeMillis).message());
        return null;
    }

    /**
     * Acquires a write-lock for a given filename.
     * This call will block until a write-lock is acquired or
     * until the specified amount of time has elapsed.
     * @param filename the file to lock
     * @param waitTimeMillis milliseconds to wait for lock
     * @return a Lock object representing the write-lock or null
     *          if a lock could not be obtained.
     * @throws Exception
     */
    public static Lock writeLock(String filename, long waitTimeMillis) throws Exception
    {
        final long endGoal = System.currentTimeMillis() + waitTimeMillis;
        for (;;)
        {
            Lock wrLock = tryWriteLock(filename);
            if (wrLock != null)
                return wrLock;
            Thread.sleep(1000);
            if (System.currentTimeMillis() >= endGoal)
                break;
        }
        if (logger != null) logger.debug(CommonLogCode.LOCK_WAIT_TIME_EXPIRED.params(filename, waitTimeMillis).message());
        return null;
    }

    /**
     * Acquires a global-lock for a given filename.
     * By a global lock we mean a lock which does not
     * allow any other read or write locks.
     * 
     * This call will block until a global-lock is acquired or
     * until the specified amount of time has elapsed.
     * @param filename the file to lock
     * @param waitTimeMillis milliseconds to wait for lock
     * @return a Lock object representing the global-lock or null
     *          if a lock could not be obtained.
     * @throws Exception
     */
    public static Lock globalLock(String filename, long waitTimeMillis) throws Exception 
    {
        final long endGoal = System.currentTimeMillis() + waitTimeMillis;
        for (;;)
        {
            Lock gLock = tryGlobalLock(filename);
            if (gLock != null)
                return gLock;
            Thread.sleep(1000);
            if (System.currentTimeMillis() >= endGoal)
                break;
        }
        if (logger != null) logger.debug(CommonLogCode.LOCK_WAIT_TIME_EXPIRED.params(filename, waitTimeMillis).message());
        return null;
    }

    /**
     * Attempts to acquire a read-lock for a given filename.
     * This call will be non-blocking.
     * @param filename the file to lock
     * @return a Lock object representing the read-lock or null
     *          if a lock could not be obtained.
     */
    public static Lock tryReadLock(String filename)
    {
        FileInputStream fis = null;
        FileLock rl = null;

        try {
            File lockFile = new File(lockPath(filename, strings[1]));
            try {
                lockFile.createNewFile();
                fis = new FileInputStream(lockFile);
            } catch (Exception wIgnore) {
                return null;
            }

            Lock retLock = null;

            try {
                rl = fis.getChannel().tryLock(0, Long.MAX_VALUE, true);
                if (rl == null)
                {
                    fis.close();
                    return null;
                }
                retLock = new Lock(fis, rl, lockFile.getAbsolutePath());
            } catch (OverlappingFileLockException errIgnore) {
                // the file is already locked within this process; share the stream without a channel lock
                retLock = new Lock(fis, null, lockFile.getAbsolutePath());
            } catch (IOException lockFailed) {
                fis.close();
                return null;
            }

            // After we have our lock, we check for a write-lock file. If it exists and can't be
            // deleted, we release our lock and bail
            File wlkFile = new File(lockPath(filename, strings[0]));
            if (!wlkFile.exists())
                return retLock;
            if (wlkFile.delete())
                return retLock;

            if (rl != null)
            {
                rl.release();
            }
            fis.close();
            lockFile.delete();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Attempts to acquire a write-lock for a given filename.
     * This call will be non-blocking.
     * @param filename the file to lock
     * @return a Lock object representing the write-lock or null
     *          if a lock could not be obtained.
     */
    public static Lock tryWriteLock(String filename)
    {
        FileOutputStream fos = null;
        FileLock fl = null;
        try {
            File lockFile = new File(lockPath(filename, strings[8]));

            try
            {   
                fos = new FileOutputStream(lockFile);
                fl = fos.getChannel().tryLock();
                if (fl == null)
                {
                    fos.close();
                    return null;
                }
            }
            catch (Exception ignore)
            {
                if (fos != null) fos.close();
                return null;
            }

            Lock retLock = new Lock(fos, fl, lockFile.getAbsolutePath());

            // After we have our lock, we check for a read-lock file. If it exists and can't be
            // deleted, we release our lock and bail
            File rlkFile = new File(lockPath(filename, strings[7]));
            if (!rlkFile.exists())
                return retLock;
            if (rlkFile.delete())
                return retLock;

            if (fl != null)
            {
                fl.release();
                fos.close();
            }
            lockFile.delete();
            return null;
        } catch (Exception allErrors) {
            return null;
        }
    }

    /**
     * Attempts to acquire a global-lock for a given filename.
     * By a global lock we mean a lock which does not
     * allow any other read or write locks.
     *
     * This call will be non-blocking.
     * @param filename the file to lock
     * @return a Lock object representing the global-lock or null
     *          if a lock could not be obtained.
     */
    public static Lock tryGlobalLock(String filename)
    {
        FileOutputStream fos = null;
        try {
            File lockFile = new File(lockPath(filename, strings[4]));
            if (lockFile.exists() && !lockFile.delete())
                return null;
            fos = new FileOutputStream(lockFile);
            FileLock fl = fos.getChannel().tryLock();
            if (fl == null)
            {
                fos.close();
                return null;
            }

            Lock retLock = new Lock(fos, fl, lockFile.getAbsolutePath());

            String info = strings[3] + IPUtil.getFQLocalHost() + "\n";
            info += strings[5] + ProcessUtil.getProcessID() + "\n";
            info += strings[2] + ThreadUtil.getStackTraceForAllThreads();
            FileUtil.writeStringToFile(lockFile.getAbsoluteFile() + strings[6], info, true);

            return retLock;
        } catch (Exception allErrors) {
            try {
                if (fos != null) fos.close();
            } catch (IOException ignore) {
                if (logger != null) logger.debug(ignore);
            }
            return null;
        }
    }

    private static String lockPath(String filename, String lockExt)
    {
        return filename + lockExt;
    }

    /**
     * Logs information (read from the info file next to the conflicting lock)
     *  about the 'owner' of a conflicting process
     * Used for debugging purposes
     * @param desiredLock
     * @param conflictingLock
     */
    public static void logLockConflictInfo(String desiredLock, String conflictingLock)
    {
        String conflictInfoStr = "";
        try {
            File f = new File(conflictingLock + strings[10]);
            if (f.exists())
                conflictInfoStr = FileUtil.readFileAsString(conflictingLock + strings[9]);
            if (logger != null) logger.debug(CommonLogCode.LOCK_CONFLICT_INFO.params(desiredLock, conflictInfoStr).message());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String strings[] = { "", "", "", "", "", "", "", "", "", "", "" };

}
