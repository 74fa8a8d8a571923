/*
 * Passes log4j events to one attached appender, rewriting selected errors first. setMessagePattern
 * starts a rule and each later setStackTracePattern adds to the latest rule, so a message pattern
 * must come first. For events at ERROR or above with a throwable, the first rule whose exception
 * class, message and stack patterns all match sends a copy with filled-in text and no throwable
 * instead; every other event goes through unchanged.
 */
package com.solvano.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.DOMConfigurator;

public class CustomErrorAppender extends AppenderSkeleton implements AppenderAttachable {

	protected Appender appender = null;

	protected List cmps = new LinkedList();
	protected CMP ccmp = null;

	public boolean requiresLayout() {
		return false;
	}

	public void setMessagePattern(String patternStr) {
		cmps.add(ccmp = new CMP(patternStr));
	}

	public void setStackTracePattern(String patternStr) {
		ccmp.addStackTracePattern(patternStr);
	}

	protected void append(LoggingEvent evt) {
		if (appender != null) {
			if (evt.getLevel().isGreaterOrEqual(Level.ERROR)) {
				for (Iterator itr = cmps.iterator(); itr.hasNext();) {
					CMP cmp = (CMP) itr.next();

					Throwable t = evt.getThrowableInformation() != null
							? evt.getThrowableInformation().getThrowable() : null;

					// isAssignableFrom lets subclasses of the configured exception match too. A rule
					// that failed to parse has no msg and is passed over.
					if (t != null && cmp.msg != null && cmp.exceptionClass.isAssignableFrom(t.getClass())) {

						Matcher m = cmp.msgPattern.matcher(evt.getMessage() != null ? evt.getMessage().toString() : "-NULL-");

						if (m.matches()) {
							String[] sx = evt.getThrowableStrRep();
							List mxs = new LinkedList();

							// The pattern should be in sequence.
							//
							int i = 0;
							int il = sx.length;
							boolean cm = cmp.stackTracePatterns.isEmpty();
							Iterator itr2 = cmp.stackTracePatterns.iterator();
							for (; itr2.hasNext();) {
								Pattern px = (Pattern) itr2.next();

								cm = false;

								while (i < il) {
									if (cm) {
										break;
									}

									Matcher mx = px.matcher(sx[i]);
									cm = mx.matches();

									if (cm) {
										mxs.add(mx);
									}

									i++;
								}
							}

							// The loop always exhausts itr2, so cm alone decides; false moves on
							// to the next rule.
							if (itr2.hasNext() || cm == false) {
								continue;
							}

							// Placeholders are {$M<n>} for message groups and {$ST<k>.<n>} for
							// group n of the k-th matched stack line; e.g. regex "Network (\w+)"
							// on "Network failed" turns {$M1} into "failed".
							String msg = cmp.msg;

							// Change msg. Groups are inserted literally; one that did not take part
							// gives "".
							for (int j = 1, jl = m.groupCount(); j <= jl; j++) {
								msg = msg.replaceAll("\\{\\$M" + j + "\\}", Matcher.quoteReplacement(m.group(j) != null ? m.group(j) : ""));
							}

							for (int k = 0, kl = mxs.size(); k < kl; k++) {
								Matcher mx = (Matcher) mxs.get(k);

								for (int j = 1, jl = mx.groupCount(); j <= jl; j++) {
									msg = msg.replaceAll("\\{\\$ST" + (k + 1) + "\\." + j + "\\}", Matcher.quoteReplacement(mx.group(j) != null ? mx.group(j) : ""));
								}
							}

							// The copy keeps logger, time, level, thread and properties but drops
							// the throwable, so no stack trace is written.
							LoggingEvent nevt = new LoggingEvent(
								evt.getFQNOfLoggerClass(),
								evt.getLogger(),
								evt.getTimeStamp(),
								evt.getLevel(),
								msg,
								evt.getThreadName(),
								null,
								null,
								null,
								evt.getProperties());

							appender.doAppend(nevt);

							return;
						}
					}
				}
			}
			appender.doAppend(evt);
		}
	}

	public void close() {
		if (appender != null) {
			appender.close();
		}
	}

	/**
	 * One downstream appender is held: adding replaces it, and each remove clears it whatever the
	 * argument.
	 */
	public void addAppender(Appender appender) {
		this.appender = appender;
	}

	public Enumeration getAllAppenders() {
		Vector v = new Vector();
		v.add(appender);
		return v.elements();
	}

	public Appender getAppender(String name) {
		return appender;
	}

	public boolean isAttached(Appender appender) {
		if (appender == this.appender) {
			return true;
		} else {
			return false;
		}
	}

	public void removeAllAppenders() {
		this.appender = null;
	}

	public void removeAppender(Appender appender) {
		this.appender = null;
	}

	public void removeAppender(String name) {
		this.appender = null;
	}

	static class CMP {

		protected String msg;
		protected String patternStr;
		protected Class exceptionClass;
		protected Pattern msgPattern;
		protected List stackTracePatternStrs = new LinkedList();
		protected List stackTracePatterns = new LinkedList();

		protected CMP(String patternStr) {
			try {
				this.patternStr = patternStr;

				// Splits on '|', so no field may contain it and fields past the third are ignored;
				// a missing field, unknown class or bad regex leaves msg null.
				String[] s = patternStr.split("\\|");
				exceptionClass = Class.forName(s[0]);
				msgPattern = Pattern.compile(s[1]);
				msg = s[2];
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		protected void addStackTracePattern(String patternStr) {
			stackTracePatternStrs.add(patternStr);
			stackTracePatterns.add(Pattern.compile(patternStr));
		}
	}
	
	/**
	 * Configures log4j from an XML file at a relative path and logs one ERROR event with an
	 * exception.
	 */
	public static void main(String[] args) {
		DOMConfigurator.configure("../UMGTester/log4j.xml");
		Logger log = Logger.getLogger(CustomErrorAppender.class);
		
		try {
			throw new Exception("Network failed");
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
}
