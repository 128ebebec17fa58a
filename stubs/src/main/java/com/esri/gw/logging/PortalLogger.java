// Stand-in for the gateway's portal logger, writing through java.util.logging.
package com.esri.gw.logging;

import java.util.logging.Logger;

public class PortalLogger {
  private static final Logger LOGGER = Logger.getLogger(PortalLogger.class.getName());

  public static void log(Level level, GWLogCode code) {
    LOGGER.log(java.util.logging.Level.parse(level.name()), code.getCode() + ": " + code.getMessage());
  }

  public static void debug(String message) {
    LOGGER.fine(message);
  }

  public static void debug(Throwable throwable) {
    LOGGER.log(java.util.logging.Level.FINE, String.valueOf(throwable), throwable);
  }
}
