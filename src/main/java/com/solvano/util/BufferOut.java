/*
 * Keeps printed text in memory as a log with the newest line first. Each print is flushed down to
 * the nested stream, which builds lines from the characters, puts each in front indented by four
 * spaces, adds a time line at most every 30 seconds and keeps only the newest 10000 characters for
 * toString.
 */
package com.solvano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BufferOut extends PrintWriter {

	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");

	BufferOutputStream out;
	
	public static BufferOut getWriter() {
		return new BufferOut(new BufferOutputStream());
	}
	
	protected BufferOut(BufferOutputStream out) {
		super(out);
		this.out = out;
	}
	
	public void print(String s) {
		super.print(s);
		super.flush();
	}
	
	public void println(String x) {
		super.println(x);
		super.flush();
	}
	
	public String toString() {
		return out.toString();
	}
	
	protected static class BufferOutputStream extends OutputStream {
		
		protected long ts= 0;
		protected StringBuffer buf = new StringBuffer();
		protected StringBuffer ln = new StringBuffer();
		
		public void write(int b) throws IOException {
			if (b == '\n') {
				// ts is when the next time line is due: a line at 10:00:00 gets one, and lines
				// before 10:00:30 get none.
				if (ts < System.currentTimeMillis()) {
					buf.insert(0, '\n');
					buf.insert(0, sdf.format(new Date()));
					ts = System.currentTimeMillis() + 30000;
				}
				buf.insert(0, '\n');
				buf.insert(0, ln);
				buf.insert(0, "    ");
				ln.setLength(0);
				if (buf.length() > 10000) {
					buf.setLength(10000);
				}
			} else if (b == '\r') {
				;
			} else {
				ln.append((char)b);
			}
		}
		
		public String toString() {
			return buf.toString();
		}
	}
}
