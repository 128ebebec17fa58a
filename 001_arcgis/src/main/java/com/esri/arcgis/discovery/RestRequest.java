/*
 * Describes a REST call by resource, operation, input, output format and extra properties, all set
 * together through setRestRequest and read back one at a time.
 */
package com.esri.arcgis.discovery;

public class RestRequest extends Request {
	private static final long serialVersionUID = 1L;

	private String resourceName   = null;
	private String operationName  = null;
	private String operationInput = null;
	private String outputFormat   = null;
	private String requestProperties = null;

	public RestRequest(RequestTarget requestTarget) {
		super(requestTarget);
	}
	
	/**
	 * Capabilities go to the base class field, so getCapabilities returns them; the other five
	 * values are stored here, and any argument may be null since none is checked.
	 */
	public void setRestRequest(String capabilities, String resource, String operation, String operationInput, String outputFormat, String requestProperties) {
		setCapabilities(capabilities);
		this.resourceName = resource;
		this.operationName = operation;
		this.operationInput = operationInput;
		this.outputFormat = outputFormat;
		this.requestProperties = requestProperties;
	}
	
	public String getResourceName() {
		return resourceName;
	}
	public String getOperationName() {
		return operationName;
	}
	public String getOperationInput() {
		return operationInput;
	}
	/**
	 * Return the format for the result of a REST service.
	 * @return format
	 */
	public String getOutputFormat() {
		return outputFormat;
	}
	public String getRequestProperties() {
		return requestProperties;
	}
}
