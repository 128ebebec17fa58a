/*
 * Date text with milliseconds after a comma, formatted and parsed the same way on every thread.
 */
package com.esri.arcgis.discovery.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date format with milliseconds that threads may share.
 */
public class ConcurrentDateFormat {
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss,SSS";

    /**
     * SimpleDateFormat keeps mutable state, so each thread lazily gets its own instance; it uses
     * the default time zone.
     */
    private final ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat(PATTERN));

    public String format(Date date) {
        return format.get().format(date);
    }

    public String format(long millis) {
        return format(new Date(millis));
    }

    public long parseToMillis(String text) throws ParseException {
        return format.get().parse(text).getTime();
    }
}
