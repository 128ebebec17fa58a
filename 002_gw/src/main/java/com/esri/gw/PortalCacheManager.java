/*
 * Handles an administrative cache-reset request for a portal gateway by re-initializing groups of
 * collaborating components or clearing an in-memory cache. The request must ask for JSON output. A
 * request parameter holding JSON is parsed, and a command is read from a nested object inside it.
 * That command picks which components are re-initialized, and in what order. The collaborators are
 * injected through setters and must be set before clearCache runs; only the cache is checked for
 * null. Every outcome is reported as a JSON success flag, and exceptions from the handling are
 * logged and turned into a failure reply.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalCacheManager implements GWCacheManager
{
  private static final String stringA;

  private static final String stringB;

  private static final String stringC;

  private static final String stringD;

  private static final String stringE;

  protected GWInfo gwInfo;

  public GWAccounts accounts;

  protected GWEnvironment environment;

  protected GWContent content;

  protected GWTrustManager trustManager;

  protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;

  protected GWIdentityStoreProviderImpl identityStoreProvider;

  /**
   * May stay null if setCache is never called. clearCache then skips clearing but still reports
   * success.
   */
  protected MemoryCache cache;

  private static final String[] strings;

  /**
   * Replies with success true only when a recognized command finishes without throwing. An unknown
   * command, an empty command or a missing parameter gets a failure reply carrying strings[7]. An
   * exception gets a failure reply carrying strings[2].
   */
  public void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest)
  {
    try
    {
      // This check sits inside the try, so a wrong format is answered through the catch block's
      // failure reply rather than escaping the method.
      GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), new GWFormat[] { GWFormat.json });

      // An absent or empty parameter is rejected here, before any JSON parsing is attempted.
      String paramValue = GWUtil.getParamIgnoreCase(strings[1], request);

      if (GWUtil.isEmpty(paramValue))
      {
        JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[7]), request, response);
        return;
      }
      JSONObject paramJson = new JSONObject(paramValue);
      JSONObject section = paramJson.getJSONObject(strings[3]);
      String command = section.getString(strings[4]);

      if ((!GWUtil.isEmpty(command)) && (command.equalsIgnoreCase(strings[5])))
      {
        // The environment is initialized first because the account hostname and both proxy base
        // URLs set below are read from it afterwards. Calling those getters earlier would copy the
        // values it held before init.
        this.environment.init();

        this.gwInfo.init();

        this.accounts.setPortalHostname(this.environment.getHostname());

        this.content.setProxyServerBaseUrl(this.environment.getProxyServerBaseUrl());
        this.content.setProxyServerBaseUrlHttps(this.environment.getProxyServerBaseHttpsUrl());

        this.trustManager.init();

        JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
      }
      else if ((!GWUtil.isEmpty(command)) && (command.equalsIgnoreCase(strings[8])))
      {
        // Reads a boolean from the site security configuration's properties, defaulting to false
        // when the key is absent. It is applied to the environment after init rather than before.
        boolean serviceDirectoryDisabled = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig()
            .getProperties().optBoolean(strings[6], false);

        this.environment.init();
        this.environment.setServiceDirectoryDisabled(serviceDirectoryDisabled);

        this.securityRequestHandler.init();

        this.trustManager.init();

        this.identityStoreProvider.init();

        JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
      }
      else
      {
        // This branch re-initializes only the identity store and the security request handler, in
        // that order, which is the reverse of the order used in the branch above.
        if ((!GWUtil.isEmpty(command)) && (command.equalsIgnoreCase(strings[10])))
        {
          this.identityStoreProvider.init();

          this.securityRequestHandler.init();

          JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);

          return;
        }if (GWUtil.isEmpty(command))
        {
          // The empty-command check comes after the three named-command checks; each of those
          // checks also tests for emptiness itself.
          JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[7]), request, response);
          return;
        }

        // Two different command values lead to the same cache clear.
        if ((command.equalsIgnoreCase(strings[0])) || (command.equalsIgnoreCase(strings[9])))
        {
          if (this.cache != null) {
            this.cache.clear();
          }
          JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
        }
        else
        {
          JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[7]), request, response);
        }
      }
    }
    catch (Exception e)
    {
      // The full exception goes to debug logging, while the warning records only its localized
      // message.
      PortalLogger.debug(e);
      PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { e.getLocalizedMessage() }));

      try
      {
        // Writing this failure reply can throw too. Only IOException and ServletException are
        // caught and logged here; any other exception leaves the method.
        JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[2]), request, response);
      }
      catch (IOException ioException)
      {
        PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { ioException.getLocalizedMessage() }));
      }
      catch (ServletException servletException)
      {
        PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { servletException.getLocalizedMessage() }));
      }
    }
  }

  public GWInfo getGwInfo()
  {
    return this.gwInfo;
  }

  public void setGwInfo(GWInfo gwInfo)
  {
    this.gwInfo = gwInfo;
  }

  public GWAccounts getAccounts()
  {
    return this.accounts;
  }

  public void setAccounts(GWAccounts accounts)
  {
    this.accounts = accounts;
  }

  public GWEnvironment getEnvironment()
  {
    return this.environment;
  }

  public void setEnvironment(GWEnvironment environment)
  {
    this.environment = environment;
  }

  public GWContent getContent()
  {
    return this.content;
  }

  public void setContent(GWContent content)
  {
    this.content = content;
  }

  public GWTrustManager getTrustManager()
  {
    return this.trustManager;
  }

  public void setTrustManager(GWTrustManager trustManager)
  {
    this.trustManager = trustManager;
  }

  public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler()
  {
    return this.securityRequestHandler;
  }

  public void setSecurityRequestHandler(GWSecurityRequestHandlerPortalImpl securityRequestHandler)
  {
    this.securityRequestHandler = securityRequestHandler;
  }

  public GWIdentityStoreProviderImpl getIdentityStoreProvider()
  {
    return this.identityStoreProvider;
  }

  public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider)
  {
    this.identityStoreProvider = identityStoreProvider;
  }

  public void setCache(MemoryCache cache)
  {
    this.cache = cache;
  }

  // XORs each character with a key that repeats every five positions
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key cycles with the character's position. For example, position 7 gives 7 % 5 = 2 and
      // uses the case 2 key, while position 5 wraps back to case 0.
      switch (i % 5)
      {
        case 0:
          key = 82;
          break;
        case 1:
          key = 65;
          break;
        case 2:
          key = 22;
          break;
        case 3:
          key = 112;
          break;
        default:
          key = 37;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning returns the pooled instance, so equal decoded values share one String object.
    return new String(chars).intern();
  }

  /**
   * Runs once when the class loads, so every constant is fixed before any instance method can read
   * it.
   */
  static
  {
    stringC = decode("");

    stringB = decode("");

    stringE = decode("");

    stringA = decode("");

    stringD = decode("");

    // The table is filled completely in a local array and only then assigned to the final field,
    // so strings never refers to a partly filled array.
    String[] decodedStrings = new String[11];
    decodedStrings[0] = decode("");
    decodedStrings[1] = decode("");
    decodedStrings[2] = decode("");
    decodedStrings[3] = decode("");
    decodedStrings[4] = decode("");
    decodedStrings[5] = decode("");
    decodedStrings[6] = decode("");
    decodedStrings[7] = decode("");
    decodedStrings[8] = decode("");
    decodedStrings[9] = decode("");
    decodedStrings[10] = decode("");

    strings = decodedStrings;
  }
}
