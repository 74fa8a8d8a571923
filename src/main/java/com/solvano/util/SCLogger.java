/*
 * Finds the caller of its methods by throwing and printing an exception, then reading the stack
 * trace line just below its own frame. dumpPos returns that caller's frame as text. getLog returns
 * a commons-logging Log named after the caller's class, and on its first call sets up a basic
 * console configuration if the log4j root logger has no appenders.
 */
package com.solvano.util;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.TTCCLayout;

public class SCLogger
{
	/**
	 * Cleared on the first getLog call so configuration is tried only once.
	 */
	protected static boolean init = true;
	
	/**
	 * Returns the stack frame of the caller, read from a generated stack trace.
	 */
	public static String dumpPos()
	{
		try {
			throw new RuntimeException("");
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			BufferedReader sr = new BufferedReader(new StringReader(sw.toString()));
			try {
				String marker = new StringBuilder(SCLogger.class.getName()).append(".dumpPos").toString();
				String line;
				do {
					line = sr.readLine();
					if (line == null) {
						return "unknown";
					}
				} while (line.indexOf(marker) < 0);
				// The frame after dumpPos is its caller: "at com.x.Foo.bar(Foo.java:10)" becomes
				// "com.x.Foo.bar(Foo.java:10)".
				line = sr.readLine().trim();
				if (line.startsWith("at")) {
					line = line.substring(2).trim();
				}
				return line;
			} catch (Exception ex2) {
				return "unknown";
			}
		}
	}

	/**
	 * Returns a log named after the calling class, taken from a generated stack trace.
	 */
	public static Log getLog()
	{
		try {
			if (init) {
				init = false;
				if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
					BasicConfigurator.configure();
					for (final Enumeration<?> en = Logger.getRootLogger().getAllAppenders(); en.hasMoreElements();) {
						final Appender ap = (Appender)en.nextElement();
						ap.setLayout(new TTCCLayout("MMdd.hh:mm:ss.SSS"));
					}
				}
			}
		}
		catch (Exception ex) {
			;
		}
		try {
			throw new RuntimeException("");
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			BufferedReader sr = new BufferedReader(new StringReader(sw.toString()));
			try {
				String marker = new StringBuilder(SCLogger.class.getName()).append(".getLog").toString();
				String line;
				do {
					line = sr.readLine();
					if (line == null) {
						// Falls back to a log named "foo" when the marker frame is not found or
						// parsing fails.
						return LogFactory.getLog("foo");
					}
				} while (line.indexOf(marker) < 0);
				// Cuts the caller frame to its class: "at com.x.Foo.bar(Foo.java:10)" loses
				// "(Foo.java:10)" then ".bar", then everything up to the last space, leaving
				// "com.x.Foo".
				line = sr.readLine().trim();
				int ix = line.indexOf('(');
				if (ix > 0) {
					line = line.substring(0, ix);
				}
				ix = line.lastIndexOf('.');
				if (ix > 0) {
					line = line.substring(0, ix).trim();
				}
				ix = line.lastIndexOf(' ');
				if (ix > 0) {
					line = line.substring(ix + 1);
				}
				return LogFactory.getLog(line);
			} catch (Exception ex2) {
				return LogFactory.getLog("foo");
			}
		}
	}
}
