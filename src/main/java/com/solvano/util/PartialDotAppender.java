/*
 * Writes each log event whose logger name starts with prefix to its own file, placed in nested
 * directories under the base directory. Open files are cached by logger name in targets, which is
 * locked whenever it is read or changed. A daemon worker closes files idle longer than timeClose,
 * and the next event for that logger reopens its file in append mode. close stops the worker and
 * closes every file, and append restarts the worker if events keep arriving.
 */
package com.solvano.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class PartialDotAppender extends AppenderSkeleton implements Runnable
{
	static class Target
	{
		protected OutputStream fout;
		protected PrintStream out;
		/**
		 * Time of the last write in milliseconds, compared by the worker against the idle limit.
		 */
		protected long ts;
	}
	
	Map targets = new HashMap();
	/**
	 * Idle limit in milliseconds; the worker checks every half of it, so by default a file closes
	 * between 60000 and 90000 ms after its last write.
	 */
	protected int timeClose = 60000;
	protected int maxDepth = 5;
	protected String baseDirectoryString = "";
	protected String prefix = "";
	protected File baseDirectory = new File(this.baseDirectoryString).getAbsoluteFile();
	protected volatile Thread worker;
	
	public PartialDotAppender()
	{
		initThread();
	}
	
	protected synchronized void initThread()
	{
		if (this.worker == null) {
			this.worker = new Thread(this);
			// A daemon, so an application that never closes the appender can still exit.
			this.worker.setDaemon(true);
			this.worker.start();
		}
	}
	
	public String getBaseDirectory()
	{
		return this.baseDirectoryString;
	}
	
	public void setBaseDirectory(final String baseDirectoryString)
	{
		this.baseDirectoryString = baseDirectoryString;
		this.baseDirectory = new File(baseDirectoryString).getAbsoluteFile();
	}
	
	public int getMaxDepth()
	{
		return this.maxDepth;
	}
	
	public void setMaxDepth(final int maxDepth)
	{
		this.maxDepth = maxDepth;
	}
	
	public String getPrefix()
	{
		return this.prefix;
	}
	
	public void setPrefix(final String prefix)
	{
		this.prefix = prefix;
	}
	
	protected void append(final LoggingEvent event)
	{
		if (event.getLoggerName().startsWith(this.prefix)) {
			final Target t = this.getTarget(event.getLoggerName()); 
			if ((t != null)&&(t.out != null)) {
				try {
					t.out.println(this.layout.format(event));
					t.ts = System.currentTimeMillis();
					// Restarts the worker if close stopped it earlier.
					this.initThread();
				}
				catch (final Exception ex) {
					;
				}
			}
		}
	}
	
	/**
	 * Opens the log file for a logger name, using its first maxDepth
	 * dot-separated segments as nested directories.
	 */
	protected Target getTarget(final String key)
	{
		Target t;
		synchronized (this.targets) {
			t = (Target) this.targets.get(key);
			if (t == null) {
				try {
					// With maxDepth 5, the key "a.b.c.d.e.@x" makes directories a/b/c/d/e under
					// the base and the file a.b.c.d.e.log inside them, since everything from ".@"
					// on is dropped from the file name.
					final String[] parts = key.split("\\.");
					File dir = this.baseDirectory.getCanonicalFile();
					for (int i = 0; i < this.maxDepth; i++) {
						// Characters outside the allowed set, such as ':', become '_', so "a:b"
						// gives "a_b".
						final String name = parts[i].replaceAll("[^\\w\\d-\\.]", "_");
						dir = new File(dir, name);
						dir.mkdirs();
					}
					String fileName = key;
					final int dotAt = fileName.indexOf(".@");
					if (dotAt > 0) {
						fileName = fileName.substring(0, dotAt);
					}
					fileName = fileName.replaceAll("[^\\w\\d-\\.]", "_");
					dir = new File(dir, fileName + ".log").getCanonicalFile();
					this.targets.put(key, t = new Target());
					// Opened in append mode so a file closed by the worker continues where it left
					// off when reopened.
					t.fout = new FileOutputStream(dir, true);
					t.out = new PrintStream(t.fout);
				}
				catch (final Exception ex2) {
					;
				}
			}
		}
		return t;
	}
	
	public static void main(final String[] args)
	{
		// Prints the sanitized form of a sample name to show the replacement rule.
		System.out.println("agus.asda.0200-:asda:asda_asda.asda".replaceAll("[^\\w\\d-\\.]", "_"));
	}
	
	public boolean requiresLayout()
	{
		return true;
	}
	
	public void close()
	{
		// Clearing worker ends the run loop at its next check.
		this.worker = null;
		synchronized (this.targets) {
			for (final Iterator itr = this.targets.values().iterator(); itr.hasNext();) {
				final Target t = (Target)itr.next();
				try {
					t.out.close();
				}
				catch (final Exception ex) {
					;
				}
				try {
					t.fout.close();
				}
				catch (final Exception ex2) {
					;
				}
				t.out = null;
				t.fout = null;
				itr.remove();
			}
		}
	}

	/**
	 * Closes files that have been idle longer than timeClose.
	 */
	public void run()
	{
		// Runs only while this thread is still the registered worker, so close or a replacement
		// worker ends it.
		while (this.worker == Thread.currentThread()) {
			try {
				final long now = System.currentTimeMillis();
				final long tClose = now - this.timeClose;
				synchronized (this.targets) {
					for (final Iterator itr = this.targets.values().iterator(); itr.hasNext();) {
						final Target t = (Target)itr.next();
						if (t.ts < tClose) {
							try {
								t.out.close();
							}
							catch (final Exception ex) {
								;
							}
							try {
								t.fout.close();
							}
							catch (final Exception ex2) {
								;
							}
							t.out = null;
							t.fout = null;
							itr.remove();
						}
					}
				}
				Thread.sleep(this.timeClose/2);
			} catch (final Throwable ex) {
				;
			}
		}
	}
}
