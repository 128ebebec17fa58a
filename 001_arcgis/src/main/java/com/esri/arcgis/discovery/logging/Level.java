/*
 * Ordered log levels; parse ignores case under the root locale, so "debug" gives DEBUG.
 */
package com.esri.arcgis.discovery.logging;

import java.util.Locale;

/**
 * Log levels, from the least to the most verbose.
 */
public enum Level {
	OFF, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG;

	public static Level parse(String name) {
		return valueOf(name.toUpperCase(Locale.ROOT));
	}
}
