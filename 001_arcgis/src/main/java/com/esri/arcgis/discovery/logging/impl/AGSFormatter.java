/*
 * A java.util.logging formatter that adds no timestamp, no level and no line break of its own.
 */
package com.esri.arcgis.discovery.logging.impl;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes a record's message as it is: it is already a formatted log message.
 */
public class AGSFormatter extends Formatter {
	@Override
	public String format(LogRecord record) {
		return record.getMessage();
	}
}
