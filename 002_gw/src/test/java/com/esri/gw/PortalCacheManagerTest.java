/*
 * Calls PortalCacheManager.clearCache with a request and a response built as dynamic proxies, then
 * parses the JSON written to the response and checks that success is false. Each test varies one
 * thing: no parameter at all, the wrong output format, or a command that matches nothing.
 */
package com.esri.gw;

import static org.junit.Assert.assertFalse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.esri.arcgis.discovery.json.JSONObject;

public class PortalCacheManagerTest {
  private final StringWriter answer = new StringWriter();

  /**
   * Only getWriter is answered, with a writer into answer. Every other call returns null, which
   * for a method returning a primitive would throw NullPointerException, so these failure paths
   * must rely on the writer alone.
   */
  private final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
        if (method.getName().equals("getWriter")) return new PrintWriter(answer);
        return null;
      });

  /**
   * The request answers only parameter names and values, both taken from the given map; every
   * other call returns null.
   */
  private static HttpServletRequest requestWith(final Map<String, String> parameters) {
    return (HttpServletRequest) Proxy.newProxyInstance(PortalCacheManagerTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
          if (method.getName().equals("getParameterNames")) return Collections.enumeration(parameters.keySet());
          if (method.getName().equals("getParameter")) return parameters.get(args[0]);
          return null;
        });
  }

  private void clearCache(Map<String, String> parameters, GWFormat format) {
    new PortalCacheManager().clearCache(requestWith(parameters), response, new GWRequest(format));
  }

  @Test
  public void aRequestWithoutTheParameterAnswersFailure() {
    clearCache(Collections.<String, String>emptyMap(), GWFormat.json);
    assertFalse(new JSONObject(answer.toString()).getBoolean("success"));
  }

  @Test
  public void aRequestInAnotherFormatAnswersFailure() {
    // The parameter is present and holds valid JSON, so the html format alone must cause the
    // failure.
    clearCache(Collections.singletonMap("", "{}"), GWFormat.html);
    assertFalse(new JSONObject(answer.toString()).getBoolean("success"));
  }

  @Test
  public void aCommandThatMatchesNoneAnswersFailure() {
    // the parameter's name and the keys of its JSON are hidden (empty) strings
    clearCache(Collections.singletonMap("", "{\"\":{\"\":\"refresh\"}}"), GWFormat.json);
    assertFalse(new JSONObject(answer.toString()).getBoolean("success"));
  }
}
