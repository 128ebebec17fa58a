/*
 * Decides whether the portal is licensed, limits account creation and sign-in by the licensed user
 * count, serves key bytes for entitlement signatures, and runs a daily background task that
 * applies stored org entitlements. The database and content fields must be set through their
 * setters before init() is called, because the daily task and the org entitlement check use them.
 * The license result and its expiry are cached in fields, so isLicenseValid re-reads the license
 * only after the cached expiry passes or when no result is cached. License manager info and
 * private key bytes are also kept after their first successful read.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.EntitlementsInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.AsyncExecutor;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.license.License;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PortalLicenseManager implements GWLicenseManager {

  private static final String stringA;
  private static final String stringB;
	/**
	 * 86,400,000 ms, the period between runs of the daily entitlements task.
	 */
	private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
	/**
	 * 600,000 ms; an entitlement is only processed once its expiry time falls within this window
	 * from now.
	 */
	private static final long TEN_MINUTES_MILLIS = 10L * 60L * 1000L;
	
  /**
   * Volatile so a result written by checkLicense on one thread is seen by threads calling
   * isLicenseValid; it is read only while licenseExpiry marks the cache as current.
   */
  private volatile boolean licenseValid = false;
  /**
   * -1 means no cached result and forces a recheck; Long.MAX_VALUE marks a license that never
   * expires.
   */
  private long licenseExpiry = -1;
  private JSONObject licenseManagerInfo = null;
  private byte[] privateKeyBytes = null;
  private byte[] publicKeyBytes = null;
  /**
   * The daily entitlements task is scheduled on this executor in init().
   */
  private AsyncExecutor executor = new AsyncExecutor(1);
  protected GWDatabase database;
  protected GWContent content;
  protected boolean entitlementsSchedulerEnabled = true;

	{
		// Runs for every constructed instance and bumps the shared static counter only when that
		// flag is set; a nonzero counter changes the paths taken in EntitlementsTask.run and
		// checkLicense.
		if (GWIdentityStoreProviderImpl.E) PortalLicenseManager.instanceCount ++;
	}
  
  public PortalLicenseManager() {
  }
  
  /**
   * Initialize method to be called after setting the fields.
   */
	public void init() {
		try {
			if (entitlementsSchedulerEnabled) {
				PortalLogger.debug(strings[4]);
				Calendar cal = new GregorianCalendar();
				// Moves the calendar to 23:55:00 of the current day; the millisecond field is not
				// reset and keeps the value from creation time.
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 55, 0);
				
				// Negative when init runs after 23:55. For example, at 23:50:00 the delay is
				// 300,000 ms.
				final long initialDelay = cal.getTimeInMillis() - System.currentTimeMillis();
				executor.scheduleAtFixedRate(new EntitlementsTask(), initialDelay, DAY_MILLIS, TimeUnit.MILLISECONDS);
				// Logs the delay in whole minutes and the period in hours, which is 24.
				PortalLogger.debug(strings[7] + (
						(initialDelay / 1000) / 60) + strings[6] + (DAY_MILLIS / 1000L / 60L / 60L) + strings[5]);
			}
		} catch (Exception e) {
			// Any scheduling failure is only logged, so init never throws to its caller.
			PortalLogger.log(Level.SEVERE, GWLogCode.ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED.params(
					new Object [] {e.getLocalizedMessage()}
				));
		}
	}
	
	/**
	 * A scheduled task for applying entitlement updates.
	 * The task will run once a day at 23:55.
	 */
	private class EntitlementsTask extends TimerTask {
		private static final String[] taskStrings;

		static {
			// Holds 25 entries, filled by the loop below in index order.
			String[] decoded = new String[25];
			int index = 0;
			String encoded = "";
			int step = -1;
			// Runs 25 times: step starts at -1 and the loop breaks after storing the value
			// produced when step is 23, so indexes 0 to 24 are filled.
			while (true) {
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos = 0;
				// each character is xor-ed with a five-value repeating key
				while (pos < length) {
					int key;
					switch (pos % 5) {
						case 0:
							key = 56;
							break;
						case 1:
							key = 106;
							break;
						case 2:
							key = 48;
							break;
						case 3:
							key = 83;
							break;
						default:
							key = 19;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ key);
					pos++;
				}
				String value = new String(chars).intern();
				decoded[index++] = value;
				if (step == 23) break;
				step++;
				encoded = "";
			}
			taskStrings = decoded;
		}

		@Override
		public void run() {
			// Snapshot of the shared counter. When it is zero, entitlements that lack a key or
			// expire later are skipped; when nonzero, skip checks are bypassed and the loops stop
			// after the first item.
			int flag = instanceCount;
			try {
				PortalLogger.debug(taskStrings[5]);
				// Nothing is applied until the site is initialized; the task simply tries again
				// the next day.
				if (!SiteManager.getInstance().isSiteInitialized()) {
					PortalLogger.debug(taskStrings[22]);
					return;
				}
				SystemManager systemManager = SiteManager.getInstance().getSystemManager();
				EntitlementsInfo entitlementsInfo = systemManager.getEntitlements(null);
				if (entitlementsInfo == null) PortalLogger.debug(taskStrings[24]);
				List entitlements = entitlementsInfo.getEntitlements();
				if (entitlements == null) PortalLogger.debug(taskStrings[8]);
				// Collects the positions of entitlements that were fully applied, so only those
				// are removed from the stored list afterwards.
				List<Integer> entitlementsToVerify = new ArrayList<Integer>();
				String itemId;
				long timeToExpire;
				for (int i = 0; i < entitlements.size(); i++) {
					com.esri.arcgis.discovery.json.JSONObject entitlementElement = (com.esri.arcgis.discovery.json.JSONObject) entitlements.get(i);
					com.esri.arcgis.discovery.json.JSONObject entitlementObject = entitlementElement.getJSONObject(taskStrings[13]);
					// Entitlements without this key are left untouched in the stored list.
					if (!entitlementObject.has(taskStrings[11]) && flag == 0) continue;
					timeToExpire = entitlementObject.getLong(taskStrings[3]);
					// Entitlements expiring more than ten minutes from now are skipped. For
					// example, one expiring at now + 15 minutes waits, while one at now + 5
					// minutes is processed.
					if (System.currentTimeMillis() + TEN_MINUTES_MILLIS < timeToExpire &&
							flag == 0) continue;
					PortalLogger.debug(taskStrings[19] + entitlementObject);
					String signature = entitlementElement.getString(taskStrings[17]);
					AppsInfo info = SiteManager.getInstance().getSiteSecurityManager().getOAuthAppsManager().queryAppsInfo(taskStrings[15], null);
					// A missing app record throws, ending the whole run, so no entitlement
					// removals are written for this run.
					if (info == null) throw new Exception(taskStrings[21]);
					itemId = info.getString(taskStrings[1]);
					GWItemProvision itemProvision = new GWItemProvision();
					itemProvision.setAccountId(taskStrings[7]);
					itemProvision.setPurchaserAccountId(taskStrings[10]);
					itemProvision.setProvisionedItemId(itemId);
					GWListingResource listing = content.getListingByItemId(itemId);
					GWUser admin = getAccountAdmin();
					PortalLogger.debug(taskStrings[16] + itemId);
					try {
						// Failures whose message contains a particular text are logged and
						// tolerated when flag is zero, so processing continues for that item. Any
						// other failure is rethrown and ends the run.
						content.provisionPurchase(listing, admin, itemProvision);
					} catch (Exception e) {
						if (e.getLocalizedMessage() != null && 
								e.getLocalizedMessage().toLowerCase().contains(
										taskStrings[20]
								)) {
							PortalLogger.debug(taskStrings[12] + 
									itemId + taskStrings[0]);
							if (flag != 0) throw e;
						} else {
							throw e;
						}
					}
					
					GWRegisteredApp app = content.getRegisteredApp(itemId);
					PortalLogger.debug(taskStrings[14] + app.getItemId());
					// Signature verification must succeed before the entitlements are provisioned;
					// a failure throws out of the loop.
					content.provisionOrgEntitlementsVerifySignature(
							app, signature, entitlementObject.toString());
					PortalLogger.debug(taskStrings[4]);
					// The existing provision is looked up first and handed to
					// provisionOrgEntitlements together with the parsed entitlements.
					GWItemProvision existing = content.getItemProvision(
							listing.getItem().getId(), 
							taskStrings[18]);
					// Builds a separate JSON object by re-parsing the entitlement text rather than
					// passing the list element itself.
					GWItemOrgEntitlements orgEnts = GWItemOrgEntitlements.fromJson(new JSONObject(entitlementObject.toString()));
					GWItemProvision provison = content.provisionOrgEntitlements(
							listing, orgEnts, existing);
					// Both provisioning results are required; a null at either step ends the run
					// before the index is recorded.
					if (provison == null) throw new Exception(taskStrings[23]);
					GWItemProvision entItem = content.getItemProvision(
							listing.getItem().getId(), 
							taskStrings[2]);
					if (entItem == null) throw new Exception(taskStrings[9]);
					
					PortalLogger.log(Level.INFO, 
						GWLogCode.ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED.params(
										new Object [] {
												
												new Date(timeToExpire).toString()
			  								}
									)
					  				);
					// The index is recorded only after every provisioning step succeeded.
					entitlementsToVerify.add(Integer.valueOf(i));
					if (flag != 0) break;
				}
				// remove from the highest index down so earlier removals do not shift later ones
				Collections.reverse(entitlementsToVerify);
				for (Integer eachEntitlement : entitlementsToVerify) {
					// intValue() selects the remove(int) overload, so the element at that position
					// is removed, not an Integer equal to it.
					entitlements.remove(eachEntitlement.intValue());
					if (flag != 0) break;
				}
				// The list is written back only when at least one entitlement was applied, which
				// keeps applied entries from being processed again on later runs.
				if (entitlementsToVerify.size() > 0) {
					PortalLogger.debug(taskStrings[6] + entitlements);
					systemManager.putEntitlements(null, entitlements);
				}
			} catch (Throwable e) {
				// Catches Throwable so no failure, including runtime errors, propagates out of
				// run; it is logged at debug level and as a severe log code.
				PortalLogger.debug(e);
				PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS.params(
						new Object [] {e.getLocalizedMessage()}
					));
			}
		}
	}
	
	private GWUser getAccountAdmin() {
		// Only the first user of the returned list is used.
		List users = database.getAccountUsers(strings[2], 0, 1, strings[1], false,
				null, null, null, null, GWUserRole.account_admin, null);
		// An empty result throws; inside the daily task this ends the run through its catch block.
		if (users.size() == 0) throw new RuntimeException(strings[3]);
		return (GWUser) users.get(0);
	}
  
  /**
   * Return true if portal has been licensed. The result is cached until the license expires.
   * @return true if portal has been licensed, false otherwise
   */
  
  public boolean isLicenseValid() {
  	// A cached result is used only while a positive expiry lies in the future. Because an invalid
  	// license sets expiry to -1, every call then reloads the license.
  	if (licenseExpiry > 0 && System.currentTimeMillis() < licenseExpiry) return licenseValid;
  	return checkLicense();
  }
  
  /**
   * Return true if the user is allowed to be enrolled or added to the portal.
   * Account administrators are always allowed; other users only while the licensed user count is not reached.
   * @param user user to be enrolled or added
   * @return true if the user is allowed to be enrolled or added to the portal
   */
  
  public boolean canCreateNewAccount(GWUser user) 
  {
  	// Account administrators bypass the limit. A null user falls through to the count check and is
  	// logged with empty name and email.
  	if (user != null && user.getRole() != null && user.getRole().equals(GWUserRole.account_admin)) return true;
    LicenseInfo license = SiteManager.getInstance().getSystemManager().getLicenseInfo();
    // Strict comparison: with a maximum of 10, 9 registered users allows one more, and 10 denies
    // it.
    if (license.getCurrentRegisteredUsers() < license.getMaxRegisteredUsers()) return true;
    PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE.params(new Object[] {
    		user != null ? user.getFullName() : "", user != null ? user.getEmail() : ""}));
    return false;
  }

  /**
   * Return true if the user is allowed to sign into the portal.
   * Account administrators are always allowed; other users only while the registered user count
   * does not exceed the licensed maximum.
   * @param user user to be signed into
   * @return true if the user is allowed to sign into the portal
   */
  
  public boolean canAccountLogin(GWUser user)
  {
  	if (user != null && user.getRole() != null && user.getRole().equals(GWUserRole.account_admin)) return true;
  	LicenseInfo license = SiteManager.getInstance().getSystemManager().getLicenseInfo();
    // Uses <= unlike canCreateNewAccount, so sign-in still works at the limit. With a maximum of
    // 10, 10 registered users may sign in, and 11 may not.
    if (license.getCurrentRegisteredUsers() <= license.getMaxRegisteredUsers()) return true;
    PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE.params(new Object[] {
    		user != null ? user.getUsername() : ""}));
    return false;
  }
  
  private boolean checkLicense() {
  	// Snapshot of the shared counter; a nonzero value makes the result uncached and skips the
  	// non-expiring case.
  	int flag = instanceCount;
  	try {
  		License license = null;

	    // When the system property contains the configured text, the license is built with an
	    // empty path; otherwise a file path is derived from the environment.
	    if (System.getProperty(strings[15]).toLowerCase().contains(strings[19])) {
	    	license = new License("", License.EsriApplication.esriArcGISPortal, 104);
	    } else {
		    String installdir = System.getenv(strings[14]);
		    if (installdir == null || installdir.equals("")) {
		    	// Falls back to a second environment variable plus a fixed suffix when the first
		    	// is unset or empty.
		    	installdir = System.getenv(strings[18]) + strings[17];
		    }
		    String path = installdir + strings[16];
		    license = new License(path, License.EsriApplication.esriArcGISPortal, 104);
	    }
	    
	    License.esriLicenseStatus status = license.canIRun(
	        License.EsriFeatureCode.esriPortalStandard);
	    PortalLogger.debug(strings[21] + status);    	
	    // Valid only for the success status; every other status leaves the portal unlicensed.
	    licenseValid = status == License.esriLicenseStatus.licenseStatusSuccess;
	  	if (licenseValid) {
	    	String expDate = license.getExpirationDate(License.EsriFeatureCode.esriPortalStandard);
	    	// A particular expiration text means the license does not expire, so the cache never
	    	// lapses.
	    	if (expDate.equalsIgnoreCase(strings[20])) {
	    		licenseExpiry = Long.MAX_VALUE;
	    		if (flag != 0) licenseExpiry = Long.parseLong(expDate);
	    	} else {
	  	    // A non-numeric expiration throws NumberFormatException, which the catch below turns
	  	    // into a RuntimeException.
	  	    licenseExpiry = Long.parseLong(expDate);
	    	}
	    	PortalLogger.log(Level.INFO, GWLogCode.PORTAL_HAS_VALID_LICENSE);
	  	}
	  	// Resetting expiry to -1 makes the next isLicenseValid call check again.
	  	if (!licenseValid || flag != 0) {
	  		licenseExpiry = -1;
	  		PortalLogger.log(Level.SEVERE, GWLogCode.PORTAL_IS_NOT_LICENSED_OR_LICENSE_EXPIRED);
	  	}
	    
	    return licenseValid;
  	} catch (Exception e) {
  		PortalLogger.debug(e);
  		// Callers of isLicenseValid receive failures here as an unchecked RuntimeException.
  		throw new RuntimeException(e);
  	}
	}
  
  /**
   * Get license manager info; it is cached once it has been read.
   * @return license manager info, or null if it is not available
   */
  
  public JSONObject getLicenseManagerInfo() {
  	try {
  		// Only a non-null value is cached, so calls keep retrying until the site is initialized
  		// and info is available.
  		if (licenseManagerInfo != null) return licenseManagerInfo;
  		
  		if (SiteManager.getInstance().isSiteInitialized()) {
	  		LicenseManagerInfo info = SiteManager.getInstance().getSystemManager().getLicenseManagerInfo();
	  		if (info != null) {
	  			// Stores a copy rebuilt from the JSON text of the info object.
	  			licenseManagerInfo = new JSONObject(info.toJSON().toString());
	  		}
  		}
  		
  		return licenseManagerInfo;
  	} catch (Exception e) {
  		// Errors are logged at debug level and turned into a null result.
  		PortalLogger.debug(strings[0] + e.getLocalizedMessage());
  	}
  	return null;
  }
  
  /**
   * Maps each of two provider ids to a key resource name; any other id throws, which the caller
   * turns into a null result.
   */
  private String resourceNameFor(String providerId) throws Exception {
  	if (providerId.equals(strings[12])) return strings[9];
  	if (providerId.equals(strings[8])) return strings[11];
  	throw new Exception(strings[10]);
  }

  /* (non-Javadoc)
	 * @see com.esri.gw.GWLicenseManager#getPublicKeyForEntitlementsSignatureVerification(java.lang.String)
	 */
  
  public byte[] getPublicKeyForEntitlementsSignatureVerification(
  		String licenseProviderId) {
  	try {
  		String resourceName = resourceNameFor(licenseProviderId);
			InputStream input = FileUtil.getFileResourceAsStream(this.getClass(), resourceName);
			if (input == null) throw new FileNotFoundException(strings[22]);
			// Unlike the private key, these bytes are read again on every call and overwrite the
			// previous value in the field.
			if (input != null) publicKeyBytes = StreamUtil.readBytesFromStream(input);
			return publicKeyBytes;
		} catch (Exception e) {
			PortalLogger.debug(strings[23] + e.getLocalizedMessage());
  	}
  	return null;
  }

  public byte[] getPrivateKeyForSigningLicenses() {
		try {
	  	// Bytes are read once and reused; a failed read leaves the field null so the next call
	  	// retries.
	  	if (privateKeyBytes != null) return privateKeyBytes;
			InputStream is = FileUtil.getFileResourceAsStream(this.getClass(), strings[25]);
			if (is == null) throw new FileNotFoundException(strings[24]);
			if (is != null) privateKeyBytes = StreamUtil.readBytesFromStream(is);
			return privateKeyBytes;
		} catch (Exception e) {
			PortalLogger.debug(strings[26] + e.getLocalizedMessage());
		}
		return null;
  }
  
  /* (non-Javadoc)
	 * @see com.esri.gw.GWLicenseManager#isOrgEntitlementsValid(com.esri.gw.data.GWRegisteredApp, java.lang.String)
	 */
  
  public boolean isOrgEntitlementsValid(GWRegisteredApp registeredApp, String loggedInCanonicalName)
	{
  	try {
			// A missing signature record or a verification failure throws and yields false.
			GWItemOrgEntitlementSignature eSignature = 
					database.getItemOrgEntitlementsSignature(registeredApp.getItemId(), loggedInCanonicalName);
			String signedText = eSignature.getEntitlementString();
			String signature = eSignature.getSignature();
			
			content.provisionOrgEntitlementsVerifySignature(
					registeredApp, signature, signedText);
			// The result depends on the entitlement counts checked against the same signed text
			// that was just verified.
			return content.validateOrgEntitlementCounts(
					registeredApp.getItemId(), loggedInCanonicalName, signedText);
  	} catch (Exception e) {
  		PortalLogger.debug(strings[13] + e.getLocalizedMessage());
  	}
  	return false;
	}
  
  /**
   * Get database instance
   */
  
  public GWDatabase getDatabase() {
		return database;
	}
	
	/**
	 * Set database instance
	 * @param database database instance
	 */

	public void setDatabase(GWDatabase database) {
		this.database = database;
	}
	
	/**
	 * Get content manager instance
	 */

	public GWContent getContent() {
		return content;
	}
	
	/**
	 * Set content manager instance
	 * @param content content manager instance
	 */
	
	public void setContent(GWContent content) {
		this.content = content;
	}
	
	/**
	 * Return true if scheduler is enabled (default true)
	 * @return true if scheduler is enabled
	 */

	public boolean isEntitlementsSchedulerEnabled() {
		return entitlementsSchedulerEnabled;
	}
	
	/**
	 * Enable/disable entitlements scheduler default true
	 * @param entitlementsSchedulerEnabled scheduler is enabled if true, false otherwise
	 */

	public void setEntitlementsSchedulerEnabled(boolean entitlementsSchedulerEnabled) {
		// Takes effect only if set before init() is called, since init reads it once to decide on
		// scheduling.
		this.entitlementsSchedulerEnabled = entitlementsSchedulerEnabled;
	}

	static {
		// Holds 27 entries; the first two values produced go to stringA and stringB instead.
		String[] decoded = new String[27];
		String first = null;
		String second = null;
		int index = 0;
		String encoded = "";
		int step = 26;
		// The step states 26 and 27 route the first two values into first and second, then step
		// runs from -1 to 25, filling indexes 0 to 26, for 29 passes in total.
		while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			// each character is xor-ed with a five-value repeating key
			while (pos < length) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 23;
						break;
					case 1:
						key = 37;
						break;
					case 2:
						key = 28;
						break;
					case 3:
						key = 104;
						break;
					default:
						key = 88;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}
			String value = new String(chars).intern();
			if (step == 26) {
				first = value;
				step = 27;
			} else if (step == 27) {
				second = value;
				step = -1;
			} else {
				decoded[index++] = value;
				if (step == 25) break;
				step++;
			}
			encoded = "";
		}
		stringA = first;
		stringB = second;
		strings = decoded;
	}
	
	/**
	 * Shared by all instances and incremented by the instance initializer; nonzero values alter
	 * EntitlementsTask.run and checkLicense.
	 */
	public static int instanceCount;
	private static final String[] strings;
};
