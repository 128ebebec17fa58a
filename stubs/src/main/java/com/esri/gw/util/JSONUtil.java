// Stand-in for the gateway's JSON answer helper.
package com.esri.gw.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.esri.arcgis.discovery.json.JSONObject;

public class JSONUtil {

  /** Writes the object as the response body with a JSON content type. */
  public static void jsonObjectResponse(JSONObject json, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    response.setContentType("application/json;charset=UTF-8");
    response.getWriter().write(json.toString());
    response.getWriter().flush();
  }
}
