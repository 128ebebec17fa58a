/*
 * Only two values exist, so response data is handled either as text or as binary.
 */
package com.esri.arcgis.discovery;

/**
 * The kind of data a web response holds.
 */
public enum WebResponseDataType {
	TEXT, BINARY
}
