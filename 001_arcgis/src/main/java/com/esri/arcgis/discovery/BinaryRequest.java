/*
 * Carries a raw byte payload as a request, on top of the base class's target and random request
 * ID.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

public class BinaryRequest extends Request {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setBinaryRequest stores an array, which is kept as given rather than copied.
	 */
	private byte[] binaryRequest = null;
	
	public BinaryRequest(RequestTarget requestType) {
		super(requestType);
	}

	public void setBinaryRequest(byte[] request) {
		Args.checkForNull(request); 
		binaryRequest = request;
	}
	
	public byte[] getBinaryRequest() {
		return binaryRequest;
	}
}
