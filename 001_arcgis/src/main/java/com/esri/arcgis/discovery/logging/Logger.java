/*
 * Accepts log calls on any thread, filters them by the current level, builds LogMessage records
 * and adds them to an unbounded queue. A daemon writer thread, started by the constructor, takes
 * those records from the queue and sends each one to a JMX log service bean that it gets through
 * LogService. Each reply from that bean resets the level. On failure the bean is dropped and the
 * entry is printed to standard output. The ConfigListener handed to LogService swaps in new
 * configs and levels, and it clears the bean when a chosen connection notification arrives. The
 * mxBean, config and level fields are touched by callers, the writer and the listener, and only
 * connect is synchronized.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.util.Args;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;

public class Logger {

    private String name = null;
    private String process = null;
    private String thread = null;

    private LogServiceMXBean mxBean = null;
    /**
     * Replaced on connect, by attribute-change notifications and by each reply from mxBean.log.
     */
    private Level level = Level.DEBUG;
    private ConfigListener listener = new ConfigListener();
    private LogConfig config = null;
    /**
     * Unbounded by default, so addMessage never blocks callers. WriterThread is the only consumer.
     */
    private BlockingQueue<LogMessage> queue = new LinkedBlockingQueue<LogMessage>();
    private WriterThread writer = new WriterThread();
    /**
     * Code stamped on the logger's own entries: debug text, stack traces and the message-prefix
     * warning.
     */
    public static final int INTERNAL_DEBUG_INFO = 219999;
    /**
     * Volatile so the writer thread sees the flag that finalize sets. The loop checks it only
     * between polls, so a stop can take up to a minute.
     */
    private volatile boolean stopped = false;
    private String propertyValue = null;

    /**
     * Rejects a null name before naming and starting the daemon writer. That thread begins polling
     * the queue and trying connect right away.
     */
    protected Logger(String name) {
        propertyValue = System.getProperty(STRINGS[7]);
        Args.checkForNull(STRINGS[5], name);
        this.name = name;
        writer.setDaemon(true);
        writer.setName(name + STRINGS[6]);
        writer.start();
        initProcessInfo();
    }

    /**
     * Connects lazily. When connect throws, the config falls back to defaultLogConfig.
     */
    public LogConfig getConfig() {
        if (this.mxBean == null || this.config == null) {
            try {
                connect();
            } catch (Exception ignore) {
                this.config = LogConfig.defaultLogConfig();
            }
        }
        return this.config;
    }

    /**
     * Called by every isLoggable check, so while the service is unreachable each log call makes a
     * fresh connect attempt before falling back to the config's level.
     */
    public Level getLevel() {
        if (this.mxBean == null || this.level == null) {
            try {
                connect();
            } catch (Exception ignore) {
                this.level = getConfig().getLogLevel();
            }
        }
        return this.level;
    }

    /**
     * Accepts when getLevel().compareTo(level) is zero or positive, so the outcome follows Level's
     * own ordering.
     */
    public boolean isLoggable(Level level) {
        return getLevel().compareTo(level) >= 0;
    }

    /**
     * The throwable must be non-null. Its stack trace goes out as a separate DEBUG entry, which
     * addMessage may filter out even when the main entry passes.
     */
    public void log(Level level, LogCode code, Throwable throwable) {
        log(level, code, new String[]{throwable.getLocalizedMessage()});
        logThrowable(throwable);
    }

    public void log(Level level, LogCode code, String... params) {
        // Sends no method name and uses the current user with zero elapsed time, which addMessage
        // leaves unset.
        log(level, code, null, currentUser(), 0D, params);
    }

    public void log(Level level, LogCode code, double elapsedTime, String... params) {
        log(level, code, null, currentUser(), elapsedTime, params);
    }

    /**
     * The prefix warning is queued before the entry itself. Parameters are appended each after one
     * space, so message "Started" with "a" and "b" becomes "Started a b", and a null parameter
     * appears as "null".
     */
    public void log(Level level, LogCode code, String methodName, String user, double elapsedTime, String... params) {
        Args.checkForNull(STRINGS[0], level);
        Args.checkForNull(STRINGS[2], code);
        if (!isLoggable(level)) return;
        int codeValue = code.value();
        String msg = code.message();
        if (msg.startsWith(code.toString())) {// message text begins with the code's own name
            addMessage(Level.WARNING, INTERNAL_DEBUG_INFO, null, null, -1D, STRINGS[3] + code.toString() + STRINGS[1]);
        }
        StringBuilder buf = new StringBuilder(msg);
        if (params != null)
            for (String s : params)
                buf.append(" " + s);
        addMessage(level, codeValue, methodName, user, elapsedTime, buf.toString());
    }

    /**
     * Skips the null checks and the LogCode lookup. addMessage still applies the level filter.
     */
    public void log(Level level, int code, String methodName, String user, double elapsedTime, String message) {
        addMessage(level, code, methodName, user, elapsedTime, message);
    }

    public void debug(String msg) {
        addMessage(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1D, msg);
    }

    public void debug(Throwable throwable) {
        if (isLoggable(Level.DEBUG))
            logThrowable(throwable);
    }

    /**
     * Any failure to read the user yields null, which addMessage stores as an empty string.
     */
    private String currentUser() {
        try {
            return UserContext.getUserName();
        } catch (Exception e) {
            return null;
        }
    }

    private void logThrowable(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        addMessage(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1D, stringWriter.toString());
    }

    /**
     * Null message, method name and user become empty strings. Elapsed time is set only when
     * positive, so the 0 and -1 used by other callers leave it unset. The caller's thread id is
     * captured here because sending happens later on the writer thread, which adds process and
     * source.
     */
    private void addMessage(Level level, int code, String methodName, String user, double elapsedTime, String message) {
        if (!isLoggable(level)) return;
        LogMessage msg = new LogMessage();
        msg.setLevel(level);
        msg.setCode(code);
        message = message == null ? "" : message;
        msg.setMessage(message);
        methodName = methodName == null ? "" : methodName;
        msg.setMethodName(methodName);
        user = user == null ? "" : user;
        msg.setUser(user);
        if (elapsedTime > 0) msg.setElapsed(String.valueOf(elapsedTime));
        msg.setThread(String.valueOf(Thread.currentThread().getId()));
        queue.add(msg);
    }

    /**
     * process stays null when the runtime name is null. Otherwise it takes the first element of
     * the split. thread records the constructing thread.
     */
    private void initProcessInfo() {
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        if (runtimeName != null)
            process = runtimeName.split("", 0)[0];
        thread = String.valueOf(Thread.currentThread().getId());
    }

    /**
     * Synchronized so caller threads and the writer do not register the listener twice. On success
     * it refreshes config and level. It throws when LogService returns no bean, and every caller
     * catches that.
     */
    private synchronized void connect() {
        if (mxBean != null) return;
        mxBean = LogService.getLogServiceMXBean(listener);
        if (mxBean != null) {
            config = mxBean.getConfiguration();
            level = config.getLogLevel();
            return;
        }
        throw new RuntimeException(STRINGS[4]);
    }

    @Override
    protected void finalize() throws Throwable {
        this.stopped = true;
        super.finalize();
    }

    private class WriterThread extends Thread {
        private static final String INTERRUPTED_MESSAGE = decode("", 93, 126, 72, 67, 56);

        public WriterThread() {
            setDaemon(true);
        }

        /**
         * Any failure clears mxBean so the next pass reconnects. The entry is then only printed to
         * standard output and is not put back on the queue.
         */
        private void sendMessage(LogMessage msg) {
            msg.setProcess(process);
            msg.setSource(name);
            try {
                if (mxBean == null)
                    connect();
                level = mxBean.log(msg);
            } catch (Exception e) {
                mxBean = null;
                System.out.println(CommonLogCode.LOG_SVC_CONNXN_FAIL.message());
                System.out.print('\t' + msg.toString());
            }
        }

        @Override
        public void run() {
            // Tries connect on every pass and ignores failure. The one-minute poll timeout makes
            // the loop recheck stopped at least that often. An interrupt prints a notice and ends
            // the thread.
            try {
                while (!stopped) {
                    try {
                        connect();
                    } catch (Exception ignore) {
                    }
                    LogMessage msg = queue.poll(1, TimeUnit.MINUTES);
                    if (msg != null)
                        sendMessage(msg);
                }
            } catch (InterruptedException e) {
                System.out.println(INTERRUPTED_MESSAGE);
            }
        }
    }

    private class ConfigListener implements NotificationListener {
        private static final String[] NAMES = {
                /* 0 */ decode("", 39, 39, 6, 23, 19),
                /* 1 */ decode("", 39, 39, 6, 23, 19),
                /* 2 */ decode("", 39, 39, 6, 23, 19),
        };

        @Override
        public void handleNotification(Notification notification, Object handback) {
            if (notification instanceof AttributeChangeNotification) {
                AttributeChangeNotification cn = (AttributeChangeNotification)notification;
                config = (LogConfig)cn.getNewValue();
                level = config.getLogLevel();
            }
            if (notification instanceof JMXConnectionNotification) {
                if (NAMES[1].equals(notification.getType())) {
                    System.out.println(NAMES[2]);
                    mxBean = null;
                }
                return;
            }
            if (notification.getType().equalsIgnoreCase(NAMES[0])) ;
        }
    }

    /**
     * Decoded with keys 112, 99, 33, 6 and 1 when the class initializes.
     */
    private static final String[] STRINGS = {
            /* 0 */ decode("", 112, 99, 33, 6, 1),
            /* 1 */ decode("", 112, 99, 33, 6, 1),
            /* 2 */ decode("", 112, 99, 33, 6, 1),
            /* 3 */ decode("", 112, 99, 33, 6, 1),
            /* 4 */ decode("", 112, 99, 33, 6, 1),
            /* 5 */ decode("", 112, 99, 33, 6, 1),
            /* 6 */ decode("", 112, 99, 33, 6, 1),
            /* 7 */ decode("", 112, 99, 33, 6, 1),
    };

    // XOR-decodes a string with a five-value rotating key
    private static String decode(String string, int... keys) {
        // keys needs at least five entries whenever the string has five or more chars; otherwise
        // indexing throws ArrayIndexOutOfBoundsException.
        char[] chars = string.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= (char) keys[i % 5];
        }
        return new String(chars).intern();
    }
}
