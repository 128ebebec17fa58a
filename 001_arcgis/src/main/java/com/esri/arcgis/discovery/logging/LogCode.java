/*
 * Contract pairing a numeric log code with its message text, which Logger reads for each coded
 * entry.
 */
package com.esri.arcgis.discovery.logging;

public interface LogCode {
	int value();

	String message();

}
