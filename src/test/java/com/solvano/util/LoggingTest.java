/*
 * Configures log4j once from an XML file in the test resources, capturing what the configurator
 * prints to standard error, and checks the custom appenders it sets up: error rewriting by rule,
 * message masking, a file per logger name and rerouting under a logger from a factory method, plus
 * SCLogger and BufferOut. The Events appender collects each event that reaches it; the list is
 * cleared before each test and only() takes the single expected event.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.TTCCLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.DOMConfigurator;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {

	/**
	 * The child appender the configuration attaches; it keeps what reaches it.
	 */
	public static class Events extends AppenderSkeleton {
		/**
		 * Static so the tests can read what the appender instance built by log4j collected.
		 */
		static List<LoggingEvent> events = new ArrayList<LoggingEvent>();

		protected void append(LoggingEvent evt) {
			events.add(evt);
		}

		public boolean requiresLayout() {
			return false;
		}

		public void close() {
		}
	}

	/**
	 * The reroute test swaps this name to change the logger getLogger returns.
	 */
	static String job = "job.7";

	/**
	 * RerouteAppender's logger factory.
	 */
	public static Logger getLogger() {
		return Logger.getLogger(job);
	}

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String configErrors;

	@BeforeClass
	public static void configure() throws Exception {
		// Set before configuring, since the file-per-logger output is expected under this folder.
		System.setProperty("dots.dir", tmp.getRoot().getPath());
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Configuration errors go to standard error; capturing them lets a test check that a bad
		// loggerFactory setting was reported.
		System.setErr(new PrintStream(bytes, true));
		try {
			DOMConfigurator.configure(LoggingTest.class.getResource("/log4j-appenders.xml"));
		} finally {
			System.setErr(err);
		}
		configErrors = bytes.toString();
	}

	@AfterClass
	public static void shutdown() {
		LogManager.shutdown();
	}

	@Before
	public void clear() {
		Events.events.clear();
	}

	static LoggingEvent only() {
		assertEquals(1, Events.events.size());
		return Events.events.remove(0);
	}

	@Test
	public void rewritesErrorsByRule() {
		Logger log = Logger.getLogger("err");
		log.error("Disk C full", new IOException("Disk C full"));
		LoggingEvent e = only();
		// An IOException whose message matches a rule is rewritten with the matched part and the
		// calling class and method, and the exception is dropped.
		assertEquals("Disk C is full in LoggingTest.rewritesErrorsByRule", e.getMessage());
		assertNull(e.getThrowableInformation());
		log.error("Disk D full", new Exception("x"));
		// Without a matching rule the message gets a Failed: prefix.
		assertEquals("Failed: Disk D full", only().getMessage());
		log.error("No disk", new IOException("x"));
		assertEquals("Failed: No disk", only().getMessage());
		new Runnable() {
			public void run() {
				Logger.getLogger("err").error("Disk E full", new IOException("Disk E full"));
			}
		}.run();
		// The caller is the anonymous class, named LoggingTest$1.
		assertEquals("Disk E is full in LoggingTest$1.run", only().getMessage());
		log.error("cost $5 \\", new Exception("x"));
		// Dollar and backslash in the message come through literally, not as replacement syntax.
		assertEquals("Failed: cost $5 \\", only().getMessage());
		log.error("State", new IllegalStateException());
		// A rule can match on the exception type even when the exception has no message.
		assertEquals("State lost", only().getMessage());
		log.error(null, new Exception("x"));
		// A null message is shown as -NULL-.
		assertEquals("Failed: -NULL-", only().getMessage());
		log.warn("Disk C full", new IOException("x"));
		// A warning keeps its exception, so only errors are rewritten.
		assertNotNull(only().getThrowableInformation());
		log.error("plain");
		// Without an exception the message is left as it is.
		assertEquals("plain", only().getMessage());
	}

	@Test
	public void masksMessages() {
		Logger log = Logger.getLogger("mask");
		log.info("card 1234567890");
		// The digits after the first four are masked.
		assertEquals("card 1234****", only().getMessage());
		log.info("pin 42");
		assertEquals("pin $(1", only().getMessage());
		log.info("card x");
		// When nothing matches, the message is unchanged.
		assertEquals("card x", only().getMessage());
		((MaskRegexAppender)log.getAppender("mask")).setRegex("");
		log.info("card 1234567890");
		assertEquals("card 1234567890", only().getMessage());
	}

	@Test
	public void writesAFilePerLogger() throws Exception {
		// The @7 suffix is dropped, so both loggers append to one file, placed in a folder per
		// dotted part of the name.
		Logger.getLogger("app.db.Query.@7").info("hello");
		Logger.getLogger("app.db.Query").warn("again");
		// app.short gets no file, unlike the three-part names above.
		Logger.getLogger("app.short").info("skipped");
		File f = new File(tmp.getRoot(), "app/db/Query/app.db.Query.log");
		assertEquals("INFO hello\nWARN again\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		assertFalse(new File(tmp.getRoot(), "app/short/app.short.log").exists());
		// The writer thread is a daemon, so it does not keep the JVM alive.
		assertTrue(((PartialDotAppender)Logger.getLogger("app").getAppender("dots")).worker.isDaemon());
	}

	@Test
	public void reroutesUnderTheFactoryLogger() {
		Logger.getLogger("svc.db.Query").info("routed");
		LoggingEvent e = only();
		// The svc prefix is replaced by the factory logger's name, keeping the rest.
		assertEquals("job.7.db.Query", e.getLoggerName());
		assertEquals("routed", e.getMessage());
		job = "other";
		// With the factory returning a logger named other, the event keeps its own name.
		Logger.getLogger("svc.db.Query").info("kept");
		job = "job.7";
		assertEquals("svc.db.Query", only().getLoggerName());
		// The bad loggerFactory setting was reported at configuration time, and loggers behind
		// that appender pass events on unchanged.
		assertTrue(configErrors, configErrors.contains("Failed to set property [loggerFactory]"));
		Logger.getLogger("bad.x").info("unchanged");
		assertEquals("bad.x", only().getLoggerName());
		IOException failure = new IOException("x");
		Logger.getLogger("svc.db.Query").error("failed", failure);
		// The rerouted event carries the same throwable object.
		assertSame(failure, only().getThrowableInformation().getThrowable());
	}

	@Test
	public void namesLogsAfterTheCaller() {
		// With no root appenders, getLog adds a console appender with a TTCC layout; a second call
		// after removal adds none, so this setup happens only once.
		Logger.getRootLogger().removeAllAppenders();
		Log log = SCLogger.getLog();
		assertEquals(getClass().getName(), ((Log4JLogger)log).getLogger().getName());
		ConsoleAppender console = (ConsoleAppender)Logger.getRootLogger().getAllAppenders().nextElement();
		assertTrue(console.getLayout() instanceof TTCCLayout);
		Logger.getRootLogger().removeAllAppenders();
		SCLogger.getLog();
		assertFalse(Logger.getRootLogger().getAllAppenders().hasMoreElements());
		// dumpPos names the calling frame as class.method(file:line).
		assertTrue(SCLogger.dumpPos().startsWith(getClass().getName() + ".namesLogsAfterTheCaller(LoggingTest.java:"));
	}

	@Test
	public void buffersNewestLineFirst() {
		// Complete lines come out newest first with four spaces of indent, then a time stamp line;
		// the unfinished print is not shown.
		PrintWriter w = BufferOut.getWriter();
		w.println("one");
		w.println("two");
		w.print("three");
		assertTrue(w.toString(), w.toString().matches("    two\n    one\n\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\n"));
		for (int i = 0; i < 1000; i++) {
			w.println("0123456789");
		}
		// A thousand 15-character lines make 15000 characters, so the text is capped at 10000,
		// still starting with the newest lines.
		assertEquals(10000, w.toString().length());
		assertTrue(w.toString().startsWith("    0123456789\n    0123456789\n"));
	}
}
