/*
 * The HTTP verbs that a web request may name.
 */
package com.esri.arcgis.discovery;

public enum HttpMethod {
	GET, POST, PUT, DELETE
}
