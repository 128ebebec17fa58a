// Stand-in for the gateway's request and answer helpers.
package com.esri.gw.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import com.esri.arcgis.discovery.json.JSONObject;

public class GWUtil {

  /** Returns the request parameter of that name, whatever its case, or null. */
  public static String getParamIgnoreCase(String name, HttpServletRequest request) {
    Enumeration<String> names = request.getParameterNames();
    while (names.hasMoreElements()) {
      String each = names.nextElement();
      if (each.equalsIgnoreCase(name)) return request.getParameter(each);
    }
    return null;
  }

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /** Returns the answer object: the success flag, and the message when there is one. */
  public static JSONObject successJson(boolean success, String message) {
    JSONObject answer = new JSONObject();
    answer.put("success", success);
    if (message != null) answer.put("message", message);
    return answer;
  }
}
