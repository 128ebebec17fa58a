/*
 * Checks how PortalEnvironment works out host name, ports and base URLs from the shared
 * SiteManager singleton. A site not yet initialized uses this machine's name and the local ports
 * 7080 and 7443. Otherwise the web context URL property is used if set, or else a registered web
 * adaptor, and a malformed URL is logged and rejected. Because the singleton is shared, each test
 * starts from an initialized site with no properties and no adaptors, and marks it uninitialized
 * afterwards.
 */
package com.esri.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.gw.logging.GWLogCode;

public class PortalEnvironmentTest {
   private final SiteManager site = SiteManager.getInstance();
   private final SystemManager system = site.getSystemManager();

   @Before
   public void initializedSiteWithNothingSet() {
      site.setSiteInitialized(true);
      system.setSystemProperties(null);
      system.setWebAdaptors();
   }

   @After
   public void uninitializedSite() {
      site.setSiteInitialized(false);
   }

   // the web context URL's property key is a hidden (empty) string
   private static SystemProperties withWebContextUrl(String url) {
      SystemProperties props = new SystemProperties();
      props.put("", url);
      return props;
   }

   /**
    * Each test builds a fresh environment and calls init after changing the site, so the values
    * reflect that test's settings.
    */
   private static PortalEnvironment initialized() {
      PortalEnvironment environment = new PortalEnvironment();
      environment.init();
      return environment;
   }

   @Test
   public void aSiteNotYetInitializedRunsOnThisHostAndTheLocalPorts() throws Exception {
      site.setSiteInitialized(false);
      PortalEnvironment environment = initialized();
      String host = IPUtil.getFQLocalHost();
      assertEquals(host, environment.getHostname());
      assertEquals(7080, environment.getHTTPPort());
      assertEquals(7443, environment.getHTTPSPort());
      assertEquals(host + "7080", environment.getProxyServerBaseUrl());
      assertEquals(host + "7443", environment.getProxyServerBaseHttpsUrl());
      assertNull(environment.getGatewayURL());
      assertNull(environment.getSystemProperty(""));
   }

   @Test
   public void theWebContextUrlGivesHostPortAndContext() {
      system.setSystemProperties(withWebContextUrl("http://portal.test:8080/gis/home"));
      PortalEnvironment environment = initialized();
      assertEquals("portal.test", environment.getHostname());
      assertEquals(8080, environment.getHTTPPort());
      // With only an http port in the URL, the https port falls back to 443 and the local port
      // stays 7080. The context used is gis, the first path segment, without /home.
      assertEquals(443, environment.getHTTPSPort());
      assertEquals("portal.test8080gis", environment.getPortalHostname());
      assertEquals("portal.testgis", environment.getProxyServerBaseHttpsUrl());
      assertEquals(7080, environment.getLocalHTTPPort());
      assertEquals("http://portal.test:8080/gis/home", environment.getGatewayURL());
      assertEquals("http://portal.test:8080/gis/home", environment.getSystemProperty(""));
      assertEquals("", environment.getSystemProperty("missing"));
   }

   @Test
   public void aWebContextUrlWithoutPortTakesTheDefaultPorts() {
      system.setSystemProperties(withWebContextUrl("https://portal.test/gis"));
      PortalEnvironment environment = initialized();
      // A URL without a port gives 80 and 443 even though its scheme is https.
      assertEquals(80, environment.getHTTPPort());
      assertEquals(443, environment.getHTTPSPort());
      assertEquals("portal.testgis", environment.getProxyServerBaseUrl());
   }

   @Test
   public void aRegisteredWebAdaptorServesWhenThereIsNoWebContextUrl() {
      system.setSystemProperties(new SystemProperties());
      // The properties are set but hold no URL, so host and context come from the adaptor's URL,
      // and the ports from the two it was registered with.
      system.setWebAdaptors(new WebAdaptor("http://adaptor.test:8081/portal/home", 8081, 8444));
      PortalEnvironment environment = initialized();
      assertEquals("adaptor.test", environment.getHostname());
      assertEquals(8081, environment.getHTTPPort());
      assertEquals(8444, environment.getHTTPSPort());
      assertEquals("adaptor.test8081portal", environment.getProxyServerBaseUrl());
      assertEquals("adaptor.test8444portal", environment.getProxyServerBaseHttpsUrl());
   }

   @Test
   public void aMalformedWebContextUrlIsLoggedAndRefused() {
      // The capture is opened before init so that its single SEVERE record is caught. The URL has
      // no scheme, init throws a RuntimeException, and the message must start with the log code
      // followed by a colon and a space.
      try (LogRecords log = new LogRecords()) {
         system.setSystemProperties(withWebContextUrl("portal.test:8080"));
         try {
            initialized();
            fail("not refused");
         } catch (RuntimeException expected) {
         }
         assertEquals(1, log.records.size());
         assertEquals(java.util.logging.Level.SEVERE, log.records.get(0).getLevel());
         String logged = log.records.get(0).getMessage();
         assertTrue(logged, logged.startsWith(GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY.getCode() + ": "));
      }
   }
}
