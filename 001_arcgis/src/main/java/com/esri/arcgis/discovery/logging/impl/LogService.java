/*
 * Runs a JMX MXBean that owns a java.util.logging Logger and writes its records to a size-rotated
 * file in a per-machine directory under the configured log directory. The settings are stored as
 * JSON in a file under the etc directory and are always read and written through LockUtil. init
 * loads or creates that config, rebuilds the logger's file handler and writes a system info file;
 * configure and resetCurrentLog later rebuild parts of that state. Static helpers share one
 * JMXConnector to hand out proxies to the bean and to attach or detach notification listeners.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.discovery.util.LockUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/**
 * implementation of the log service mxbean.
 */
public class LogService extends NotificationBroadcasterSupport implements
		LogServiceMXBean {

	public static final String NOTIFY_STOP = "";
	/**
	 * Multiplier that turns the configured maximum file size in megabytes into the byte limit that
	 * FileHandler expects.
	 */
	private static final int BYTES_PER_MB = 1048576;
	public static final String LOG_CONFIG_FILE = "";
	/**
	 * Fully qualified local host name, captured in init; it is part of every log path and is
	 * stamped on each logged message.
	 */
	private String machineName = null;
	private LogConfig config = null;
	private Logger logger = null;
	/**
	 * Set only on the first init, so a later re-init from configure keeps the same startup time
	 * and timestamp, and therefore the same log file name.
	 */
	private long startupTime = -1;
	private String startupTimestamp = null;
	private String infoFilePath = null;
	/**
	 * Incremented for every notification sent, from both configure and stop.
	 */
	private int sequenceNumber = 0;
	/**
	 * Shared by all the static proxy helpers, created lazily by getServerConnection and cleared by
	 * stop so that the next lookup connects again.
	 */
	private static JMXConnector jmxConnector = null;

	// encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS = new String[33];

	static {
		// The table is built once at class load; every path, property key and notification string
		// below is read from STRINGS by index.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		for (int idx = 0; idx < encoded.length; idx++) {
			STRINGS[idx] = decode(encoded[idx]);
		}
	}

	/**
	 * Each char is XORed with a key that repeats every five positions, chosen by keyAt, and the
	 * result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			chars[pos] = (char) (chars[pos] ^ keyAt(pos));
		}
		return new String(chars).intern();
	}

	private static int keyAt(int pos) {
		switch (pos % 5) {
			case 0:
				return 24;
			case 1:
				return 94;
			case 2:
				return 90;
			case 3:
				return 43;
			default:
				return 85;
		}
	}

	public LogService() {
		// Notifications are delivered to listeners on a cached thread pool, so sendNotification
		// does not wait for listener code to finish.
		super(Executors.newCachedThreadPool());
		init();
	}

	/**
	 * @see LogServiceMXBean#configure(LogConfig)
	 */
	public void configure(LogConfig newConfig) {
		try {
			LogConfig oldConfig = config;
			// The new config is saved before the comparisons below, so an init triggered here
			// reads the new values back from the file.
			String configName = PathFinder.getEtcDir(true) + File.separator + STRINGS[11];
			LockUtil.lockAndWriteFile(newConfig.toJSON().toString(2),
					configName);
			// A new log directory, a new size limit or a changed host name changes the file path
			// or the handler, so the whole logger is rebuilt. A level-only change adjusts the
			// logger in place, and an age-only change just adopts the config. Changes to any other
			// field reach the in-memory config only through the license branch below.
			if (!oldConfig.getLogDir().equalsIgnoreCase(newConfig.getLogDir())
					|| oldConfig.getMaxLogFileSize() != newConfig
							.getMaxLogFileSize()
					|| !machineName.equalsIgnoreCase(IPUtil.getFQLocalHost())) {
				init();
			} else if (oldConfig.getLogLevel() != newConfig.getLogLevel()) {
				logger.setLevel(toJavaLevel(newConfig.getLogLevel()));
				config = newConfig;
			} else if (oldConfig.getMaxLogFileAge() != newConfig
					.getMaxLogFileAge()) {
				config = newConfig;
			}

			// The first time license info appears, the config is adopted and the info file is
			// rewritten to include the license section.
			if (oldConfig.getLicenseInfo() == null && newConfig != null && newConfig.getLicenseInfo() != null) {
				config = newConfig;
				writeSystemInfo();
			}

			// The notification carries the previous config and the config that is now in effect.
			sendNotification(new AttributeChangeNotification(this, sequenceNumber++, System.currentTimeMillis(),
					STRINGS[12], STRINGS[13], STRINGS[14], oldConfig, config));
		} catch(final Exception ex) {
			// Checked failures reach the JMX caller wrapped in a RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @see LogServiceMXBean#getConfiguration()
	 */
	public LogConfig getConfiguration() {
		return config;
	}

	/**
	 * @see LogServiceMXBean#getStartupTime()
	 */
	public long getStartupTime() {
		return startupTime;
	}

	/**
	 * @see LogServiceMXBean#getStartupTimestamp()
	 */
	public String getStartupTimestamp() {
		return startupTimestamp;
	}

	/**
	 * @see LogServiceMXBean#log(LogMessage)
	 */
	public com.esri.arcgis.discovery.logging.Level log(LogMessage msg) {
		// The message is stamped with the machine name and formatted only if its level passes the
		// logger's level.
		java.util.logging.Level level = toJavaLevel(msg.getLevel());
		if (logger.isLoggable(level)) {
			msg.setMachine(machineName);
			LogRecord logRecord = new LogRecord(level, msg.toString());
			logger.log(logRecord);
		}
		// The configured level is returned even when the message was filtered out, so callers can
		// learn the current threshold.
		return config.getLogLevel();
	}

	/**
	 * @see LogServiceMXBean#stop()
	 */
	public void stop() {
		Object name = null;
		try {
			// The bean's ObjectName is used as the notification source, falling back to this
			// instance if the name cannot be built.
			name = beanName();
		} catch (MalformedObjectNameException err) {
			name = this;
		}
		sendNotification(new Notification(STRINGS[0], name, sequenceNumber++));
		// Closing the handlers releases the log file; the next lookup through the static helpers
		// connects again.
		removeHandlers();
		jmxConnector = null;
	}

	/**
	 * @see LogServiceMXBean#resetCurrentLog()
	 */
	public void resetCurrentLog() throws Exception {
		removeHandlers();
		// Passing false deletes the matching startup log files before the current one is reopened,
		// which truncates it.
		openLogFile(buildStartupLogPath(startupTimestamp), false);
	}

	/**
	 * @see NotificationBroadcaster#getNotificationInfo()
	 */
	public MBeanNotificationInfo[] getNotificationInfo() {
		String[] types = new String[] { STRINGS[6] };
		String name = AttributeChangeNotification.class.getName();
		String description = STRINGS[5];
		MBeanNotificationInfo info = new MBeanNotificationInfo(
				types, name, description);
		return new MBeanNotificationInfo[] { info };
	}

	/**
	 * Obtain the log service proxy
	 *
	 * @return log service proxy
	 */
	public static LogServiceMXBean getLogServiceMXBean() {
		return getLogServiceMXBean(null);
	}

	/**
	 * Obtain the log service proxy, and add the given notification listener to the MBean
	 *
	 * @param listener notification listener
	 * @return the log service proxy
	 */
	public static LogServiceMXBean getLogServiceMXBean(
			NotificationListener listener) {
		try {
			MBeanServerConnection conn = getServerConnection();
			ObjectName name = beanName();
			LogServiceMXBean logServiceBean = JMX.newMXBeanProxy(conn, name,
					LogServiceMXBean.class);
			try {
				if (listener != null) {
					// The listener is registered for both bean notifications and connector
					// connection events.
					conn.addNotificationListener(name, listener, null, null);
					jmxConnector.addConnectionNotificationListener(listener,
							null, null);
				}
			} catch (Exception exx) {
				throw exx;
			}
			// This remote call forces a round trip, so an unreachable server shows up here as a
			// null return rather than as a failure on first use.
			logServiceBean.getStartupTime();
			return logServiceBean;
		} catch (Exception err) {
		}
		return null;
	}

	/**
	 * Remove the given notification listener from the log service MBean
	 * @param listener listener to be removed
	 */
	public static void removeLogServiceListener(NotificationListener listener) {
		try {
			MBeanServerConnection conn = getServerConnection();
			ObjectName name = beanName();
			conn.removeNotificationListener(name, listener);
		} catch (Exception err) {
		}
	}

	private static ObjectName beanName() throws MalformedObjectNameException {
		return new ObjectName(LogService.class.getName() + STRINGS[10]);
	}

	private static MBeanServerConnection getServerConnection()
			throws Exception {
		if (jmxConnector == null)
			jmxConnector = JMXServerController.getJMXConnector();
		if (jmxConnector == null)
			throw new Exception(
					CommonLogCode.JMX_CONNECTION_FAILED.message());
		// If getting the connection fails with an IOException, a fresh connector is made and tried
		// once more; a second failure propagates.
		try {
			return jmxConnector.getMBeanServerConnection();
		} catch (IOException exx) {
			jmxConnector = JMXServerController.getJMXConnector();
			return jmxConnector.getMBeanServerConnection();
		}
	}

	private void removeHandlers() {
		// getHandlers returns an array, so removing handlers while looping over it is allowed;
		// each handler is closed to release its file.
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
			handler.close();
		}
	}

	/**
	 * DEBUG maps to FINEST and VERBOSE to FINER. Any constant without a case falls back to
	 * WARNING, and a null level throws a NullPointerException from the switch.
	 */
	private java.util.logging.Level toJavaLevel(Level level) {
		try {
			switch (level) {
				case SEVERE:
					return java.util.logging.Level.SEVERE;
				case DEBUG:
					return java.util.logging.Level.FINEST;
				case VERBOSE:
					return java.util.logging.Level.FINER;
				case FINE:
					return java.util.logging.Level.FINE;
				case INFO:
					return java.util.logging.Level.INFO;
				case WARNING:
					return java.util.logging.Level.WARNING;
				case OFF:
					return java.util.logging.Level.OFF;
				default:
					return java.util.logging.Level.WARNING;
			}
		} catch (RuntimeException rex) {
			throw rex;
		}
	}

	/**
	 * Synchronized because both the constructor and configure call it, and it replaces the config,
	 * the logger handlers and the machine name.
	 */
	private synchronized void init() {
		try {
			machineName = IPUtil.getFQLocalHost();
			String configPath = PathFinder.getEtcDir(true) + File.separator + STRINGS[7];
			String configContent = LockUtil.lockAndReadFileAsString(configPath);
			try {
				if (configContent != null) {
					config = LogConfig.fromJSONString(configContent);
				} else {
					// With no stored config, defaults using the default log home directory are
					// written out, so later reads find a file.
					config = new LogConfig();
					config.setLogDir(PathFinder.getDefaultLogHomeDir());
					LockUtil.lockAndWriteFile(config.toJSON().toString(2),
							configPath);
				}
			} catch (Exception ex) {
				throw ex;
			}
			try {
				logger = Logger.getLogger(STRINGS[8]);
				// Logger.getLogger returns the same named logger for the whole JVM, so handlers
				// from an earlier init are removed to avoid writing each record twice. Parent
				// handlers are disabled so records go only to the file.
				removeHandlers();
				logger.setUseParentHandlers(false);

				if (startupTimestamp == null) {
					startupTime = System.currentTimeMillis();
					startupTimestamp = new SimpleDateFormat(
							STRINGS[9]).format(new Date());
				}
			} catch (Exception ex) {
				throw ex;
			}

			String startupLogFilePath = buildStartupLogPath(startupTimestamp);
			java.util.logging.Level level = toJavaLevel(config.getLogLevel());
			logger.setLevel(level);
			// Append mode keeps earlier output when init runs again with the unchanged startup
			// timestamp.
			openLogFile(startupLogFilePath, true);
			writeSystemInfo();
		} catch(final Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private String buildLogPath(String startupTimestampStr) {
		// The log directory is joined to the machine name with no separator added, so it must end
		// with a separator for the machine directory to be a subdirectory.
		String normalLogDir = config.getLogDir() + machineName
                         + File.separator + STRINGS[1];
		new File(normalLogDir).mkdirs();
		return normalLogDir + File.separator
				+ String.format(STRINGS[2],
						startupTimestampStr, ProcessUtil.getProcessID(), 0);
	}

	private String buildStartupLogPath(String startupTimestampStr) {
		String startupLogDir = config.getLogDir() + machineName
                         + File.separator + STRINGS[3];
		// mkdirs creates any missing parent directories and does nothing if the directory already
		// exists.
		new File(startupLogDir).mkdirs();
		return startupLogDir + File.separator
				+ String.format(STRINGS[4],
						startupTimestampStr, ProcessUtil.getProcessID(), 0);
	}

	private void openLogFile(String filePath, boolean appendLogFile)
			throws IOException, UnsupportedEncodingException {
		if (!appendLogFile) {
			// The directory is searched with the file name after STRINGS[15] has been removed from
			// it, and every file FileUtil.findFiles returns is deleted.
			int idx = filePath.lastIndexOf(File.separator);
			Iterator<?> files = FileUtil.findFiles(new File(filePath
					.substring(0, idx)), filePath.substring(idx + 1).replace(
					STRINGS[15], "")).iterator();
			while (files.hasNext()) {
				File oldFile = (File) files.next();
				if (oldFile.exists()) {
					oldFile.delete();
				}
			}
		}
		// For example, a size of 10 gives 10 × 1048576 = 10485760 bytes per file, rotated across
		// up to 1000 files. The product is an int, so sizes of 2048 MB or more wrap around.
		int logLimit = config.getMaxLogFileSize() * BYTES_PER_MB;
		FileHandler fileHandler = new FileHandler(filePath, logLimit, 1000,
				appendLogFile);
		fileHandler.setFormatter(new AGSFormatter());
		fileHandler.setEncoding(STRINGS[16]);
		logger.addHandler(fileHandler);
	}

	private void writeSystemInfo() {
		FileWriter infoFileWriter = null;
		try {
			infoFilePath = config.getLogDir() + machineName + File.separator
					+ STRINGS[21];
			File infoFile = new File(infoFilePath);
			// The info file is always rewritten from scratch, not appended to.
			if (infoFile.exists()) {
				infoFile.delete();
			}
			infoFileWriter = new FileWriter(infoFile);
			infoFileWriter
					.write(STRINGS[25]);
			infoFileWriter.write(STRINGS[22]
					+ new Date(startupTime).toString() + "\n");
			infoFileWriter.write(String.format(STRINGS[17],
					System.getProperty(STRINGS[32]), System.getProperty(STRINGS[20]), System.getProperty(STRINGS[23])));
			infoFileWriter.write(STRINGS[30]
					+ Runtime.getRuntime().availableProcessors() + "\n");
			infoFileWriter.write(STRINGS[18]
					+ Runtime.getRuntime().maxMemory() + "\n");
			if (config.getLicenseInfo() != null) {
				infoFileWriter.write(STRINGS[29]);
				JSONObject jsonLicenseInfo = new JSONObject(config.getLicenseInfo());
				// optJSONObject and optString do not throw on missing keys; an absent section
				// skips the product line, and absent fields are written as empty strings.
				jsonLicenseInfo = jsonLicenseInfo.optJSONObject(STRINGS[26]);
				if (jsonLicenseInfo != null) {
					String productName = jsonLicenseInfo.optString(STRINGS[27]);
					String version = jsonLicenseInfo.optString(STRINGS[24]);
					String installDate = jsonLicenseInfo.optString(STRINGS[28]);
					infoFileWriter.write(String.format(STRINGS[31], productName, version, installDate));
				}
			}
			infoFileWriter
					.write(STRINGS[19]);

		} catch (IOException ioex) {
			// ignore
		} finally {
			if (infoFileWriter != null) {
				try {
					infoFileWriter.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
