/*
 * Numbered log codes, each pairing a fixed value with a MessageFormat pattern. params fills the
 * pattern's {0} and {1} placeholders and returns a one-off LogCode that keeps this code's value.
 * The doubled single quotes in the patterns are MessageFormat's escape and print as one quote.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

import java.text.MessageFormat;

/**
 * Log codes shared by the server utilities.
 */
public enum CommonLogCode implements LogCode {
	LOG_SVC_CONNXN_FAIL(7001, "Could not reach the log service; the message is written here instead:"),
	JMX_CONNECTION_FAILED(7002, "Could not connect to the JMX server."),
	RANGE_INVAILD(7003, "The range ''{0}'' is not valid: its end is before its start."),
	FOLDER_IN_USE(7004, "The folder ''{0}'' is in use."),
	EXP_TIME_POS_MSG(7005, "The expiration time must not be negative."),
	LOCK_WAIT_TIME_EXPIRED(7006, "Could not lock ''{0}'' within {1} milliseconds."),
	LOCK_CONFLICT_INFO(7007, "The lock ''{0}'' is held elsewhere: {1}"),
	DECRYPT_FAIL(7008, "Could not decrypt: {0}"),
	INVALID_SVC_NAME(7009, "The service name is not valid: {0}"),
	INVALID_FOLDER_NAME(7010, "The folder name is not valid: {0}"),
	EMPTY_NAME(7011, "The name is empty."),
	ILLEGAL_CHAR_IN_NAME(7012, "The name holds the character ''{0}'', which is not allowed.");

	private final int value;
	private final String message;

	private CommonLogCode(int value, String message) {
		this.value = value;
		this.message = message;
	}

	public int value() {
		return value;
	}

	public String message() {
		return message;
	}

	/**
	 * Returns this code with the given values carried into its message.
	 */
	public LogCode params(Object... params) {
		// Formatting happens once, here, so the returned code's message is fixed. For example,
		// LOCK_WAIT_TIME_EXPIRED.params("a", 500) gives value 7006 and a message with 'a' quoted
		// and 500 in place of {1}; numbers follow the default locale's style.
		final String formatted = MessageFormat.format(message, params);
		return new LogCode() {
			public int value() {
				return value;
			}

			public String message() {
				return formatted;
			}
		};
	}
}
