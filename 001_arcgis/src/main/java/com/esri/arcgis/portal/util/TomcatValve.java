/*
 * Tomcat valve that passes each request unchanged to the next valve. Its static initializer runs
 * once when the class loads: it logs, calls ProcessUtil.writePidFile, and turns any failure into a
 * RuntimeException. Every string it uses goes through xorChars and then xorString.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import com.esri.arcgis.discovery.util.ExceptionUtil;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class TomcatValve extends ValveBase {

  private static final Logger LOGGER = Logger.getLogger(TomcatValve.class.getName());
  private static boolean ready;

  // strings are stored XOR-encoded with this repeating key
  private static final int[] KEY = {66, 50, 78, 105, 11};

  static {
    ready = false;
    try {
      if (!ready) {
        LOGGER.log(Level.FINE, xorString(xorChars("")));
        ProcessUtil.writePidFile(xorString(xorChars("")));
      }
      // Set true only after the log and the writePidFile call both return without throwing.
      ready=true;
    }
    catch (Exception e) {
      LOGGER.log(Level.FINE, xorString(xorChars(""))+ExceptionUtil.getExceptionString(e));
      // Throwing from a static initializer makes the class fail to load, surfacing as
      // ExceptionInInitializerError.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void invoke(Request request, Response response) throws IOException, ServletException {
    // Adds no per-request work.
    getNext().invoke(request, response);
  }
  private static char[] xorChars(String s) {
    char[] chars = s.toCharArray();
    // single-character strings carry an extra XOR layer
    if (chars.length == 1) {
      // A one-char input is XORed twice: with 0x0b here, then with KEY[0]=66 in xorString.
      chars[0] ^= 0x0b;
    }
    return chars;
  }
  private static String xorString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      // Modifies the passed array in place; char i uses KEY[i % 5], so index 7 uses KEY[2]=78.
      chars[i] = (char)(chars[i] ^ KEY[i % 5]);
    }
    return new String(chars).intern();
  }
}
