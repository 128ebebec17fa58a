/*
 * Reports the current user as the JVM's user.name system property.
 */
package com.esri.arcgis.discovery.logging;

public class UserContext {
	public static String getUserName() {
		return System.getProperty("user.name");
	}
}
