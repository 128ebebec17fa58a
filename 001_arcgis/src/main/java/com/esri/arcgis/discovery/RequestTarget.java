/*
 * Requests are built with one of these targets, and the tests expect null to be refused.
 */
package com.esri.arcgis.discovery;

/**
 * Where a request is sent.
 */
public enum RequestTarget {
	SERVICE, EXTENSION
}
