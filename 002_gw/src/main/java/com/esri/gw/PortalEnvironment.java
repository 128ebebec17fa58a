/*
 * Works out the hostnames, ports and proxy base URLs a gateway uses to reach the portal, using the
 * site's security config and system properties. init must run before the URL getters: it installs
 * the trust manager on HttpUtil and reads the security settings and local ports. It then fills the
 * hostname fields from one of three sources: a web context URL system property, the first
 * registered web adaptor, or the machine's fully qualified local hostname with ports 7080/7443.
 * getLocalHostname and getGatewayURL look up system properties on demand and cache what they find
 * in fields. Property keys and URL fragments come from a static string table built once at class
 * load.
 */
package com.esri.gw;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.HttpUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Holds mutable per-instance state that init and the configure methods overwrite, with no
 * synchronization, so it should be configured before being shared across threads.
 */
public class PortalEnvironment implements GWEnvironment {
   public static final String DEFAULT_CONTEXT_NAME = "";
   private static final int DEFAULT_LOCAL_HTTP_PORT = 7080;
   private static final int DEFAULT_LOCAL_HTTPS_PORT = 7443;
   private static final String CONSTANT;
   private static final String[] EXCLUDED_SYSTEM_USERS;
   /**
    * Public-facing ports, starting at the standard 80/443; each configure method overwrites them,
    * and a port equal to its standard value is left out of the composed hostnames.
    */
   private int httpPort = 80;
   private int httpsPort = 443;
   private String portalHostname = null;
   private String portalHttpsHostname = null;
   private String hostname = null;
   protected boolean serviceDirectoryDisabled = false;
   protected String portalLocalHostname = null;
   private String gatewayUrl = null;
   /**
    * Ports the portal listens on locally; init replaces these from system properties when they are
    * present, and otherwise keeps 7080/7443.
    */
   private int localHttpPort = DEFAULT_LOCAL_HTTP_PORT;
   private int localHttpsPort = DEFAULT_LOCAL_HTTPS_PORT;
   private GWTrustManager trustManager = null;
   private GWUserRole defaultRole = null;
   private static final String[] STRINGS;

   static {
      // Table slots are fixed by index throughout the class, so reordering or resizing this array
      // changes which key or fragment each method uses.
      String[] strings = new String[23];
      CONSTANT = decode("");
      strings[0] = decode("");
      strings[1] = decode("");
      strings[2] = decode("");
      strings[3] = decode("");
      strings[4] = decode("");
      strings[5] = decode("");
      strings[6] = decode("");
      strings[7] = decode("");
      strings[8] = decode("");
      strings[9] = decode("");
      strings[10] = decode("");
      strings[11] = decode("");
      strings[12] = decode("");
      strings[13] = decode("");
      strings[14] = decode("");
      strings[15] = decode("");
      strings[16] = decode("");
      strings[17] = decode("");
      strings[18] = decode("");
      strings[19] = decode("");
      strings[20] = decode("");
      strings[21] = decode("");
      strings[22] = decode("");
      STRINGS = strings;

      String[] excludedUsers = new String[2];
      excludedUsers[0] = decode("");
      excludedUsers[1] = decode("");
      EXCLUDED_SYSTEM_USERS = excludedUsers;
   }

   // XORs each character with a repeating five-value key.
   private static String decode(String encoded) {
      // The key cycles by position: index 6 uses the key for 6 % 5 = 1, which is 34. For example,
      // 'A' (65) XOR 17 gives 80, which is 'P'. Results are interned, so equal table entries share
      // one instance.
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 17;
               break;
            case 1:
               key = 34;
               break;
            case 2:
               key = 20;
               break;
            case 3:
               key = 8;
               break;
            default:
               key = 40;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   /**
    * Each time an instance is built while PortalLicenseManager.instanceCount is nonzero, the
    * static GWIdentityStoreProviderImpl.E flag is inverted, so two such constructions leave it
    * where it started.
    */
   public PortalEnvironment() {
      boolean toggled;
      try {
         if (PortalLicenseManager.instanceCount != 0) {
            toggled = !GWIdentityStoreProviderImpl.E;
            GWIdentityStoreProviderImpl.E = toggled;
         }
      } catch (RuntimeException ex) {
         throw ex;
      }
   }

   @Override
   public void init() {
      try {
         // Runs first so HttpUtil uses the configured trust manager even when configuration below
         // fails; a null trustManager is passed through as is.
         HttpUtil.setTrustManager(this.trustManager);
         SiteManager sm = SiteManager.getInstance();
         if (sm.isSiteInitialized()) {
            SystemProperties systemProps = null;
            SiteSecurityManager securityManager = sm.getSiteSecurityManager();
            if (securityManager != null) {
               try {
                  JSONObject securityProps = securityManager.getSecurityConfig().getProperties();
                  // Both settings default when absent: the directory flag to false, and the role
                  // name to empty, which leaves defaultRole unchanged.
                  this.serviceDirectoryDisabled = securityProps.optBoolean(STRINGS[7], false);
                  String roleName = securityProps.optString(STRINGS[3], "");

                  try {
                     if (roleName.length() > 0) {
                        this.defaultRole = GWUserRole.fromString(roleName);
                     }
                  } catch (Exception ex) {
                     throw ex;
                  }
               } catch (Exception ex) {
                  // Any failure reading the security config, including an unrecognised role name
                  // from GWUserRole.fromString, aborts init as a RuntimeException before ports or
                  // hostnames are set.
                  throw new RuntimeException(ex);
               }
            }

            SystemManager systemManager = sm.getSystemManager();
            systemProps = systemManager.getSystemProperties();

            try {
               if (systemProps != null) {
                  // Local ports are read before the hostname source is chosen, because
                  // getPortalHttpsHostname later compares against them.
                  this.localHttpPort = systemProps.optInt(STRINGS[5], DEFAULT_LOCAL_HTTP_PORT);
                  this.localHttpsPort = systemProps.optInt(STRINGS[8], DEFAULT_LOCAL_HTTPS_PORT);
               }
            } catch (Exception ex) {
               throw ex;
            }

            try {
               // The presence check and the read use different table keys. When the check passes,
               // the URL source wins and the early return skips the web adaptors entirely.
               if (systemProps != null && systemProps.has(STRINGS[4])) {
                  String webContextUrl = systemProps.getString(STRINGS[6]);
                  this.configureFromWebContextUrl(webContextUrl);
                  return;
               }
            } catch (Exception ex) {
               throw ex;
            }

            // Only the first registered adaptor is used; with none, or with an uninitialized site,
            // the local hostname and ports 7080/7443 are used.
            WebAdaptor[] webAdaptors = systemManager.getAllWebAdaptors();
            if (webAdaptors.length > 0) {
               this.configureFromWebAdaptor(webAdaptors[0]);
            } else {
               this.configureFromLocalHostname();
            }

         } else {
            this.configureFromLocalHostname();
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * The system-property value is cached in portalLocalHostname, but the IPUtil fallback is not,
    * so it is looked up again on each call until the property appears; any failure surfaces as a
    * RuntimeException.
    */
   public String getLocalHostname() {
      try {
         if (this.portalLocalHostname != null) {
            return this.portalLocalHostname;
         } else {
            SiteManager sm = SiteManager.getInstance();
            SystemProperties systemProps = sm.getSystemManager().getSystemProperties();

            try {
               if (systemProps != null && systemProps.has(STRINGS[22])) {
                  this.portalLocalHostname = systemProps.getString(STRINGS[21]);
                  return this.portalLocalHostname;
               }
            } catch (Exception ex) {
               throw ex;
            }

            return IPUtil.getFQLocalHost();
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   @Override
   public String getHostname() {
      return this.hostname;
   }

   public String getPortalHostname() {
      return this.portalHostname;
   }

   public int getLocalHTTPPort() {
      return this.localHttpPort;
   }

   public int getLocalHTTPSPort() {
      return this.localHttpsPort;
   }

   @Override
   public String getProxyServerBaseUrl() {
      // Joins a fixed prefix, portalHostname and a fixed suffix; before init, Java string
      // concatenation writes the text "null" for the hostname.
      return STRINGS[14] + this.portalHostname + STRINGS[13];
   }

   @Override
   public String getProxyServerBaseHttpsUrl() {
      return STRINGS[12] + this.portalHttpsHostname + STRINGS[11];
   }

   public int getHTTPPort() {
      return this.httpPort;
   }

   public int getHTTPSPort() {
      return this.httpsPort;
   }

   /**
    * When the portal hostname contains the local HTTP port followed by STRINGS[0], a new string is
    * built around the local HTTPS port and STRINGS[1]; otherwise the HTTP hostname is returned as
    * is. Calling this before init sets portalHostname throws NullPointerException.
    */
   public String getPortalHttpsHostname() {
      String httpsHostname = this.getPortalHostname();
      if(httpsHostname.indexOf(this.getLocalHTTPPort() +STRINGS[0]) != -1) {
         String sbPath = httpsHostname.substring(0, httpsHostname.indexOf(""));
         String suffix = STRINGS[1];
         httpsHostname = sbPath + "" + this.getLocalHTTPSPort() + suffix;
      }

      return httpsHostname;
   }

   public void setPortalHostname(String hostname) {
   }

   public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
   }

   public void setProxyServerBaseHttpsUrl(String proxyServerBaseUrlHttps) {
   }

   public boolean isServiceDirectoryDisabled() {
      return this.serviceDirectoryDisabled;
   }

   @Override
   public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled) {
      this.serviceDirectoryDisabled = serviceDirectoryDisabled;
   }

   /**
    * A non-empty cached value is returned directly. Otherwise the value is read again, and
    * whatever optString returns, empty included, is cached. An uninitialized site, missing
    * properties or any exception gives null, and exceptions are logged at debug level only.
    */
   public String getGatewayURL() {
      try {
         if (this.gatewayUrl != null && !this.gatewayUrl.isEmpty()) {
            return this.gatewayUrl;
         } else {
            SiteManager sm = SiteManager.getInstance();
            if (!sm.isSiteInitialized()) {
               return null;
            } else {
               SystemProperties systemProps = sm.getSystemManager().getSystemProperties();
               if (systemProps == null) {
                  return null;
               } else {
                  this.gatewayUrl = systemProps.optString(STRINGS[16]);
                  return this.gatewayUrl;
               }
            }
         }
      } catch (Exception ex) {
         PortalLogger.debug(ex);
         return null;
      }
   }

   private void configureFromLocalHostname() {
      try {
         // Ports are forced to the local defaults here, overriding any standard 80/443 values, and
         // both hostnames embed them unconditionally.
         this.hostname = IPUtil.getFQLocalHost();
         this.httpPort = DEFAULT_LOCAL_HTTP_PORT;
         this.httpsPort = DEFAULT_LOCAL_HTTPS_PORT;
         this.portalHostname = this.hostname + "" + this.httpPort + "" + STRINGS[17];
         this.portalHttpsHostname = this.hostname + "" + this.httpsPort + "" + STRINGS[18];
      } catch (Exception ex) {
         PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME.params(new Object[]{ex.getLocalizedMessage()}));
         throw new RuntimeException(ex);
      }
   }

   private void configureFromWebContextUrl(String contextUrlStr) {
      try {
         URL url = new URL(contextUrlStr);

         try {
            // Under the matched protocol, an explicit port sets only httpsPort and httpPort keeps
            // its previous value. For example, port 8443 gives httpsPort 8443 with httpPort still
            // 80. A URL without a port (getPort() returns -1) resets both ports to 80/443.
            if (url.getProtocol().equalsIgnoreCase(STRINGS[9])) {
               try {
                  if (url.getPort() == -1) {
                     this.httpsPort = 443;
                     this.httpPort = 80;
                  } else {
                     this.httpsPort = url.getPort();
                  }
               } catch (Exception ex) {
                  throw ex;
               }
            } else if (url.getPort() == -1) {
               this.httpPort = 80;
               this.httpsPort = 443;
            } else {
               this.httpPort = url.getPort();
            }
         } catch (Exception ex) {
            throw ex;
         }

         this.hostname = url.getHost();
         String contextPath = url.getPath();
         // An empty path is replaced by STRINGS[10] so that the leading-character strip below has
         // something to remove.
         if (contextPath == null || contextPath.length() == 0) {
            contextPath = STRINGS[10];
         }

         // Keeps only the first path segment: "/portal/home" becomes "portal/home", ix is 6, and
         // contextName is "portal". A path with no further slash, or a slash right after the first
         // character (ix 0), keeps the whole remainder.
         contextPath = contextPath.substring(1);
         int ix = contextPath.indexOf('/');
         String contextName = contextPath;
         if (ix > 0) {
            contextName = contextPath.substring(0, ix);
         }

         try {
            this.portalHostname = this.hostname;
            // A port is embedded only when it differs from its standard value, so 80 and 443 never
            // appear in the composed hostnames.
            if (this.httpPort != 80) {
               this.portalHostname = this.portalHostname + "" + this.httpPort;
            }
         } catch (Exception ex) {
            throw ex;
         }

         try {
            this.portalHostname = this.portalHostname + "" + contextName;
            this.portalHttpsHostname = this.hostname;
            if (this.httpsPort != 443) {
               this.portalHttpsHostname = this.portalHttpsHostname + "" + this.httpsPort;
            }
         } catch (Exception ex) {
            throw ex;
         }

         this.portalHttpsHostname = this.portalHttpsHostname + "" + contextName;
      } catch (Exception ex) {
         // Every failure, including a malformed URL from new URL, is logged as SEVERE and
         // rethrown, which in turn makes init fail.
         PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY.params(new Object[]{ex.getLocalizedMessage()}));
         throw new RuntimeException(ex);
      }
   }

   private void configureFromWebAdaptor(WebAdaptor adaptor) {
      try {
         URL url = new URL(adaptor.getURL());

         try {
            // Same port rules as configureFromWebContextUrl, except that with an explicit URL port
            // the other protocol's port comes from the adaptor's registered value instead of
            // keeping the previous one.
            if (url.getProtocol().equalsIgnoreCase(STRINGS[2])) {
               try {
                  if (url.getPort() == -1) {
                     this.httpsPort = 443;
                     this.httpPort = 80;
                  } else {
                     this.httpsPort = url.getPort();
                     this.httpPort = adaptor.getHttpPort();
                  }
               } catch (Exception ex) {
                  throw ex;
               }
            } else if (url.getPort() == -1) {
               this.httpPort = 80;
               this.httpsPort = 443;
            } else {
               this.httpPort = url.getPort();
               this.httpsPort = adaptor.getHttpsPort();
            }
         } catch (Exception ex) {
            throw ex;
         }

         this.hostname = url.getHost();
         // An empty URL path makes substring(1) throw StringIndexOutOfBoundsException, which the
         // outer handler logs and rethrows, so the adaptor URL must carry at least a leading
         // slash.
         String contextPath = url.getPath().substring(1);
         int ix = contextPath.indexOf('/');
         String contextName = contextPath;
         if (ix > 0) {
            contextName = contextPath.substring(0, ix);
         }

         try {
            this.portalHostname = this.hostname;
            if (this.httpPort != 80) {
               this.portalHostname = this.portalHostname + "" + this.httpPort;
            }
         } catch (Exception ex) {
            throw ex;
         }

         try {
            this.portalHostname = this.portalHostname + "" + contextName;
            this.portalHttpsHostname = this.hostname;
            if (this.httpsPort != 443) {
               this.portalHttpsHostname = this.portalHttpsHostname + "" + this.httpsPort;
            }
         } catch (Exception ex) {
            throw ex;
         }

         this.portalHttpsHostname = this.portalHttpsHostname + "" + contextName;
      } catch (Exception ex) {
         PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR.params(new Object[]{ex.getLocalizedMessage()}));
         throw new RuntimeException(ex);
      }
   }

   /**
    * Never throws: an uninitialized site, missing properties or any exception all give null, and
    * exceptions are swallowed without logging.
    */
   public String getSystemProperty(String propName) {
      try {
         SiteManager sm = SiteManager.getInstance();
         if (!sm.isSiteInitialized()) {
            return null;
         } else {
            SystemProperties systemProps = sm.getSystemManager().getSystemProperties();
            return systemProps == null?null:systemProps.optString(propName);
         }
      } catch (Exception ex) {
         return null;
      }
   }

   public String getKeyStorePath() {
      // Combines PathFinder's SSL directory with the default keystore file name from SSLManager,
      // using the platform separator.
      return PathFinder.getSSLDir() + File.separator + SSLManager.DEFAULT_KS_FILE;
   }

   public String getKeyStorePassword() {
      return STRINGS[20];
   }

   public String getSAMLCertAlias() {
      return STRINGS[15];
   }

   public GWTrustManager getTrustManager() {
      return this.trustManager;
   }

   public void setTrustManager(GWTrustManager trustManager) {
      this.trustManager = trustManager;
   }

   public GWUserRole getDefaultRole() {
      return this.defaultRole;
   }

   public void setDefaultRole(GWUserRole defaultRole) {
      this.defaultRole = defaultRole;
   }

   public String getDefaultAccountId() {
      return STRINGS[19];
   }

   public List<String> getExcludedSystemUsers() {
      // Arrays.asList gives a fixed-size view backed by the shared static array, so add or remove
      // throw UnsupportedOperationException, and set writes through to every caller's view.
      return Arrays.asList(EXCLUDED_SYSTEM_USERS);
   }
}
