/*
 * Captures, for tests, every record published to the java.util.logging logger named after
 * PortalLogger while an instance is open. The constructor adds it as a handler and close removes
 * it. Opening it in try-with-resources keeps it from hearing later tests.
 */
package com.esri.gw;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.esri.gw.logging.PortalLogger;

/** Collects what the portal logger writes while it is open. */
class LogRecords extends Handler implements AutoCloseable {
  final List<LogRecord> records = new ArrayList<LogRecord>();
  private final Logger logger = Logger.getLogger(PortalLogger.class.getName());

  LogRecords() {
    logger.addHandler(this);
  }

  @Override
  public void publish(LogRecord record) {
    records.add(record);
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
    logger.removeHandler(this);
  }
}
