/*
 * Holds logging settings (directory, level, file size, count and age limits, and a license text)
 * and turns them into JSON, a bracketed string or a property map. Instances come from
 * defaultLogConfig, which fills in the platform's default log directory, or from fromJSONString,
 * which needs the directory and reads level and age only when present. Only directory, level and
 * age appear in the three exported forms. All key text for those forms comes from the STRINGS
 * table, which decode fills in when the class initializes.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class LogConfig implements Serializable, JSONSerializable {

    private static final long serialVersionUID = 0x1L;
    public static final String SETTINGS = "";
    public static final String LOG_DIR = "";
    public static final String LOG_LEVEL = "";
    public static final String MAX_FILE_AGE = "";
    private String logDir = null;
    /**
     * Starting level; fromJSONString keeps it unless the JSON holds a level entry.
     */
    private Level logLevel = Level.VERBOSE;
    private int maxLogFileSize = 10;


    private String licenseInfo = null;
    private int maxLogFileCount = -1;
    /**
     * Age limit in days, since oldestFileAgeInMillis converts it with TimeUnit.DAYS.
     */
    private int maxLogFileAge = 90;

    public String getLogDir() {
        return logDir;
    }

    /**
     * Adds File.separator when the path does not already end with one, so "/var/log" becomes
     * "/var/log/" on Unix while "/var/log/" stays as it is. A null argument throws
     * NullPointerException from endsWith.
     */
    public void setLogDir(String logDir) {
        this.logDir = logDir;
        if (!logDir.endsWith(File.separator)) {
            this.logDir += File.separator;
        }
    }

    /**
     * Rejects null, empty and relative paths. A missing directory is created with all its parents,
     * and the result is then just whether mkdirs succeeded. An existing path must be a directory
     * that FileUtil.canWrite accepts.
     */
    public static boolean isValidLogDir(String logDir) {
        if (logDir == null || logDir.isEmpty()) {
            return false;
        }
        File pathFile = new File(logDir);
        if (!pathFile.isAbsolute())
            return false;
        if (!pathFile.exists()) {
            return pathFile.mkdirs();
        }
        return pathFile.isDirectory() && FileUtil.canWrite(pathFile.getAbsolutePath());
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public int getMaxLogFileSize() {
        return maxLogFileSize;
    }

    public void setMaxLogFileSize(int maxLogFileSize) {
        this.maxLogFileSize = maxLogFileSize;
    }

    public int getMaxLogFileCount() {
        return maxLogFileCount;
    }

    public void setMaxLogFileCount(int maxLogFileCount) {
        this.maxLogFileCount = maxLogFileCount;
    }

    /**
     * With the default 90 days this returns now minus 7,776,000,000 ms. A zero or negative age
     * returns 0, the epoch, so no file time falls before the cutoff.
     */
    public long oldestFileAgeInMillis() {//time instant in ms in the past
        if (maxLogFileAge > 0)
            return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxLogFileAge);
        else
            return 0;
    }

    public int getMaxLogFileAge() {
        return maxLogFileAge;
    }

    public void setMaxLogFileAge(int maxLogFileAgeInDays) {
        this.maxLogFileAge = maxLogFileAgeInDays;
    }

    public void setLicenseInfo(String licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public String getLicenseInfo() {
        return licenseInfo;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject config = new JSONObject();
        config.put(STRINGS[10], logDir);
        config.put(STRINGS[9], logLevel);
        config.put(STRINGS[11], maxLogFileAge);
        return config;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(STRINGS[2]).append(logDir).append('\'');
        buf.append(STRINGS[1]).append(logLevel);
        buf.append(STRINGS[0]).append(maxLogFileAge).append(']');
        return buf.toString();
    }

    public HashMap<String, String> toPropertiesHash() {
        // Level and age are stored as text, and getLogLevel().toString() needs a non-null level.
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put(STRINGS[12], getLogLevel().toString());
        hash.put(STRINGS[14], getLogDir());
        hash.put(STRINGS[13], Integer.toString(getMaxLogFileAge()));
        return hash;
    }

    /**
     * Any exception from PathFinder or setLogDir is swallowed, which leaves logDir null with all
     * other defaults in place.
     */
    public static LogConfig defaultLogConfig() {
        LogConfig config = new LogConfig();
        try {
            config.setLogDir(PathFinder.getDefaultLogHomeDir());
        } catch (Exception ignore) {
        }
        return config;
    }

    /**
     * A null string is rejected by Args.checkForNull before any parsing. The directory is read
     * every time, while level and age are applied only when their keys are present, and
     * Level.valueOf needs an exact constant name.
     */
    public static LogConfig fromJSONString(String configStr) {
        Args.checkForNull(STRINGS[8], configStr);
        JSONObject configJson = new JSONObject(configStr);
        LogConfig result = new LogConfig();
        result.setLogDir(configJson.getString(STRINGS[6]));
        if (configJson.has(STRINGS[4]))
            result.setLogLevel(Level.valueOf(configJson.getString(STRINGS[3])));
        if (configJson.has(STRINGS[5])) {
            result.setMaxLogFileAge(configJson.getInt(STRINGS[7]));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LogConfig logConfig = (LogConfig) o;

        if (maxLogFileAge != logConfig.maxLogFileAge) return false;
        if (maxLogFileCount != logConfig.maxLogFileCount) return false;
        if (maxLogFileSize != logConfig.maxLogFileSize) return false;
        if (licenseInfo != null ? !licenseInfo.equalsIgnoreCase(logConfig.licenseInfo) : logConfig.licenseInfo != null) return false;
        if (!logDir.equalsIgnoreCase(logConfig.logDir)) return false;
        if (logLevel != logConfig.logLevel) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = StringUtil.normalize(logDir, StringUtil.LOWER).hashCode();
        result = 31 * result + logLevel.hashCode();
        result = 31 * result + maxLogFileSize;
        result = 31 * result + (licenseInfo != null ? StringUtil.normalize(licenseInfo, StringUtil.LOWER).hashCode() : 0);
        result = 31 * result + maxLogFileCount;
        result = 31 * result + maxLogFileAge;
        return result;
    }

    // string table, each entry XOR-decoded with a five-value rotating key
    private static final String[] STRINGS = {
            /* 0 */ decode(""),
            /* 1 */ decode(""),
            /* 2 */ decode(""),
            /* 3 */ decode(""),
            /* 4 */ decode(""),
            /* 5 */ decode(""),
            /* 6 */ decode(""),
            /* 7 */ decode(""),
            /* 8 */ decode(""),
            /* 9 */ decode(""),
            /*10 */ decode(""),
            /*11 */ decode(""),
            /*12 */ decode(""),
            /*13 */ decode(""),
            /*14 */ decode(""),
    };

    /**
     * XORs each char with 40, 70, 51, 38 or 111, picked by index mod 5, so index 7 uses 7 % 5 = 2
     * and gets key 51. Because XOR undoes itself, the same routine works in both directions. The
     * result is interned, so equal texts share one instance.
     */
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 40;
                    break;
                }
                case 1: {
                    key = 70;
                    break;
                }
                case 2: {
                    key = 51;
                    break;
                }
                case 3: {
                    key = 38;
                    break;
                }
                default: {
                    key = 111;
                }
            }
            chars[i] ^= (char) key;
        }
        return new String(chars).intern();
    }
}
