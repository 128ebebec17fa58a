/*
 * Holds a SOAP message text as a request, alongside the base class fields.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

public class SoapRequest extends Request {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setSoapRequest stores a value, so the getter may return null.
	 */
	private String soapRequest = null; 
	
	
	public SoapRequest(RequestTarget requestTarget) {
		super(requestTarget);
	}

	public void setSoapRequest(String request)	{
		Args.checkForNull(request); 
		this.soapRequest = request;
	}
	
	public String getSoapRequest() {
		return soapRequest;
	}
}
