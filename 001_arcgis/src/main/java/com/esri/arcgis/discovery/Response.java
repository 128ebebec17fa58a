/*
 * Serializable base for responses that adds no members of its own.
 */
package com.esri.arcgis.discovery;

import java.io.Serializable;

public abstract class Response implements Serializable {
	private static final long serialVersionUID = 1L;
}
