/*
 * The log service's JMX management interface: read or replace its configuration, read its start
 * time, log a message, reset the current log and stop it.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;

/**
 * The log service as seen through JMX.
 */
public interface LogServiceMXBean {
	void configure(LogConfig newConfig);

	LogConfig getConfiguration();

	long getStartupTime();

	String getStartupTimestamp();

	Level log(LogMessage msg);

	void stop();

	void resetCurrentLog() throws Exception;
}
