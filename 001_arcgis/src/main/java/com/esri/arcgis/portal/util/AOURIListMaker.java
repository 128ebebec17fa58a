package com.esri.arcgis.portal.util;

import org.w3c.dom.Document;

/**
 * A utility class that helps to create a AOURIList.
 */
public class AOURIListMaker {

    /** The arcgis online uri list elem. */
    public static final String ARCGIS_ONLINE_URI_LIST_ELEM = "";  //$NON-NLS-1$

    /** The base elem. */
    public static final String BASE_ELEM = "Base";  //$NON-NLS-1$

    /** The name elem. */
    public static final String NAME_ELEM = "Name";  //$NON-NLS-1$

    /** The secure elem. */
    public static final String SECURE_ELEM = "Secure";  //$NON-NLS-1$

    /** The update elem. */
    public static final String UPDATE_ELEM = "Update";  //$NON-NLS-1$

    /** The ping test elem. */
    public static final String PING_TEST_ELEM = "PingTest";  //$NON-NLS-1$

    /** The base map query elem. */
    public static final String BASE_MAP_QUERY_ELEM = "BasemapQuery";  //$NON-NLS-1$

    /** The globe base map query elem. */
    public static final String GLOBE_BASE_MAP_QUERY_ELEM = "GlobeBasemapQuery";  //$NON-NLS-1$

    /** The speed test elem. */
    public static final String SPEED_TEST_ELEM = "SpeedTest";  //$NON-NLS-1$

    /** The bing adaptor elem. */
    public static final String BING_ADAPTOR_ELEM = "BingAdaptor";  //$NON-NLS-1$

    /** The new account elem. */
    public static final String NEW_ACCOUNT_ELEM = "NewAccount";  //$NON-NLS-1$

    /** The forgotton passoword elem. */
    public static final String FORGOTTON_PASSOWRD_ELEM = "ForgottenPassword";  //$NON-NLS-1$

    /** The document. */
    private Document doc = null;

    /** Element names, stored encoded and decoded once at class load. */
    private static final String[] names;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        names = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            // each character is XOR-ed with a key cycling over five values
            for (; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 26;
                        break;
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 65;
                        break;
                    case 3:
                        key = 89;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            names[n] = new String(chars).intern();
        }
    }

    /**
     * Instantiates a new aOURI list maker.
     */
    public AOURIListMaker() {
        try {
            doc = XMLUtil.createNewXMLDocument(names[6]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the base url.
     *
     * @param baseURL the base url
     * @return the AOURI list maker
     */
    public AOURIListMaker setBaseURL(String baseURL) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[2], baseURL);
        return this;
    }

    /**
     * Sets the name.
     *
     * @param name the name
     * @return the AOURI list maker
     */
    public AOURIListMaker setName(String name) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[5], name);
        return this;
    }

    /**
     * Sets the secure url.
     *
     * @param secureURL the secure url
     * @return the AOURI list maker
     */
    public AOURIListMaker setSecureURL(String secureURL) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[3], secureURL);
        return this;
    }

    /**
     * Sets the update url.
     *
     * @param updateURL the update url
     * @return the AOURI list maker
     */
    public AOURIListMaker setUpdateURL(String updateURL) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[1], updateURL);
        return this;
    }

    /**
     * Sets the ping test url.
     *
     * @param pingTestURL the ping test url
     * @return the AOURI list maker
     */
    public AOURIListMaker setPingTestURL(String pingTestURL) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[7], pingTestURL);
        return this;
    }

    /**
     * Sets the basemap query.
     *
     * @param basemapQuery the basemap query
     * @return the AOURI list maker
     */
    public AOURIListMaker setBasemapQuery(String basemapQuery) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[11], basemapQuery);
        return this;
    }

    /**
     * Sets the globe basemap query.
     *
     * @param globeBasemapQuery the globe basemap query
     * @return the AOURI list maker
     */
    public AOURIListMaker setGlobeBasemapQuery(String globeBasemapQuery) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[0], globeBasemapQuery);
        return this;
    }

    /**
     * Sets the speed test url.
     *
     * @param speedTestURL the speed test url
     * @return the AOURI list maker
     */
    public AOURIListMaker setSpeedTestURL(String speedTestURL) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[8], speedTestURL);
        return this;
    }

    /**
     * Sets the bing adaptor url.
     *
     * @param bingAdaptorURL the bing adaptor url
     * @return the AOURI list maker
     */
    public AOURIListMaker setBingAdaptorURL(String bingAdaptorURL) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[10], bingAdaptorURL);
        return this;
    }

    /**
     * Sets the new account url.
     *
     * @param newAccountURL the new account url
     * @return the AOURI list maker
     */
    public AOURIListMaker setNewAccountURL(String newAccountURL) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[4], newAccountURL);
        return this;
    }

    /**
     * Sets the forgotten password url.
     *
     * @param forgottenPasswordURL the forgotten password url
     * @return the AOURI list maker
     */
    public AOURIListMaker setForgottenPasswordURL(String forgottenPasswordURL) {
        XMLUtil.createChildElement(doc.getDocumentElement(), names[9], forgottenPasswordURL);
        return this;
    }

    /**
     * Convert to a string.
     *
     * @return a String representation of the AOURIList
     */
    @Override
    public String toString() {
        try {
            return XMLUtil.xmlDocumentToString(doc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
