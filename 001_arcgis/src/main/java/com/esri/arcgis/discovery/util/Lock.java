package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;

/**
 * Instances of this class represent a lock which has been
 * acquired from the {@link LockManager}.
 */
public class Lock 
{
    private InputStream inputStream = null; // if reader
    private OutputStream outputStream = null; // if writer

    private FileLock fileLock = null;
    private String lockFilePath = null;
    private volatile int refCount = 0;
    private String sidecarPath = null;

    private static String pathKey = "";
    private static String countKey = "";

    /**
     * Constructor
     * @param inStream the InputStream being used to read-lock the file
     * @param fileLock the FileLock object representing the read-lock
     * @param filename the path to the file being used for locking
     */
    public Lock(InputStream inStream, FileLock fileLock, String filename)
    {
        this.fileLock = fileLock;
        this.lockFilePath = filename;
        this.inputStream = inStream;
        this.refCount++;
    }

    /**
     * Constructor
     * @param outStream the OutputStream being used to write-lock the file
     * @param fileLock the FileLock object representing the write-lock
     * @param filename the path to the file being used for locking
     */
    public Lock(OutputStream outStream, FileLock fileLock, String filename)
    {
        this.fileLock = fileLock;
        this.lockFilePath = filename;
        this.outputStream = outStream;
        this.sidecarPath = filename + strings[0];
        this.refCount++;
    }

    /**
     * Constructor
     * @param lockFilePath the path to the file being used for locking
     * @param initialRefCount the initial reference count
     */
    private Lock(String lockFilePath, int initialRefCount)
    {
        this.lockFilePath = lockFilePath;
        this.refCount = initialRefCount;
    }

    /**
     * Returns the file that is being used for locking.
     * @return the file being used for locking.
     */
    public String getLockFilePath()
    {
        return this.lockFilePath;
    }

    /**
     * Increments the reference count.
     * @return the incremented reference count.
     */
    public int addRef()
    {
        this.refCount++;
        return this.refCount;
    }

    /**
     * Decrements the reference count, and if the result is zero, releases the lock.
     * @return the decremented reference count.
     */
    public int release() 
    {
        this.refCount--;
        if (this.refCount > 0)
            return this.refCount;

        try {
            if (this.sidecarPath != null)
            {
                File f = new File(this.sidecarPath);
                if (f.exists())
                    f.delete();
            }

            if (this.fileLock != null)
            {
                try {
                    this.fileLock.release();
                } catch (IOException | NullPointerException nIgnore) { // failures to release are ignored
                }
                this.fileLock = null;
            }

            if (this.inputStream != null)
            {
                this.inputStream.close();
                this.inputStream = null;
            }

            if (this.outputStream != null)
            {
                this.outputStream.close();
                this.outputStream = null;
            }

            if (this.lockFilePath != null)
            {
                File f = new File(this.lockFilePath);
                if (StringUtil.normalize(f.getName(), StringUtil.LOWER).endsWith(strings[1]))
                {
                    f.deleteOnExit();
                }
                else
                    f.delete();
            }
        }
        catch (IOException ioExc)
        {
            throw new RuntimeException(ioExc);
        }
        return this.refCount;
    }

    /**
     * Dumps the lock contents as JSON.
     * @return JSON representation of the lock state.
     */
    public JSONObject toJSON()
    {
        JSONObject retVal = new JSONObject();
        retVal.put(pathKey, this.lockFilePath);
        retVal.put(countKey, this.refCount);
        return retVal;
    }

    /**
     * Initializes a new Lock from its toJSON() form.
     * @param lockJson
     * @return Recreated Lock object.
     */
    public static Lock fromJSON(JSONObject lockJson)
    {
        Lock retVal = new Lock(lockJson.getString(pathKey), lockJson.getInt(countKey));
        return retVal;
    }

    private boolean deleteViaTempDir(String filename)
    {
        try {
            String fp = File.createTempFile(String.valueOf(System.currentTimeMillis()), null).getAbsolutePath();
            String tempDir = fp.substring(0, fp.lastIndexOf(File.separator));

            File td = new File(tempDir);

            File dl = new File(filename);
            if (!dl.renameTo(td))
            {
                return false;
            }
            return dl.delete();
        }
        catch (IOException ioExc)
        {
            return false;
        }
    }

    private static final String strings[] = { "", "" };

}
