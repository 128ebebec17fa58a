/*
 * Builds a text dump of every live thread: its name, then one tab-indented "at" line per stack
 * frame, with the threads in no set order.
 */
package com.esri.arcgis.discovery.util;

import java.util.Map;

public class ThreadUtil {
    public static String getStackTraceForAllThreads() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            sb.append(entry.getKey().getName()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                sb.append("\tat ").append(element).append('\n');
            }
        }
        return sb.toString();
    }
}
