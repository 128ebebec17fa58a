/*
 * Wraps a response body as bytes, with its content type string and data type, set at construction
 * and replaceable through the setters.
 */
package com.esri.arcgis.discovery;

public class WebResponse extends Response {
	private static final long serialVersionUID = 1L;
	
	private byte[] response = null;
	private String responseContentType = null;
	private WebResponseDataType responseDataType = null;
	
	/**
	 * Stores the arguments as given, with no null checks and no copy of the byte array, so later
	 * changes the caller makes to that array show through getResponse.
	 */
	public WebResponse(byte[] response, String responseContentType, WebResponseDataType responseDataType) {
		super();
		this.response = response;
		this.responseContentType = responseContentType;
		this.responseDataType = responseDataType;
	}
	
	public byte[] getResponse() {
		return response;
	}
	public String getResponseContentType() {
		return responseContentType;
	}
	public WebResponseDataType getResponseDataType() {
		return responseDataType;
	}
		
	public void setResponse(byte[] response) {
		this.response =	response;
	}
	public void setResponseContentType(String contentType) {
		this.responseContentType = contentType;
	}
	public void setResponseDataType(WebResponseDataType mimeType) {
		this.responseDataType = mimeType;
	}
	
}
