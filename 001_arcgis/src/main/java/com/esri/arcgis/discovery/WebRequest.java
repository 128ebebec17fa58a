/*
 * Describes an HTTP call by method, URL, query string and body data, all set together through
 * setWebRequest.
 */
package com.esri.arcgis.discovery;

public class WebRequest extends Request {
	private static final long serialVersionUID = 1L;

	private HttpMethod httpMethod = null;		
	private String webRequestURL = null;
	private String queryString = null;			
	private String requestData = null;
	
	public WebRequest(RequestTarget requestTarget) {
		super(requestTarget);
	}

	/**
	 * Capabilities go to the base class field; webRequestURL is kept here, apart from the base
	 * class requestURL, and no argument is checked for null.
	 */
	public void setWebRequest(HttpMethod method, String webRequestURL, String queryString, String capabilities, String requestData)	{
		this.httpMethod = method;
		this.webRequestURL = webRequestURL;
		this.queryString = queryString;
		setCapabilities(capabilities);
		this.requestData = requestData;
	}
	
	public HttpMethod getHttpMethod() {
		return httpMethod;
	}
	public String getWebRequestURL() {
		return webRequestURL;
	}
	public String getQueryString() {
		return queryString;
	}
	public String getRequestData() {
		return requestData;
	}
}
