/*
 * Tests log configuration, log messages and query filters: which paths count as log folders, the
 * default config and its text forms, a message's text and the round trip of its time, and which
 * messages a filter passes.
 */
package com.esri.arcgis.discovery.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.portal.util.PathFinder;

public class LoggingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aLogFolderMustBeAnAbsoluteWritableFolder() throws Exception {
		// Rejected in turn: null, a relative path, and a path to an existing file.
		assertFalse(LogConfig.isValidLogDir(null));
		assertFalse(LogConfig.isValidLogDir("logs"));
		assertFalse(LogConfig.isValidLogDir(tmp.newFile("file").getPath()));
		File missing = new File(tmp.getRoot(), "a/b");
		// A missing absolute folder is accepted and created by the check itself, as the next
		// assertion confirms.
		assertTrue(LogConfig.isValidLogDir(missing.getPath()));
		assertTrue(missing.isDirectory());
	}

	@Test
	public void configDefaultsAndForms() {
		LogConfig config = LogConfig.defaultLogConfig();
		assertEquals(PathFinder.getDefaultLogHomeDir() + File.separator, config.getLogDir());
		assertEquals(Level.VERBOSE, config.getLogLevel());
		assertEquals(90, config.getMaxLogFileAge());
		long ninetyDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90);
		// The default 90-day age becomes a cut-off time 90 days before now; one minute of slack
		// absorbs the time between the two clock reads.
		assertTrue(Math.abs(config.oldestFileAgeInMillis() - ninetyDaysAgo) < 60000);

		config.setLogDir("/var/logs");
		config.setLogLevel(Level.DEBUG);
		config.setMaxLogFileAge(0);
		// An age of 0 gives a cut-off of 0, not the current time.
		assertEquals(0, config.oldestFileAgeInMillis());
		assertEquals("{\"\":0}", config.toJSON().toString());
		String text = config.toString();
		// The config is expected to keep the directory it was given with a separator appended,
		// which the text form then shows.
		assertTrue(text, text.startsWith("/var/logs" + File.separator + "'"));
		assertTrue(text, text.endsWith("DEBUG0]"));
	}

	@Test
	public void aMessageWritesItsPartsAndReadsItsTimeBack() {
		LogMessage message = new LogMessage();
		message.setLevel(Level.SEVERE);
		message.setCode(8123);
		message.setMessage("disk full");
		String text = message.toString();
		assertTrue(text, text.contains("SEVERE") && text.contains("8123") && text.endsWith("disk full\n"));

		long time = 1700000000123L;
		// Formatting a time and parsing it back must give the same millisecond, and text that does
		// not parse gives 0.
		message.setTime(LogMessage.DATE_FORMATTER.format(time));
		assertEquals(time, message.getMillis());
		assertEquals(LogMessage.DATE_FORMATTER.format(time), new LogMessage(time).getTime());
		assertEquals(0L, LogMessage.timeFromFormattedString("yesterday"));
	}

	@Test
	public void aFilterPassesTheCodesAndUsersItNames() {
		// the filter's keys are hidden (empty) strings: its code list is also its user list
		LogQueryFilter filter = new LogQueryFilter("{\"\":[7]}");
		assertEquals(Collections.singleton(7), filter.getCodes());
		LogMessage message = new LogMessage();
		message.setCode(7);
		message.setUser("7");
		// The message passes only while both its code and its user are among the listed values.
		assertTrue(filter.doesMessagePass(message));
		message.setCode(8);
		assertFalse(filter.doesMessagePass(message));
		message.setCode(7);
		message.setUser("someone");
		assertFalse(filter.doesMessagePass(message));

		LogQueryFilter any = new LogQueryFilter("{\"x\":{\"y\":[1]}}");
		// A filter without recognised entries lists no codes and passes the message whatever its
		// code or user, yet it refuses the message once the source is set to Server.
		assertTrue(any.getCodes().isEmpty());
		assertTrue(any.doesMessagePass(message));
		message.setSource("Server");
		assertFalse(any.doesMessagePass(message));
	}
}
