package com.esri.arcgis.discovery.util;

import com.esri.arcgis.portal.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.ConnectException;
import java.util.concurrent.ExecutionException;

public class ExceptionUtil {
    private static final int[] KEY = { 13, 59, 77, 55, 7 };
    private static final String marker;

    static {
        marker = decode("");
    }

    /**
     * Returns the string representation of this exception. This form includes the stack trace.
     */
    public static String getExceptionString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Returns the string representation of this exception. If the marker is found it returns the message after the last
     * marker.
     */
    public static String stripExceptionString(Throwable e) {
        return stripExceptionString(e.getLocalizedMessage());
    }

    /**
     * Strips away the final marker in the given exception string and returns the rest of the string after that. If no
     * marker found, then the same exception string is returned back
     */
    public static String stripExceptionString(String excptStr) {
        if (excptStr == null) {
            return null;
        }

        // Looks for last marker
        String msg = null;
        int index = excptStr.lastIndexOf(marker);
        if (index != -1) {
            // Takes the text following the marker
            msg = excptStr.substring(index + 5).trim();
        }

        return msg != null ? msg : excptStr;
    }

    /**
     * Returns true if one of the throwable in the hierarchy of throwables associated with the given exception t is
     * InterruptedException; whereas returns false otherwise.
     * 
     * @param t given exception
     * @return whether it is interrupted exception or not
     */
    public static boolean isInterruptedException(Exception t) {
        Throwable assosiatedThrowable = t;
        while (assosiatedThrowable != null) {
            if (assosiatedThrowable instanceof InterruptedException) {
                return true;
            }

            assosiatedThrowable = assosiatedThrowable.getCause();
        }

        return false;
    }

    /**
     * Returns the InterruptedException from the hierarchy of throwables associated with the given exception t if exists;
     * whereas returns null otherwise.
     * 
     * @param t given exception
     * @return InterruptedException associated with the given exception
     */
    public static InterruptedException getInterruptedException(Exception t) {
        Throwable assosiatedThrowable = t;
        while (assosiatedThrowable != null) {
            if (assosiatedThrowable instanceof InterruptedException) {
                return (InterruptedException) assosiatedThrowable;
            }

            assosiatedThrowable = assosiatedThrowable.getCause();
        }

        return null;
    }

    public static Throwable getActualCause(Exception t) {
        // Unwrap an ExecutionException to its cause
        Throwable cause = t;
        if (t instanceof ExecutionException) {
            cause = t.getCause();
        }
        return cause;
    }

    /**
     * Returns true if one of the throwable in the hierarchy of throwables associated with the given exception t is
     * ConnectException; whereas returns false otherwise.
     * 
     * @param t given exception
     * @return whether it is connect exception or not
     */
    public static boolean isConnectException(Exception t) {
        Throwable assosiatedThrowable = t;
        while (assosiatedThrowable != null) {
            if (assosiatedThrowable instanceof ConnectException) {
                return true;
            }

            assosiatedThrowable = assosiatedThrowable.getCause();
        }

        return false;
    }

    /**
     * Returns the ConnectException from the hierarchy of throwables associated with the given exception t if exists;
     * whereas returns null otherwise.
     * 
     * @param t given throwable exception
     * @return ConnectException associated with the given exception
     */
    public static ConnectException getConnectException(Exception t) {
        Throwable assosiatedThrowable = t;
        while (assosiatedThrowable != null) {
            if (assosiatedThrowable instanceof ConnectException) {
                return (ConnectException) assosiatedThrowable;
            }

            assosiatedThrowable = assosiatedThrowable.getCause();
        }

        return null;
    }

    /**
     * Determines if a Throwable contains an instance of the given class
     * 
     * @param throwable Throwable to check
     * @param clazz Class to search for
     * @return true if contains an instance of the clazz parameter, false otherwise.
     */
    public static boolean contains(final Throwable throwable, final Class<?> clazz) {
        Throwable t = throwable;
        while (t != null) {
            if (clazz.isInstance(t))
                return true;
            t = t.getCause();
        }

        return false;
    }

    public static Throwable getContained(final Throwable throwable, final Class<?> clazz) {
        Throwable t = throwable;
        while (t != null) {
            if (clazz.isInstance(t))
                return t;
            t = t.getCause();
        }

        return null;
    }

    public static boolean containsMessage(final Throwable throwable, String msg) {
        msg = StringUtil.normalize(msg, StringUtil.LOWER);
        Throwable t = throwable;
        while (t != null) {
            String message = t.getMessage();
            if (message != null && StringUtil.normalize(message, StringUtil.LOWER).contains(msg)) return true;
            t = t.getCause();
        }

        return false;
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
