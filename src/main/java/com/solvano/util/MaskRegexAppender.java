/*
 * Rewrites a log event's message using the first configured regex that matches it whole, then
 * forwards a copy of the event to every attached appender. Each setRegex call adds a pattern and
 * painter to two parallel arrays indexed together in append; a painter builds the new message from
 * fixed text and "$(n)" capture-group references. Events matching no pattern are forwarded with
 * their message as it was.
 */
package com.solvano.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;

public class MaskRegexAppender extends AppenderSkeleton implements AppenderAttachable
{
	protected String regex = "";
	/**
	 * Parallel to painters: index i of both arrays forms one pair, in the order setRegex added
	 * them.
	 */
	protected Pattern[] patterns;
	protected String[] painters;
	/**
	 * Keyed by appender name, so adding a second appender with the same name replaces the first.
	 */
	protected Map appenders = new HashMap();

	public boolean requiresLayout()
	{
		return false;
	}

	public String getRegex()
	{
		return this.regex;
	}

	/**
	 * Adds a "pattern|painter" pair; an empty value clears all pairs.
	 */
	public void setRegex(final String regex)
	{
		if ((regex == null)||(regex.trim().length() == 0)) {
			this.patterns = null;
			this.painters = null;
			this.regex = "";
		} else {
			if (this.patterns == null) {
				this.patterns = new Pattern[1];
				this.painters = new String[1];
				this.regex = regex;
			} else {
				final Pattern[] oldPatterns = this.patterns;
				final String[] oldPainters = this.painters;
				this.patterns = new Pattern[oldPatterns.length+1];
				this.painters = new String[oldPatterns.length+1];
				System.arraycopy(oldPatterns, 0, this.patterns, 0, oldPatterns.length);
				System.arraycopy(oldPainters, 0, this.painters, 0, oldPatterns.length);
				this.regex = this.regex + "\n" + regex;
			}
			// The first '|'-separated part becomes the pattern and the second the painter, so a
			// pattern cannot itself contain '|'. For example "card=(\d+)(\d{4})|card=****$(2)"
			// yields that pattern and painter.
			final String[] parts = regex.split("\\|");
			System.out.println(new StringBuilder("PATTERN: [").append(parts[0]).append("]").toString());
			System.out.println(new StringBuilder("PAINTER: [").append(parts[1]).append("]").toString());
			this.patterns[this.painters.length-1] = Pattern.compile(parts[0]);
			this.painters[this.painters.length-1] = parts[1];
		}
	}

	protected void append(LoggingEvent evt)
	{
		try {
			String message = evt.getMessage().toString();
			if (message != null) {
				for (int i = 0, p = (this.patterns != null) ? this.patterns.length : 0; i < p; i++) {
					final Matcher matcher = this.patterns[i].matcher(message);
					// matches() needs the whole message to fit the pattern. With the pair above,
					// "card=12345678" gives group 2 = "5678" and becomes "card=****5678".
					if (matcher.matches()) {
						// expand the painter, replacing "$(n)" with matched group n
						final StringBuffer result = new StringBuffer();
						final StringBuffer pending = new StringBuffer();
						// State 0 copies plain text, 1 has seen '$', and 2 has seen "$(" and
						// collects digits; a broken reference such as "$x" or "$(a" is copied
						// literally.
						int state = 0;
						for (int ip = 0, len = this.painters[i].length(); ip < len; ip++) {
							final char ch = this.painters[i].charAt(ip);
							switch (state) {
								case 0:
									if (ch == '$') {
										pending.append(ch);
										state = 1;
									} else {
										result.append(ch);
									}
									break;
								case 1:
									if (ch == '(') {
										pending.append(ch);
										state = 2;
									} else {
										result.append(pending);
										result.append(ch);
										pending.setLength(0);
										state = 0;
									}
									break;
								case 2:
									if (ch == ')') {
										// substring(2) skips "$(" to leave the digits; "$()" or a
										// group number above the pattern's count throws, and the
										// outer catch then drops the event.
										result.append(matcher.group( Integer.parseInt( pending.toString().substring(2) ) ) );
										pending.setLength(0);
										state = 0;
									} else
										if (Character.isDigit(ch)) {
											pending.append(ch);
										} else {
											result.append(pending);
											result.append(ch);
											pending.setLength(0);
											state = 0;
										}
									break;
							}
						}
						// Text left pending by an unfinished reference at the end of the painter
						// is kept as is.
						message = result.toString() + pending.toString();
						// Ends the loop so only the first matching pattern applies.
						i = patterns.length;
					}
				}
				evt = new LoggingEvent(evt.getFQNOfLoggerClass(), evt.getLogger(), evt.getTimeStamp(), evt.getLevel(), message, evt.getThreadName(), evt.getThrowableInformation(), evt.getNDC(), evt.getLocationInformation(), evt.getProperties());
				for (final Iterator itr = this.appenders.values().iterator(); itr.hasNext();) {
					final Appender appender = (Appender)itr.next();
					appender.doAppend(evt);
				}
			}
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	public void close()
	{
		for (final Iterator itr = this.appenders.values().iterator(); itr.hasNext();) {
			((Appender)itr.next()).close();
		}
	}

	public void addAppender(final Appender appender)
	{
		this.appenders.put(appender.getName(), appender);
	}

	public Enumeration getAllAppenders()
	{
		return new Vector(this.appenders.values()).elements();
	}

	public Appender getAppender(final String name)
	{
		return (Appender) this.appenders.get(name);
	}

	public boolean isAttached(final Appender appender)
	{
		return this.appenders.containsValue(appender);
	}

	public void removeAllAppenders()
	{
		this.appenders.clear();
	}

	public void removeAppender(final Appender appender)
	{
		this.appenders.remove(appender.getName());
	}

	public void removeAppender(final String name)
	{
		this.appenders.remove(name);
	}
}
