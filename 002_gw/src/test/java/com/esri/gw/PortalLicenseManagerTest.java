/*
 * JUnit tests that pin the licence rules of PortalLicenseManager by setting state on the site that
 * SiteManager.getInstance returns and then reading the manager's answers. Each test gets a fresh
 * manager wired to an in-memory GWDatabase and GWContent, with the site marked initialized. Only
 * one test calls init. @After clears the initialized flag and stops the manager's executor, which
 * both that test and the teardown reach by reflection on the private executor field. Licence info,
 * licence manager info and entitlements set on the system manager are not reset between tests, so
 * a test that depends on them sets them first.
 */
package com.esri.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;

public class PortalLicenseManagerTest {
  private final SiteManager site = SiteManager.getInstance();
  private final SystemManager system = site.getSystemManager();
  /**
   * The tests expect the account_admin user to pass checks that the account_user one fails once
   * the seats run out.
   */
  private final GWUser admin = new GWUser("admin", "Ann Admin", "ann@example.org", GWUserRole.account_admin);
  private final GWUser member = new GWUser("member", "Max Member", "max@example.org", GWUserRole.account_user);
  private final GWDatabase database = new GWDatabase();
  private final GWContent content = new GWContent();
  private PortalLicenseManager manager;

  /**
   * Marks the site initialized before each test and builds a manager that is wired but not
   * init()-ed; calling init is left to the test that checks scheduling.
   */
  @Before
  public void managerOfAnInitializedSite() {
    site.setSiteInitialized(true);
    manager = new PortalLicenseManager();
    manager.setDatabase(database);
    manager.setContent(content);
  }

  /**
   * Clears the flag so a later test starts from an uninitialized site, and shutdownNow stops any
   * task that init scheduled so it cannot run into the next test.
   */
  @After
  public void uninitializedSite() {
    site.setSiteInitialized(false);
    executor().shutdownNow();
  }

  @Test
  public void newAccountsWhileUnderTheLicensedUsers() {
    // 4 of 5 seats are taken, so a new member account still fits.
    system.setLicenseInfo(new LicenseInfo(4, 5));
    assertTrue(manager.canCreateNewAccount(member));
    // At 5 of 5 the member is refused and a null user is refused, but the admin is still allowed,
    // so the seat limit does not hold back account_admin.
    system.setLicenseInfo(new LicenseInfo(5, 5));
    assertFalse(manager.canCreateNewAccount(member));
    assertFalse(manager.canCreateNewAccount(null));
    assertTrue(manager.canCreateNewAccount(admin));
  }

  @Test
  public void signInWhileAtMostTheLicensedUsers() {
    // Signing in allows equality: at 5 of 5 the member may sign in, while creating an account at 5
    // of 5 was refused in the test above.
    system.setLicenseInfo(new LicenseInfo(5, 5));
    assertTrue(manager.canAccountLogin(member));
    // At 6 of 5, with more users than seats, the member is locked out but the admin is not.
    system.setLicenseInfo(new LicenseInfo(6, 5));
    assertFalse(manager.canAccountLogin(member));
    assertTrue(manager.canAccountLogin(admin));
  }

  @Test
  public void licenseManagerInfoIsReadOnceAndKept() {
    // While the site is not initialized the manager answers null, even though the system manager
    // holds info.
    site.setSiteInitialized(false);
    system.setLicenseManagerInfo(new LicenseManagerInfo(new JSONObject("{\"seats\":1}")));
    assertNull(manager.getLicenseManagerInfo());
    // Once the site is initialized, the first call reads seats 1 from the system manager.
    site.setSiteInitialized(true);
    assertEquals(1, manager.getLicenseManagerInfo().getInt("seats"));
    // Replacing the system's info with seats 2 does not change the answer, so the manager keeps
    // what it read first.
    system.setLicenseManagerInfo(new LicenseManagerInfo(new JSONObject("{\"seats\":2}")));
    assertEquals(1, manager.getLicenseManagerInfo().getInt("seats"));
  }

  @Test
  public void orgEntitlementsAreValidOnlyWithTheStoredSignature() {
    GWRegisteredApp app = new GWRegisteredApp("item1");
    // The database holds item1's entitlement text with the signature "signed", and the content
    // store is given the same signature, so the two agree and the check passes.
    database.setItemOrgEntitlementsSignature("item1", new GWItemOrgEntitlementSignature("{\"users\":3}", "signed"));
    content.setSignature("item1", "signed");
    assertTrue(manager.isOrgEntitlementsValid(app, "org.admin"));

    // A content signature that differs from the stored one makes the check fail.
    content.setSignature("item1", "another");
    assertFalse(manager.isOrgEntitlementsValid(app, "org.admin"));

    // An app with no signature stored in the database is answered false, not with an exception.
    assertFalse(manager.isOrgEntitlementsValid(new GWRegisteredApp("unsigned"), "org.admin"));
  }

  @Test
  public void initSchedulesTheEntitlementsTaskUnlessDisabled() {
    // After init the manager's executor holds exactly one waiting task.
    manager.init();
    assertEquals(1, executor().getQueue().size());

    // A second manager, with the scheduler switched off before init, queues nothing.
    PortalLicenseManager disabled = new PortalLicenseManager();
    disabled.setEntitlementsSchedulerEnabled(false);
    disabled.init();
    assertEquals(0, executor(disabled).getQueue().size());
  }

  @Test
  public void theTaskLeavesEntitlementsThatAreNotYetDue() throws Exception {
    // the entitlement's keys are hidden (empty) strings
    JSONObject notYetDue = new JSONObject("{\"\":{\"\":" + (System.currentTimeMillis() + 3600000L) + "}}");
    // The due time is now plus 3600000 ms, one hour ahead, so the task run below finds it not yet
    // due. It is stored as the only entitlement, with a null filter.
    List<JSONObject> entitlements = new ArrayList<JSONObject>();
    entitlements.add(notYetDue);
    system.putEntitlements(null, entitlements);

    // Builds the private EntitlementsTask by reflection through its constructor that takes the
    // manager, and runs it directly on this thread, so the test does not wait on the scheduler.
    Class<?> taskClass = Class.forName(PortalLicenseManager.class.getName() + "$EntitlementsTask");
    Constructor<?> constructor = taskClass.getDeclaredConstructor(PortalLicenseManager.class);
    constructor.setAccessible(true);
    // Every record logged during the run must be below INFO, so anything logged at INFO or higher,
    // such as a warning, fails the test with that record's message as the failure text.
    try (LogRecords log = new LogRecords()) {
      ((Runnable) constructor.newInstance(manager)).run();
      for (LogRecord record : log.records) {
        assertTrue(record.getMessage(), record.getLevel().intValue() < java.util.logging.Level.INFO.intValue());
      }
    }

    // The system still holds exactly one entitlement, equal to the one stored, so a not-yet-due
    // entry is neither dropped nor replaced.
    List<?> kept = system.getEntitlements(null).getEntitlements();
    assertEquals(1, kept.size());
    assertEquals(notYetDue, kept.get(0));
  }

  private ScheduledThreadPoolExecutor executor() {
    return executor(manager);
  }

  /**
   * Reads the manager's private executor field by reflection. A missing or inaccessible field
   * becomes an AssertionError, so the calling test fails without declaring checked exceptions. The
   * size of getQueue counts the scheduled tasks still waiting in the executor.
   */
  private static ScheduledThreadPoolExecutor executor(PortalLicenseManager manager) {
    try {
      Field field = PortalLicenseManager.class.getDeclaredField("executor");
      field.setAccessible(true);
      return (ScheduledThreadPoolExecutor) field.get(manager);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
