/*
 * Checks whether an RMI registry answers on a port: a port IPUtil reports as available means none
 * runs; otherwise a successful Naming.list on the built URL counts as running.
 */
package com.esri.arcgis.portal.util;

import java.rmi.Naming;

public class RMIUtil {
	
	private final static String urlPrefix;


	static {
		urlPrefix = decode("");
	}
	
	
	/**
	 * XORs each character with a rotating five-value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with the index, so index 5 reuses the key of index 0.
			switch (i % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 65;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 124;
					break;
				default:
					key = 106;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	
	public static synchronized boolean isRMIRegistryRunning(int port) {
		
		boolean isRunning = false;
		
		try {
			
			if (IPUtil.isPortAvailable(port)) {
				return false;
			}
			
			// Any failure here, such as no registry answering, falls to the catch and yields
			// false.
			Naming.list(urlPrefix + port + "");
			
			isRunning = true;

		} catch (Exception e) {	
			isRunning = false;
		}
		
		return isRunning;
	}
	
}
