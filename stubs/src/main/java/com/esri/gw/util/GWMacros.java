// Stand-in for the gateway's request checks.
package com.esri.gw.util;

import java.util.Arrays;

import com.esri.gw.GWFormat;

public class GWMacros {

  /** Throws when the format is not one of those allowed. */
  public static void throwInvalidFormatHE(GWFormat format, GWFormat[] allowed) {
    if (!Arrays.asList(allowed).contains(format)) {
      throw new IllegalArgumentException("The format " + format + " is not supported here.");
    }
  }
}
