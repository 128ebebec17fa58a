/*
 * Runs the three portal classes outside a portal. It fills the site singleton with a web context
 * URL, a default role and a 10-of-10 licence, marks the site initialized, and only then creates
 * and initializes PortalEnvironment and PortalLicenseManager. PortalCacheManager is wired from the
 * environment, one shared GWContent and one shared GWTrustManager, plus fresh accounts, info,
 * security handler, identity store and cache. After printing the environment's answers and the
 * licence decisions for an admin and a member, it hands every request to /clearCache to the cache
 * manager through an anonymous servlet in an embedded Tomcat, and blocks until Tomcat stops.
 */
package example;

import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.TomcatValve;
import com.esri.gw.GWFormat;
import com.esri.gw.GWRequest;
import com.esri.gw.PortalCacheManager;
import com.esri.gw.PortalEnvironment;
import com.esri.gw.PortalLicenseManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;

/**
 * Does what the gateway does with the three portal classes, on the stand-ins in stubs/:
 * gives them a site, creates and initializes the classes, prints what they answer, and serves
 * clearCache from an embedded Tomcat on 127.0.0.1 with TomcatValve in its pipeline.
 *
 * Arguments: the site's web context URL, and the port (a free one when none is given).
 */
public class HostExample {

  public static void main(String[] args) throws Exception {
    // Without the web context URL there is nothing to configure, so main prints the usage and
    // exits with status 2.
    if (args.length < 1) {
      System.err.println("usage: HostExample <web context URL> [port]");
      System.exit(2);
    }
    // A second argument must be an integer or parseInt throws; 0 lets Tomcat bind any free port,
    // which is read back after start.
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;

    // the site; the portal classes read these properties under hidden (empty) keys
    SiteManager site = SiteManager.getInstance();
    SystemProperties systemProperties = new SystemProperties();
    // The first argument, the web context URL, goes into the system properties before the
    // environment's init runs.
    systemProperties.put("", args[0]);
    site.getSystemManager().setSystemProperties(systemProperties);
    // The default role is stored by its name, account_user, in the security properties;
    // getDefaultRole is printed below.
    site.getSiteSecurityManager().getSecurityConfig().getProperties().put("", GWUserRole.account_user.name());
    // 10 of 10 seats are taken. By the rules PortalLicenseManagerTest checks at 5 of 5, the member
    // should be refused a new account but allowed to sign in, and the admin allowed both.
    site.getSystemManager().setLicenseInfo(new LicenseInfo(10, 10));
    site.setSiteInitialized(true);

    // One trust manager and one content store are shared: the environment and the cache manager
    // see the same trust manager, and the licence and cache managers see the same content.
    GWTrustManager trustManager = new GWTrustManager();
    GWContent content = new GWContent();

    PortalEnvironment environment = new PortalEnvironment();
    environment.setTrustManager(trustManager);
    // init runs after the site is filled, and before any getter below or the cache manager reads
    // the environment.
    environment.init();

    PortalLicenseManager licenseManager = new PortalLicenseManager();
    licenseManager.setDatabase(new GWDatabase());
    licenseManager.setContent(content);
    // init here queues one task on the manager's executor, as PortalLicenseManagerTest checks.
    licenseManager.init();

    // The variable is final because the anonymous servlet below captures it.
    final PortalCacheManager cacheManager = new PortalCacheManager();
    cacheManager.setGwInfo(new GWInfo());
    cacheManager.setAccounts(new GWAccounts());
    cacheManager.setEnvironment(environment);
    cacheManager.setContent(content);
    cacheManager.setTrustManager(trustManager);
    cacheManager.setSecurityRequestHandler(new GWSecurityRequestHandlerPortalImpl());
    cacheManager.setIdentityStoreProvider(new GWIdentityStoreProviderImpl());
    cacheManager.setCache(new MemoryCache());

    System.out.println("host name: " + environment.getHostname());
    System.out.println("HTTP port: " + environment.getHTTPPort() + ", HTTPS port: " + environment.getHTTPSPort());
    System.out.println("proxy server base URL: " + environment.getProxyServerBaseUrl());
    System.out.println("proxy server base HTTPS URL: " + environment.getProxyServerBaseHttpsUrl());
    System.out.println("default role: " + environment.getDefaultRole());
    GWUser admin = new GWUser("admin", "Site Admin", "admin@localhost", GWUserRole.account_admin);
    GWUser member = new GWUser("member", "Site Member", "member@localhost", GWUserRole.account_user);
    for (GWUser user : new GWUser[] { admin, member }) {
      System.out.println(user.getUsername() + ": can create a new account " + licenseManager.canCreateNewAccount(user)
          + ", can sign in " + licenseManager.canAccountLogin(user));
    }

    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(Files.createTempDirectory("host-example").toString());
    tomcat.setHostname("127.0.0.1");
    // setPort comes before getConnector because getConnector creates the default connector with
    // whatever port is set at that moment.
    tomcat.setPort(port);
    Connector connector = tomcat.getConnector();
    connector.setProperty("address", "127.0.0.1");
    Context context = tomcat.addContext("", null);
    // The servlet overrides service, so every HTTP method is handed to clearCache, with the format
    // taken from the f parameter.
    Tomcat.addServlet(context, "clearCache", new HttpServlet() {
      private static final long serialVersionUID = 1L;

      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        cacheManager.clearCache(request, response, new GWRequest(formatOf(request)));
      }
    });
    context.addServletMappingDecoded("/clearCache", "clearCache");
    // Added to the host's pipeline, the valve sees every request to this host before the servlet
    // does.
    tomcat.getHost().getPipeline().addValve(new TomcatValve());
    tomcat.start();
    // getLocalPort gives the port actually bound, which differs from the configured one when that
    // was 0.
    System.out.println("serving clearCache at http://127.0.0.1:" + connector.getLocalPort() + "/clearCache?f=json");
    // await blocks main until the server is stopped.
    tomcat.getServer().await();
  }

  /** The format the request asks for with its f parameter; html, as the gateway answers, when it names none. */
  private static GWFormat formatOf(HttpServletRequest request) {
    String f = request.getParameter("f");
    // Matching ignores case, so f=JSON gives json. A missing f passes null, which equalsIgnoreCase
    // rejects, and an unknown value such as xml also falls through to html.
    for (GWFormat format : GWFormat.values()) {
      if (format.name().equalsIgnoreCase(f)) return format;
    }
    return GWFormat.html;
  }
}
