/*
 * Forwards log events whose logger name starts with prefix to attached appenders, renaming them
 * under the logger returned by a factory class when that logger's name starts with rprefix.
 * setLoggerFactory resolves the factory's no-argument getLogger method once, and append calls it
 * for each qualifying event. Events outside prefix are not forwarded at all, and nothing happens
 * while no appender is attached.
 */
package com.solvano.util;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.DOMConfigurator;

public class RerouteAppender extends AppenderSkeleton implements AppenderAttachable
{
	protected List<Appender> appenders = new LinkedList<Appender>();
	protected String prefix;
	protected String rprefix;
	protected String separator = "";
	protected String loggerFactory;
	/**
	 * The factory's getLogger method, invoked with no target, so it has to be static.
	 */
	protected Method lm;
	
	public boolean requiresLayout()
	{
		return false;
	}
	
	public String getPrefix()
	{
		return this.prefix;
	}
	
	public void setPrefix(final String prefix)
	{
		this.prefix = prefix;
	}
	
	public String getSeparator()
	{
		return this.separator;
	}
	
	public void setSeparator(final String separator)
	{
		this.separator = separator;
	}
	
	public String getRprefix()
	{
		return this.rprefix;
	}
	public void setRprefix(String rprefix)
	{
		this.rprefix = rprefix;
	}
	
	public String getLoggerFactory() {
		return loggerFactory;
	}

	public void setLoggerFactory(String loggerFactory) {
		try {
			this.loggerFactory = loggerFactory;
			Class<?> c = Class.forName(loggerFactory);
			// Any failure to find the class or method is rethrown unchecked, stopping
			// configuration.
			this.lm = c.getMethod("getLogger");
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	protected void doAppendx(final LoggingEvent evt)
	{
		for (Iterator<Appender> itr = this.appenders.iterator(); itr.hasNext();) {
			final Appender appender = itr.next();
			appender.doAppend(evt);
		}
	}
	
	/**
	 * Renames events under prefix to the name of the logger supplied by the
	 * logger factory, when that name starts with rprefix.
	 */
	protected void append(final LoggingEvent evt)
	{
		if (this.appenders.isEmpty()) {
			return;
		}
		String ln = evt.getLoggerName();
		if (ln.startsWith(this.prefix)) {
			Logger l;
			try {
				// A failing call is printed and treated like a null logger, so the event goes out
				// unrenamed.
				l = (Logger) lm.invoke(null);
			} catch (Exception ex) {
				l = null;
				ex.printStackTrace();
			}
			if (l == null) {
				doAppendx(evt);
			} else {
				String name = l.getName();
				if ((name == null)||(!name.startsWith(this.rprefix))) {
					doAppendx(evt);
				} else {
					// With prefix "net.", separator "." and factory logger "app.session7", the
					// event logger "net.Socket" becomes "app.session7.Socket".
					ln = name + this.separator + ln.substring(this.prefix.length());
					// The renamed event keeps the throwable, but carries no NDC or location information.
					LoggingEvent nevt = new LoggingEvent(evt.getFQNOfLoggerClass(), Logger.getLogger(ln), evt.getTimeStamp(), evt.getLevel(), evt.getMessage(), evt.getThreadName(), evt.getThrowableInformation(), null, null, evt.getProperties());
					doAppendx(nevt);
				}
			}
		}
	}

	/**
	 * Closes every attached appender, ignoring failures, but keeps them attached.
	 */
	public void close()
	{
		for(Iterator<Appender> itr = this.appenders.iterator(); itr.hasNext();) {
			try {
				itr.next().close();
			} catch (final Throwable th) {
			}
		}
	}
	
	public void addAppender(final Appender appender)
	{
		// A list, so the same appender or name can be attached more than once.
		this.appenders.add(appender);
	}
	
	public Enumeration<?> getAllAppenders()
	{
		Vector<Appender> v = new Vector<Appender>(this.appenders);
		return v.elements();
	}
	
	public Appender getAppender(final String name)
	{
		for(Iterator<Appender> itr = this.appenders.iterator(); itr.hasNext();) {
			Appender appender = itr.next();
			// Returns the first appender with this name.
			if (name.equals(appender.getName())) {
				return appender;
			}			
		}
		return null;
	}
	
	public boolean isAttached(final Appender appender)
	{
		return this.appenders.contains(appender);
	}
	
	public void removeAllAppenders()
	{
		// Unlike removeAppender, this closes each appender before detaching all of them.
		for(Iterator<Appender> itr = this.appenders.iterator(); itr.hasNext();) {
			try {
				itr.next().close();
			} catch (final Throwable th) {
			}
		}
		this.appenders.clear();
	}
	
	public void removeAppender(final Appender appender)
	{
		this.appenders.remove(appender);
	}
	
	public void removeAppender(final String name)
	{
		for(Iterator<Appender> itr = this.appenders.iterator(); itr.hasNext();) {
			Appender appender = itr.next();
			if (name.equals(appender.getName())) {
				// Removes every appender with this name, not just the first.
				itr.remove();
			}
		}		
	}
	
	public static void main(final String[] args)
	{
		// Configures log4j from a relative XML file and logs one error with its exception, to
		// exercise the configured appenders.
		DOMConfigurator.configure("../UMGTester/log4j.xml");
		Logger log = Logger.getLogger(RerouteAppender.class);
		
		try {
			throw new Exception("Network failed");
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
}
