/*
 * Holds the descriptive metadata for one type: its name, display name, description, CLSIDs,
 * private flag, upload limits, and four name-keyed property maps. An instance is either created
 * empty with only a root tag name, or filled from an XML element by matching each child element's
 * tag name against entries of the decoded string table. After setters and property calls change
 * its state, toJSON and toXMLElement write the same fields back out, using other table entries as
 * keys and element names. The map getters hand out copies, while the setters change the internal
 * maps directly.
 */
package com.esri.arcgis.discovery.type;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.portal.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TypeInfo {
	public static final String TAG_NAME = "";
	public static final String TAG_DESCRIPTION = "";
	public static final String TAG_DISPLAYNAME = "";
	public static final String TAG_CLSID = "";
	public static final String TAG_PROGID = "";
	public static final String TAG_CFG_FACTORY_CLSID = "";
	public static final String TAG_OBJ_FACTORY_CLSID = "";
	public static final String TAG_PRIVATE = "";
	public static final String TAG_INFO = "";
	public static final String TAG_PROPERTIES = "";
	public static final String TAG_OBJ_PROPERTIES = "";
	public static final String TAG_RESOURCES = "";
	public static final String TAG_ALL_WEB_CAPABILITES = "";
	public static final String TAG_ALLOWED_UPLOAD_FILE_TYPES = "";
	public static final String TAG_MAX_UPLOAD_FILE_SIZE = "";

	public static final String ATTR_FILE = "";

	/**
	 * Element name that toXMLElement gives the element it builds; the constructors require it to
	 * be non-null.
	 */
	private String rootTagName = null;
	private String name = null;
	private String description = null;
	private String displayName = null;
	private String typeCLSID = null;
	private String configFactoryCLSID = null;
	private String objectFactoryCLSID = null;
	private boolean isPrivate = false;
	/**
	 * Stays -1 unless a matching tag or the setter supplies a value, and toXMLElement writes it
	 * out as-is either way.
	 */
	private long maxUploadFileSize = -1;
	private String allowedUploadFileTypes = null;

	public static boolean flag;

	/**
	 * Decoded once when the class loads; the constructor, toJSON and toXMLElement refer to entries
	 * by fixed index, so reordering this table changes which tag or key each field uses.
	 */
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Decodes an obfuscated string constant by xor-ing each character with a rotating key.
	 */
	private static String decode(String encoded) {
		// The key cycles with the position modulo 5; for example, index 7 gives 7 % 5 = 2, so key
		// 57. XOR undoes itself, so applying the same pass twice returns the input, and intern
		// makes equal results share one instance.
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 20;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 27;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

	/**
	 * The constructor may replace these maps outright with the result of
	 * XMLUtil.extractProperties.
	 */
	private Map<String, String> infoProperties = new HashMap<String, String>();
	private Map<String, String> typeProperties = new HashMap<String, String>();
	private Map<String, String> resourceProperties = new HashMap<String, String>();
	private Map<String, PropertyInfo> objectProperties = new HashMap<String, PropertyInfo>();

	/**
	 * Creates a new <code>TypeInfo</code> object.
	 *
	 * @param rootTagName string name of the xml root tag name
	 */
	protected TypeInfo( String rootTagName) {
		Args.checkForNull(rootTagName);

		this.rootTagName = rootTagName;
	}

	/**
	 * Reads only the direct children of typeElement and skips text and comment nodes. Each element
	 * is compared, ignoring case, against table entries in a fixed order, and the first match wins
	 * through continue. A tag that repeats overwrites the earlier value, and fields with no
	 * matching tag keep their defaults.
	 */
	protected TypeInfo( String tagName, Element typeElement) throws Exception {
		this(tagName); // init with root tag
		Args.checkForNull(typeElement);

		NodeList tagList = typeElement.getChildNodes();
		Node tagNode;
		Element tag;

		for (int i = 0; i < tagList.getLength(); i++) {
			tagNode = tagList.item(i);
			try {
				if (tagNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			tag = (Element)tagNode;

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[28])) {
					this.name = tag.getTextContent();
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[34])) {
					this.displayName = tag.getTextContent();
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				// Both this tag and a second table entry further down assign typeCLSID, so
				// whichever appears later in the document decides the value.
				if (tag.getTagName().equalsIgnoreCase(strings[22])) {
					this.typeCLSID = tag.getTextContent();
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[35])) {
					this.description = tag.getTextContent();
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[33])) {
					this.typeCLSID = tag.getTextContent();
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[23])) {
					this.configFactoryCLSID = tag.getTextContent();
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[29])) {
					this.objectFactoryCLSID = tag.getTextContent();
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[25])) {
					this.allowedUploadFileTypes = tag.getTextContent();
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[31])) {
					// Long.parseLong rejects non-numeric or space-padded text with
					// NumberFormatException, which propagates out of the constructor.
					this.maxUploadFileSize = Long.parseLong(tag.getTextContent());
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[26])) {
					// Replaces the whole map instead of merging, so if the block repeats, only the
					// last one is kept.
					this.infoProperties = XMLUtil.extractProperties(tag.getChildNodes());
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[32])) {
					this.typeProperties = XMLUtil.extractProperties(tag.getChildNodes());
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[27])) {
					this.resourceProperties = XMLUtil.extractProperties(tag.getChildNodes());
					continue;
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (tag.getTagName().equalsIgnoreCase(strings[30])) {
					// Boolean.parseBoolean yields true only for the text "true" in any case; every
					// other text, including "yes" or "1", gives false.
					this.isPrivate = Boolean.parseBoolean(tag.getTextContent());
				}
			} catch (Exception e) {
				throw e;
			}
		}

		try {
			// The name is the only required field: without it, construction fails after the whole
			// loop has run, using a message from the table.
			if (this.name == null) {
				throw new Exception(strings[24]);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Each property group follows one pattern: get and set act on the live map, while getAll
	 * returns a new HashMap copy, so changing the returned map does not affect this object.
	 */
	public String getResourceProperty( String name) {
		return this.resourceProperties.get(name);
	}

	public void setResourceProperty( String name,  String value) {
		this.resourceProperties.put(name, value);
	}

	public Map<String, String> getAllResourceProperties() {
		return new HashMap<String, String>(this.resourceProperties);
	}

	public String getInfoProperty( String name) {
		return this.infoProperties.get(name);
	}

	public void setInfoProperty( String name,  String value) {
		this.infoProperties.put(name, value);
	}

	public Map<String, String> getAllInfoProperties() {
		return new HashMap<String, String>(this.infoProperties);
	}

	public void setTypeProperty( String name,  String value) {
		this.typeProperties.put(name, value);
	}

	public String getTypeProperty( String name) {
		return this.typeProperties.get(name);
	}

	public Map<String, String> getAllTypeProperties() {
		return new HashMap<String, String>(this.typeProperties);
	}

	public void setObjectProperty( String name, PropertyInfo value) {
		this.objectProperties.put(name, value);
	}

	public PropertyInfo getObjectProperty( String name) {
		return this.objectProperties.get(name);
	}

	public Map<String, PropertyInfo> getAllObjectProperties() {
		return new HashMap<String, PropertyInfo>(this.objectProperties);
	}

	public String getRootTagName() {
		return this.rootTagName;
	}

	public long getMaxUploadFileSize() {
		return this.maxUploadFileSize;
	}

	public void setMaxUploadFileSize( long maxUploadFileSize) {
		this.maxUploadFileSize = maxUploadFileSize;
	}

	public String getAllowedUploadFileTypes() {
		return this.allowedUploadFileTypes;
	}

	public void setAllowedUploadFileTypes( String allowedUploadFileTypes) {
		this.allowedUploadFileTypes = allowedUploadFileTypes;
	}

	public String getName() {
		return this.name;
	}

	public void setName( String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription( String description) {
		this.description = description;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName( String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Derived value: a non-empty object factory CLSID wins and gets '*' appended, so "ABC" becomes
	 * "ABC*"; otherwise the stored typeCLSID is returned. The getter can therefore differ from
	 * what setTypeCLSID stored, and both serializers use this derived form.
	 */
	public String getTypeCLSID() {
		return this.objectFactoryCLSID != null && !this.objectFactoryCLSID.isEmpty() ? this.objectFactoryCLSID + '*' : this.typeCLSID;
	}

	public void setTypeCLSID( String typeCLID) {
		this.typeCLSID = typeCLID;
	}

	public String getConfigFactoryCLSID() {
		return this.configFactoryCLSID;
	}

	public void setConfigFactoryCLSID( String cfCLSID) {
		this.configFactoryCLSID = cfCLSID;
	}

	public String getObjectFactoryCLSID() {
		return this.objectFactoryCLSID;
	}

	public void setObjectFactoryCLSID( String ofCLSID) {
		this.objectFactoryCLSID = ofCLSID;
	}

	public boolean isPrivate() {
		return this.isPrivate;
	}

	public void setPrivate( boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	/**
	 * Writes the scalar fields and then the three string maps, each as its own nested JSONObject;
	 * objectProperties is not written.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		json.put(strings[0], this.getName());
		json.put(strings[8], this.getDisplayName());
		json.put(strings[6], this.getTypeCLSID());
		json.put(strings[10], this.getDescription());
		String cfCLSID = this.getConfigFactoryCLSID();

		// The config factory CLSID is added only when non-null; the object factory CLSID below
		// follows the same rule.
		if (cfCLSID != null) {
			json.put(strings[7], cfCLSID);
		}

		json.putOpt(strings[9], this.getMaxUploadFileSize());
		json.putOpt(strings[2], this.getAllowedUploadFileTypes());
		String ofCLSID = this.getObjectFactoryCLSID();

		if (ofCLSID != null) {
			json.put(strings[1], ofCLSID);
		}

		Map<String, String> typeProps = this.getAllTypeProperties();
		json.put(strings[4], new JSONObject(typeProps));
		Map<String, String> infoProps = this.getAllInfoProperties();
		json.put(strings[5], new JSONObject(infoProps));
		Map<String, String> resProps = this.getAllResourceProperties();
		json.put(strings[3], new JSONObject(resProps));
		return json;
	}

	/**
	 * Builds the element with ownerDoc but does not attach it to the document; the caller must
	 * insert the returned element.
	 */
	public Element toXMLElement( Document ownerDoc) throws Exception {
		Element element = ownerDoc.createElement(this.rootTagName);
		XMLUtil.createChildElement(element, strings[15], this.getName());
		XMLUtil.createChildElement(element, strings[14], this.getDisplayName());
		XMLUtil.createChildElement(element, strings[16], this.getTypeCLSID());
		XMLUtil.createChildElement(element, strings[11], this.getDescription());
		// String.valueOf turns an unset size into the text "-1".
		XMLUtil.createChildElement(element, strings[17], String.valueOf(this.getMaxUploadFileSize()));
		XMLUtil.createChildElement(element, strings[19], this.getAllowedUploadFileTypes());
		String cfCLSID = this.getConfigFactoryCLSID();

		try {
			if (cfCLSID != null) {
				XMLUtil.createChildElement(element, strings[20], cfCLSID);
			}
		} catch (Exception e) {
			throw e;
		}

		String ofCLSID = this.getObjectFactoryCLSID();

		try {
			if (ofCLSID != null) {
				XMLUtil.createChildElement(element, strings[12], ofCLSID);
			}
		} catch (Exception e) {
			throw e;
		}

		// A null text value is used here to create an empty container, and the returned element
		// becomes the parent for the entries that follow.
		Element propertiesElement = XMLUtil.createChildElement(element, strings[21], null);
		// Iterates over a HashMap copy, so the order of the generated child elements is
		// unspecified. Each key becomes an element name and each value its text.
		Iterator<Entry<String, String>> iterator = this.getAllTypeProperties().entrySet().iterator();

		Entry<String, String> entry;
		while (iterator.hasNext()) {
			entry = iterator.next();
			XMLUtil.createChildElement(propertiesElement, entry.getKey(), entry.getValue());
			if (flag) {
				break;
			}
		}

		propertiesElement = XMLUtil.createChildElement(element, strings[13], null);
		iterator = this.getAllInfoProperties().entrySet().iterator();

		while (iterator.hasNext()) {
			entry = iterator.next();
			XMLUtil.createChildElement(propertiesElement, entry.getKey(), entry.getValue());
			if (flag) {
				break;
			}
		}

		propertiesElement = XMLUtil.createChildElement(element, strings[18], null);
		iterator = this.getAllResourceProperties().entrySet().iterator();

		while (iterator.hasNext()) {
			entry = iterator.next();
			XMLUtil.createChildElement(propertiesElement, entry.getKey(), entry.getValue());
			if (flag) {
				break;
			}
		}

		try {
			if (StringUtil.NormalizationType.b) {
				flag = !flag;
			}
		} catch (Exception e) {
			try {
				throw e;
			} catch (Exception rethrown) {
				throw rethrown;
			}
		}

		return element;
	}
}
