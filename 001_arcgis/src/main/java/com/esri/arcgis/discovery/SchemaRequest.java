/*
 * Request subtype adding no fields; only its type distinguishes it.
 */
package com.esri.arcgis.discovery;

public class SchemaRequest extends Request {
	private static final long serialVersionUID = 1L;

	public SchemaRequest(RequestTarget requestTarget) {
		super(requestTarget);
	}
}
