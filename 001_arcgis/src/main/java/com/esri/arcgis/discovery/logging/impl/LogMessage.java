/*
 * Holds one log entry's fields and converts it between a single-line text form, JSON and Java
 * objects. The time is kept either as a formatted string or as epoch milliseconds; each setter
 * clears the other form, and the getters fill it in lazily and cache it. toString writes the line
 * from the string table's prefix and suffix entries, and fromString reads it back using the line
 * and attribute patterns. toJSON, fromJSON and fromJSONArray map the same fields to JSON keys, and
 * compareTo orders messages by their formatted time strings.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.ConcurrentDateFormat;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an individual message in the log.
 * 
 */
public class LogMessage implements Serializable, Comparable<LogMessage> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * String table, stored XOR-encoded and decoded when the class loads.
	 */
	private static final String[] strings;
	
	static {
		// Entries are used only by position: 0–2 in escape, 3–13 as fromJSON keys, 14–34 around
		// toString's fields, 35–45 as fromString attribute names, 46–47 as the initial levels,
		// 48–58 as toJSON keys and 59 as the time suffix.
		strings = new String[] {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		};
	}
	
	/**
	 * Used for serializing and deserializing {@link java.util.Date} objects in log messages.
	 */
	public final static ConcurrentDateFormat DATE_FORMATTER = new ConcurrentDateFormat();
	
	public static final Pattern DATE_PATTERN = Pattern.compile(decode(""));
	
	/**
	 * fromString applies this repeatedly over the attribute section, reading group 1 as the name
	 * and group 2 as the value.
	 */
	private static final Pattern attributePattern = Pattern.compile(decode(""));
	
	/**
	 * Group 1 is the attribute section and group 2 the message body; DOTALL lets the body span
	 * several lines.
	 */
	private static final Pattern linePattern = Pattern.compile(decode(""), Pattern.DOTALL | Pattern.MULTILINE);
	
	/**
	 * Only group 1, the matched path, is rewritten by getMessage.
	 */
	private static final Pattern pathPattern = Pattern.compile(decode(""));

	public final static String OPEN_MESSAGE 	= ""; 
	public final static String CLOSE_ELEMENT	= "";
	public final static String CLOSE_MESSAGE 	= "";
	public final static String ATTR_TIME 	= "";
	public final static String ATTR_TYPE 	= "";
	public final static String ATTR_CODE 	= "";
	public final static String ATTR_SOURCE 	= "";
	public final static String ATTR_TARGET 	= "";
	public final static String ATTR_PROCESS = "";
	public final static String ATTR_THREAD 	= "";
	public final static String ATTR_METHOD 	= "";
	public final static String ATTR_MACHINE = "";
	public final static String ATTR_USER 	= "";
	public final static String ATTR_ELAPSED = "";
	public final static String ATTR_MESSAGE = "";
	
	public String messageStr = null;

	/**
	 * Kept as text and turned back into a Level by Level.valueOf in getLevel.
	 */
	private String level;
	
	private long code = 0L;

	private String source = "";

	private String thread = "";

	private String process = "";

	private String machine = "";

	private String methodName = "";

	private String user = "";

	private String elapsed = "";

	private String messageText = "";
	
	/**
	 * Time state: setTime clears millis and setMillis clears this field, so whichever was set last
	 * is the source and the other is derived on demand.
	 */
	private String formattedTime = "";
	
	/**
	 * Zero means not yet known, so getMillis re-derives it from formattedTime.
	 */
	private long millis = 0;
	
	/**
	 * Initialize a message tagged with the current time.
	 */
	public LogMessage() {
		level = strings[47];
		// The formatted time and millis come from two separate clock reads.
		formattedTime = DATE_FORMATTER.format(new Date());
		millis = System.currentTimeMillis();
	}
	
	/**
	 * Initialize a message tagged with the given time.
	 * @param timeInMillis
	 */
	public LogMessage(final long timeInMillis) {
		level = strings[46];
		// Null lets getTime format lazily from millis; with 0, as fromString passes, getTime
		// returns an empty string until setTime is called.
		formattedTime = null;
		millis = timeInMillis;
	}
	
	/**
	 * Returns the formatted time the message was logged.
	 * 
	 * @return formattedTime
	 */
	public String getTime() {
		if (formattedTime == null && millis != 0) {
			// The formatted value is cached, so later calls skip the formatter.
			formattedTime = DATE_FORMATTER.format(millis);
		}
		return formattedTime != null ? formattedTime : "";
	}

	public void setTime(String formattedTime) {
		this.formattedTime = formattedTime;
		// Clearing millis makes the next getMillis parse the new string.
		millis = 0;
	}
	
	public long getMillis() {
		// A message stamped exactly at epoch zero is treated as unknown and re-parsed on each
		// call.
		if (millis != 0) {
			return millis;
		}
		
		if (formattedTime != null) {
			// A failed parse returns 0, so the next call tries again.
			millis = timeFromFormattedString(formattedTime);
		} else {
			millis = 0;
		}
		
		return millis;
	}

	public void setMillis(long millis) {
		this.millis = millis;
		this.formattedTime = null;
	}

	public Level getLevel() {
		return Level.valueOf(level);
	}

	public void setLevel(Level level) {
		this.level = level.toString();
	}

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		// Every stored machine name goes through StringUtil.normalize with the UPPER option,
		// including the one fromString fills in.
		this.machine = StringUtil.normalize(machine, StringUtil.UPPER);
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getElapsed() {
		return elapsed;
	}

	public void setElapsed(String elapsed) {
		this.elapsed = elapsed;
	}
	
	public String shortMessage() {
		String msg = getMessage();
		final int rIdx = msg.indexOf("\n");
		// Only a newline after the first character cuts the text: "a\nb" gives "a", while "\nb" is
		// returned whole.
		if(rIdx > 0) {
			msg = msg.substring(0,rIdx);
		}
		return msg;
	}
	
	/**
	 * Returns the message text from this log, converting a path found in it to native form on non-Windows systems.
	 */
	public String getMessage() {
		// Only the first path match is converted, and the result is written back to messageText;
		// toString reads the field directly, so it shows the native path only after getMessage has
		// run.
		if (!OSUtil.isWindows()) {
			final Matcher matcher = pathPattern.matcher(messageText);
			if (matcher.find()) {
				final String foundPath = matcher.group(1);
				int index = messageText.indexOf(foundPath);
				final StringBuilder buf = new StringBuilder(messageText.substring(0, index));
				buf.append(PathFinder.toNativePath(foundPath));
				// The tail is appended only when text remains after the path.
				if (messageText.length() > index + foundPath.length()) {
					buf.append(messageText.substring(index + foundPath.length()));
				}
				messageText = buf.toString();
			}
		}
		return messageText;
	}

	public void setMessage(String messageText) {
		this.messageText = messageText;
	}
	
	@Override
	public String toString() {
		// Each field sits between its own prefix and suffix entries; only methodName and the
		// message text go through escape, and getTime is called so that a time held only as millis
		// gets formatted.
		StringBuilder builder = new StringBuilder(strings[14]);
		builder.append(strings[29] + getTime() + strings[31]);
		builder.append(strings[34] + level + strings[26]);
		builder.append(strings[27] + code + strings[18]);
		builder.append(strings[32] + source + strings[30]);
		builder.append(strings[21] + process + strings[22]);		
		builder.append(strings[17] + thread + strings[20]);
		builder.append(strings[15] + escape(methodName) + strings[19]);
		builder.append(strings[28] + machine + strings[25]);		
		builder.append(strings[23] + user + strings[33]);
		builder.append(strings[24] + elapsed + "");
		builder.append("");
		builder.append(escape(messageText));
		builder.append(strings[16]);					
		// The trailing newline is removed again by the trim in fromString.
		builder.append("\n");
		return builder.toString();
	}
	
	private static String escape(final String str) {
		// The three replacements run in sequence, so each one also sees the output of the previous
		// one; the second arguments are regex replacement strings, in which $ and backslash are
		// special.
		return str.replaceAll("",strings[1])
			.replaceAll("",strings[2])
			.replaceAll("",strings[0]);
	}
	
	public static LogMessage fromString(String msg) {
		if(msg == null) return null;
		// Returns null when the input is null, when linePattern does not match, or when the
		// attribute section contains no attribute.
		msg = msg.trim();
		final Matcher lineMatcher = linePattern.matcher(msg);
		if(lineMatcher.find()) {
			// Passing 0 leaves the time empty unless a time attribute is present.
			LogMessage m = new LogMessage(0);
			m.setMessage(lineMatcher.group(2));
			final String elements = lineMatcher.group(1);
			final Matcher attributeMatcher = attributePattern.matcher(elements);
			if(attributeMatcher.find()) {
				do {
					final String attrName = attributeMatcher.group(1);
					// Names are compared ignoring case, and unknown names are skipped; both the
					// 35th and 37th entries set the source.
					if(attrName.equalsIgnoreCase(strings[40])) {
						m.setTime(attributeMatcher.group(2));
					} else if(attrName.equalsIgnoreCase(strings[41])) {
						m.setLevel(Level.parse(attributeMatcher.group(2)));
					} else if(attrName.equalsIgnoreCase(strings[43])) {
						m.setThread(attributeMatcher.group(2));
					} else if(attrName.equalsIgnoreCase(strings[38])) {
						m.setMethodName(attributeMatcher.group(2));
					} else if(attrName.equalsIgnoreCase(strings[39])) {
						// A value that is not an int makes parseInt throw NumberFormatException
						// out of this method.
						m.setCode(Integer.parseInt(attributeMatcher.group(2)));
					} else if(attrName.equalsIgnoreCase(strings[45])) {
						m.setMachine(attributeMatcher.group(2));
					} else if(attrName.equalsIgnoreCase(strings[36])) {
						m.setProcess(attributeMatcher.group(2));
					} else if(attrName.equalsIgnoreCase(strings[44])) {
						m.setElapsed(attributeMatcher.group(2));
					} else if(attrName.equalsIgnoreCase(strings[42])) {
						m.setUser(attributeMatcher.group(2));
					} else if(attrName.equalsIgnoreCase(strings[35])) {
						m.setSource(attributeMatcher.group(2));
					} else if(attrName.equalsIgnoreCase(strings[37])) {
						m.setSource(attributeMatcher.group(2));
					}
				} while(attributeMatcher.find());
			} else {
				return null;
			}
			String machine = m.getMachine();
			// If the machine is missing, the local host name is filled in; any failure is
			// swallowed and the machine stays empty.
			if(machine == null || machine.isEmpty()) {
				try {
					machine = IPUtil.getFQLocalHost();
					m.setMachine(machine);
				} catch (Exception e) {}
			}
			return m;
		}
		return null;			
	}
	
	public static JSONObject toJSON(LogMessage m) {
		JSONObject obj = new JSONObject();
		// getMessage may rewrite a path in the message, and getMillis may parse the formatted
		// time, so converting can change the message's own state.
		obj.put(strings[52],m.getLevel());
		obj.put(strings[53],m.getMessage());
		obj.put(strings[57],m.getMillis());
		obj.put(strings[58],m.getSource());
		obj.put(strings[48],m.getMachine());
		obj.put(strings[49],m.getUser());
		obj.put(strings[54],m.getCode());
		obj.put(strings[51],m.getElapsed());
		obj.put(strings[55],m.getProcess());
		obj.put(strings[50],m.getThread());
		obj.put(strings[56],m.getMethodName());
		return obj;
	}
	
	public static LogMessage fromJSON(JSONObject jsonMsg) {
		// The time stamped by the default constructor is replaced by setMillis on the next line.
		LogMessage msg = new LogMessage();
		msg.setMillis(jsonMsg.getLong(strings[4]));
		msg.setMessage(jsonMsg.getString(strings[12]));
		msg.setLevel(Level.parse(jsonMsg.getString(strings[13])));
		msg.setSource(jsonMsg.getString(strings[5]));
	    msg.setMachine(jsonMsg.getString(strings[10]));
	    msg.setUser(jsonMsg.getString(strings[3]));
	    
	    try {
	    	// Only the code has a fallback: when reading it throws JSONException, it is set to
	    	// Logger.INTERNAL_DEBUG_INFO.
	    	msg.setCode(jsonMsg.getInt(strings[8]));
	    } catch (JSONException e) {
	    	msg.setCode(Logger.INTERNAL_DEBUG_INFO);
	    }
	    
	    msg.setElapsed(jsonMsg.getString(strings[7]));
	    msg.setProcess(jsonMsg.getString(strings[11]));
		msg.setThread(jsonMsg.getString(strings[6]));
		msg.setMethodName(jsonMsg.getString(strings[9]));
		return msg;
	}
	
	public static List<LogMessage> fromJSONArray(JSONArray jsonMsgs) {
		final List<LogMessage> list = new ArrayList<LogMessage>();
		// Elements are converted in order, and an exception from any one of them ends the call
		// without returning a partial list.
		for(int i = 0; i < jsonMsgs.length(); i++) {
			list.add(fromJSON(jsonMsgs.getJSONObject(i)));
		}
		return list;
	}
	
	public static long timeFromFormattedString(final String dateString){
		String s = dateString;
		// Appends the 59th entry before parsing when the string lacks the marker; a ParseException
		// yields 0, which getMillis treats as unknown.
		if (!s.contains("")) {
			s = s + strings[59];
		}

		try {
			return DATE_FORMATTER.parseToMillis(s);
		} catch (ParseException e) {}
		
		return 0L;
	}
	
	/**
	 * Compares other message's formatted date to this message's formatted date.
	 */
	@Override
	public int compareTo(LogMessage m) {
		// The operands are swapped, so sorting puts the lexically greater time string first;
		// strings are compared by characters, not by parsed time.
		return m.getTime().compareTo(getTime());
	}
	
	/**
	 * Reverses the XOR encoding applied to the string table entries and patterns.
	 */
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		// Each character is XORed with a key chosen from a repeating five-value cycle by its
		// position, so the same text at another offset gives different output.
		for (int idx = 0; idx < chars.length; idx++) {
			int key;
			switch (idx % 5) {
			case 0:
				key = 88;
				break;
			case 1:
				key = 55;
				break;
			case 2:
				key = 41;
				break;
			case 3:
				key = 70;
				break;
			default:
				key = 37;
				break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
		}
		// The result is interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
