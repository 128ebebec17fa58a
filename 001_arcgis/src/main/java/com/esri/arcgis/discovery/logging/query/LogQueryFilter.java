/*
 * Parses a JSON log query into sets of accepted values and tests log messages against them. The
 * constructor passes the JSON text to the JSONObject parent and builds the code set at once. The
 * other sets are built on first access and cached in fields. doesMessagePass runs a message
 * through the source, code and user checks in that order, and an empty code or user set accepts
 * any value. The JSON keys and component names all come from strings decoded in the static
 * initializer.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.portal.util.StringUtil;

import java.util.Set;
import java.util.TreeSet;

/**
 * A log query filter wraps the query options of a log search by parsing
 * its JSON representation into the sets of accepted values.
 */
public class LogQueryFilter extends JSONObject {

	private static final String keyC;
	private static final String keyD;
	private static final String keyE;
	private static final String keyF;

	public static final String CODES_KEY = "";
	
	public static final String PIDS_KEY = "";
	
	public static final String USERS_KEY = "";

	/**
	 * Three upper-cased names joined into one string; it is tested with String.contains, so any
	 * substring of the joined text also counts as a match.
	 */
	public static final String VALID_ADMIN_COMPONENTS;
	
	/**
	 * Decoded JSON keys and component names, looked up by index throughout the class; every index
	 * used below must fall within its twenty slots.
	 */
	private static final String[] STRINGS;

	static {
		keyF = decode("");
		keyD = decode("");
		keyE = decode("");
		keyC = decode("");

		// The position of each entry fixes which key or name every getter reads, so reordering
		// entries changes what the getters look up.
		String[] parts = new String[20];
		parts[0] = decode("");
		parts[1] = decode("");
		parts[2] = decode("");
		parts[3] = decode("");
		parts[4] = decode("");
		parts[5] = decode("");
		parts[6] = decode("");
		parts[7] = decode("");
		parts[8] = decode("");
		parts[9] = decode("");
		parts[10] = decode("");
		parts[11] = decode("");
		parts[12] = decode("");
		parts[13] = decode("");
		parts[14] = decode("");
		parts[15] = decode("");
		parts[16] = decode("");
		parts[17] = decode("");
		parts[18] = decode("");
		parts[19] = decode("");
		STRINGS = parts;

		VALID_ADMIN_COMPONENTS = new StringBuilder()
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).append("")
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).append("")
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).toString();
	}

	// XOR each character with a repeating five-character key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int j = 0; j < chars.length; j++) {
			switch (j % 5) {
			case 0:
				chars[j] ^= ',';
				break;
			case 1:
				chars[j] ^= 'd';
				break;
			case 2:
				chars[j] ^= 'O';
				break;
			case 3:
				chars[j] ^= 'f';
				break;
			default:
				chars[j] ^= ',';
				break;
			}
		}
		// XOR with the same key undoes itself, so decoding a result again gives back the input;
		// interning shares one canonical instance per distinct value.
		return new String(chars).intern();
	}

	/**
	 * Cached sets: null means not yet parsed, while an empty set means parsed with nothing given.
	 */
	private Set<String> machineNames;
	private Set<String> serviceNames;
	private Set<String> componentNames;
	private Set<String> adminComponents;
	
	private Set<Integer> codes;
	private Set<Integer> pids;

	private Set<String> userNames;

	public LogQueryFilter(String s) {
		// A null argument is replaced by a fixed text from STRINGS, so the parent always gets
		// something to parse; getCodes runs eagerly, so a reversed code range throws from the
		// constructor and not during matching.
		super(s == null ? STRINGS[15] : s);
		getCodes();
	}

	
	/**
	 * The first failing check ends the test with false; a message passes only when source, code
	 * and user all match.
	 */
	public boolean doesMessagePass(LogMessage msg) {
		String src = msg.getSource();
		if (!matchesSource(src)) return false;
		if (!matchesCode(msg.getCode())) return false;
		if (!matchesUser(msg.getUser())) return false;

		return true;
	}
	
	private boolean matchesCode(long code) {
		Set<Integer> acceptableCodes = getCodes();
		if (!acceptableCodes.isEmpty()) {
			// The long code is cast to int before the lookup, so a code outside int range wraps
			// before it is compared.
			if (!acceptableCodes.contains((int)code)) return false;
		}
		
		return true;
	}
	
	private boolean matchesPid(String pid) {
		if (pids == null) pids = parseIntSet(STRINGS[16]);
		if (pids.isEmpty()) return true;
		try {
			int p = Integer.parseInt(pid);
			return pids.contains(p);
		} catch (NumberFormatException nfe) {
		}
		return false;
	}
	
	private boolean matchesUser(String usr) {
		// A missing user list gives an empty set, which accepts every user, null included.
		if (userNames == null) userNames = parseStringSet(STRINGS[18]);
		if (userNames.isEmpty()) return true;
		try {
			return userNames.contains(usr);
		} catch (Exception e) {
		}
		return false;
	}
	
	private boolean matchesService(String serviceName) 
	{
		// Without the service component enabled, no service matches; with listed services, a name
		// matches exactly, or when both its folder and service parts match ignoring case.
		if (!getComponentNames().contains(STRINGS[17])) return false;
		
		if (!getServiceNames().isEmpty()) {
			// Check specific service first
			boolean matched = false;
			if (!getServiceNames().contains(serviceName)) {
				
				String[] msgEntityParts = ServiceNameBuilder.splitClassicFQServiceName(serviceName);
				for (String entityOfInterest : getServiceNames()) {
					String[] interestParts = ServiceNameBuilder.splitClassicFQServiceName(entityOfInterest);
					// Two folder parts match when both are null or when they are equal ignoring
					// case.
					boolean folderMatch = (interestParts[0] == null && msgEntityParts[0] == null) || (interestParts[0] != null && interestParts[0].equalsIgnoreCase(msgEntityParts[0]));
					boolean serviceMatch = (interestParts[1] == null && msgEntityParts[1] == null) || (interestParts[1].equalsIgnoreCase(msgEntityParts[1]));
					if(folderMatch && serviceMatch) {
						matched = true;
						break;
					}
				}
			} else {
				matched = true;
			}
			if (!matched) return false;
		} else {
			// Check any service
			return !VALID_ADMIN_COMPONENTS.contains(StringUtil.normalize(serviceName, StringUtil.UPPER));
		}
		
		return true;
	}
	
	private boolean matchesSource(String src)
	{
		// The source check fails outright unless this component name was enabled by
		// getComponentNames.
		if (!getComponentNames().contains(STRINGS[2])) return false;

		if (!getAdminComponents().isEmpty()) {
			if (!getAdminComponents().contains(StringUtil.normalize(src, StringUtil.UPPER))) {
				return false;
			}
		} else {
			// With no admin components listed, any source passes whose upper-cased name occurs in
			// VALID_ADMIN_COMPONENTS.
			return VALID_ADMIN_COMPONENTS.contains(StringUtil.normalize(src, StringUtil.UPPER));
		}

		return true;
	}

	public Set<String> getMachineNames() {
		if (machineNames == null) {
			machineNames = parseStringSet(STRINGS[4]);
		}
		return machineNames;
	}

	public Set<Integer> getCodes() {
		if (codes == null) {
			codes = new TreeSet<Integer>();
			JSONArray codeList = this.optJSONArray(STRINGS[0]);
			if (codeList != null) {
				for (int i=0; i < codeList.length(); i++) {
					// optInt returns -1 for an entry that is not an integer, so a string entry
					// falls through to range parsing; a literal -1 takes the same path.
					int code = codeList.optInt(i, -1);
					if (code != -1) {
						codes.add(Integer.valueOf(code));
					} else {
						addCodeRange(codeList.optString(i), codes);
					}
				}
			}
			// The single range value under the second key is read only when the array gave no
			// codes.
			if (codes.isEmpty()) {
				addCodeRange(this.optString(STRINGS[1]), codes);
			}
		}
		return codes;
	}
	
	private void addCodeRange(String rangeString, Set<Integer> resultSet) {
		if (rangeString == null) return;
		
		String[] stops = rangeString.split("");
		// Only a string that splits into exactly two parts adds codes; any other count is ignored,
		// and non-numeric bounds are dropped by the catch.
		if (stops.length == 2) {
			try {
				int start = Integer.valueOf(stops[0]).intValue();
				int finish = Integer.valueOf(stops[1]).intValue();
				
				if (finish < start) {
					throw new RuntimeException(CommonLogCode.RANGE_INVAILD.params(STRINGS[3]).message());
				}
				
				// The long counter keeps the loop from overflowing when finish is
				// Integer.MAX_VALUE; for example, start 3 and finish 5 add 3, 4 and 5.
				for (long i=start; i <= finish; i++) {
					resultSet.add((int) i);
				}
			} catch (NumberFormatException nfe) {
			}
		}
	}
	
	public Set<String> getServiceNames() {
		if (serviceNames == null) {
			serviceNames = parseStringSet(STRINGS[5]);
		}
		return serviceNames;
	}

	public Set<String> getComponentNames() {
		if (componentNames == null) {
			// Component names depend only on which keys are present: two defaults are added when
			// both the keys at indexes 7 and 14 are absent, and the key at index 9 also pulls in
			// every service name.
			componentNames = new TreeSet<String>();
			if (this.opt(STRINGS[11]) != null)
				componentNames.add(STRINGS[6]);
			if (this.opt(STRINGS[7]) != null) {
				componentNames.add(STRINGS[10]);
			} else {
				if (this.opt(STRINGS[14]) == null) {
					componentNames.add(STRINGS[8]);
					componentNames.add(STRINGS[13]);
				}
			}
			if (this.opt(STRINGS[9]) != null) {
				Set<String> names = getServiceNames();
				componentNames.add(STRINGS[12]);
				componentNames.addAll(names);
			}
		}
		return componentNames;
	}
	
	public Set<String> getAdminComponents() 
	{
		if (adminComponents == null) {
			adminComponents = new TreeSet<String>();
			Set<String> source = parseStringSet(STRINGS[19]);
			for (String comp : source) {
				// Only entries found in VALID_ADMIN_COMPONENTS are kept, and they are stored
				// upper-cased so matchesSource can compare normalized sources directly.
				if (VALID_ADMIN_COMPONENTS.contains(StringUtil.normalize(comp, StringUtil.UPPER))) {
					adminComponents.add(StringUtil.normalize(comp, StringUtil.UPPER));
				}
			}
		}
		return adminComponents;
	}
	
	private Set<Integer> parseIntSet(String key)
	{
		JSONArray jsonObjectIds = this.optJSONArray(key);
		Set<Integer> objectIds = new TreeSet<Integer>();
		
		if (jsonObjectIds == null) return objectIds;
		
		for (int i=0; i < jsonObjectIds.length(); i++) {
			int objectId = jsonObjectIds.optInt(i, -1);
			// Entries that are not integers, and any -1, are skipped.
			if (objectId != -1) objectIds.add(objectId);
		}
		return objectIds;
	}
	
	private Set<String> parseStringSet(String key)
	{
		JSONArray jsonObjectIds = this.optJSONArray(key);
		Set<String> objectIds = new TreeSet<String>();

		if (jsonObjectIds == null) return objectIds;
		
		for (int i=0; i < jsonObjectIds.length(); i++) {
			// optString turns every entry into text; duplicates collapse, and the TreeSet keeps
			// them sorted.
			objectIds.add(jsonObjectIds.optString(i));
		}
		return objectIds;
	}

}
