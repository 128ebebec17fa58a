/*
 * Request subtype adding no fields; only its type distinguishes it.
 */
package com.esri.arcgis.discovery;

public class WsdlRequest extends Request {
	private static final long serialVersionUID = 1L;

	public WsdlRequest(RequestTarget requestTarget) {
		super(requestTarget);
	}
}
