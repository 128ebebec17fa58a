/*
 * Holds a user's name, password, roles, privilege and token, and joins name and roles into one
 * user info string.
 */
package com.esri.arcgis.discovery;

import java.io.Serializable;

public class SecurityCredential implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username = null;								
	private String password = null;								
	private String roles = null;
	/**
	 * Starts as DEFAULT_PRIVILEGE, an empty string, while the other fields start as null.
	 */
	private String privilege = DEFAULT_PRIVILEGE;
	private String token = null;
	
	private static final String DEFAULT_PRIVILEGE = "";  	

	
	public String 		getUsername() { return username; }
	public void     	setUsername(String username) { this.username = username; }
	public String     	getPassword() { return password; }
	public void     	setPassword(String password) { this.password = password; }
	public String 		getToken() { return token; }
	public void 		setToken(String token) { this.token = token; }
	
	public void 		setRoles(String roles) {
		this.roles = roles;
	}
	
	public String 		getRoles() {
		return roles;
	}	
	
	public String 		getPrivilege() { return privilege; }
	public void     	setPrivilege(String privilege) { this.privilege = privilege; }
	
	/**
	 * Returns the username followed directly by the roles, or null when both are null; appending
	 * an empty string between them adds nothing. For example, name "a" with roles "r" gives "ar",
	 * and roles "r" alone gives "r".
	 */
	public String toUserInfoString()
	{
		boolean bld = false; // built something?
		StringBuilder build = new StringBuilder();
		String result = null;
		
		if (this.getUsername() != null || this.getRoles() != null) {
			if (null != this.getUsername())
			{
				build.append(this.getUsername());
				bld = true;
			}
			build.append("");
			if (null != this.getRoles())
			{
				build.append(this.getRoles());
				bld = true;
			}
			if (bld == true)
			{
				result = build.toString();
			}
		}
		return result;
	}
}
