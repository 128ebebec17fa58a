package com.esri.arcgis.discovery;

public final class Version {

	/**
	 * The ArcGIS version, described with a major version,
	 * minor version, and revision number.
	 */
	public static final int MAJOR_VERSION          = 10;
	public static final int MINOR_VERSION          = 1;
	public static final int REVISION               = 0;     

	/**
	 * The build number.
	 */
	public static final int BUILD_NUMBER           = 0;   

	/**
	 * The version as represented by a string.
	 */
	public final static String VERSION             = "";  

	/**
	 * The build is simply the build number as represented by a
	 * string.
	 */
	public final static String BUILD               = String.valueOf(BUILD_NUMBER);       

	/**
	 * The release version.
	 */
	public static final String RELEASE_VERSION      = "";  

	// prevent instantiation
	private Version() {
	} 

	public static void main(String[] args) {
		System.out.println("");
		System.out.println("" + BUILD);

	}
}
