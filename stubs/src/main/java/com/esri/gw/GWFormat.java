// Stand-in for the gateway's response formats.
package com.esri.gw;

public enum GWFormat {
  json, html
}
