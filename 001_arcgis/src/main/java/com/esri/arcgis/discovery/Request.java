package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class Request implements Serializable {
	private static final long serialVersionUID = 1L;

	private RequestTarget requestTarget = null;

	private String 			requestURL = null; 
	
	private SecurityCredential securityCredential = null; 
	private String jobID = null;
	private String capabilities = null;
	private String extension = null;
	private String requestID = null;
	private String folderName = null;
	private Map<String, String> envProperties = new HashMap<String, String>();
 
	public Request(RequestTarget requestTarget) {
		Args.checkForNull(requestTarget);
		this.requestTarget = requestTarget;
		requestID = UUID.randomUUID().toString();
	}
	/**
	 * Set the security credential to be used for this request.
	 * @param sc credential
	 */
	public void setSecurityCredential(SecurityCredential sc) { 
		securityCredential = sc; 
	}
	
	/**
	 * Get the security credential to be used for this request.
	 * @return credential
	 */
	public SecurityCredential getSecurityCredential() { 
		return securityCredential; 
	}
	
	public RequestTarget getRequestTarget() {
		return requestTarget;
	}
	
	public String getJobID() {
		return jobID;
	}
	
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
	
	/**
	 * Get the URL to be contacted.
	 * @return the request URL
	 */
	public String getRequestURL() {
		return requestURL;
	}
	
	/**
	 * Set the URL to be contacted.
	 */
	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}
	
	/**
	 * Set the capabilities to be requested.
	 * @param capabilities the capabilities
	 */
	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}
	
	/**
	 * Get the capabilities to be requested.
	 * @return the capabilities
	 */
	public String getCapabilities() {
		return capabilities;
	}
	
	/**
	 * Get the extension of this request.
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}
	
	/**
	 * Set the extension of this request.
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public String getRequestID() {
		return requestID;
	}
	
	public void setRequestID(String id) {
		requestID = id;
	}
	
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	public String getFolderName() {
		return folderName;
	}
	
	/**
	 * Store name and value of environment properties specific to the request.
	 * Value can be null.
	 */
	public void setEnvProperty(String name, String value) {
		envProperties.put(name, value);
	}
	
	public Map<String, String> getAllEnvProperties() {
		return envProperties;
	}
}
