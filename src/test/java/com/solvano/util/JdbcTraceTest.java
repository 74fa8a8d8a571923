/*
 * Tests DBLDriver, a JDBC driver that accepts URLs carrying its own prefix in front of a Derby URL
 * and wraps the objects it returns: working statements and result sets, static counters and a
 * report of objects still open, release of closed objects, and TRACE logging of calls with their
 * arguments, results and errors.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class JdbcTraceTest {

	/**
	 * Derby's in-memory database behind the driver's prefix; create=true makes it on first
	 * connect.
	 */
	static final String URL = "jdbc:solvano:derby:memory:dbl;create=true";

	static {
		try {
			// Loaded by name so DriverManager can find it for the URL used in these tests.
			Class.forName("com.solvano.util.DBLDriver");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void connectsThroughTheVendorDriver() throws Exception {
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.executeUpdate("create table T1 (ID int, NAME varchar(20))");
			try (PreparedStatement ps = c.prepareStatement("insert into T1 values (?, ?)")) {
				ps.setInt(1, 1);
				ps.setString(2, "one");
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = st.executeQuery("select ID, NAME from T1")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
				assertEquals("one", rs.getString("NAME"));
				assertFalse(rs.next());
			}
		}
		assertTrue(DriverManager.getDriver(URL).acceptsURL(URL));
		// A URL without the driver's prefix is declined with null, as the JDBC contract expects,
		// leaving it to other drivers.
		assertNull(new DBLDriver().connect("jdbc:derby:memory:dbl", null));
	}

	@Test
	public void reportsWhatIsLeftOpen() throws Exception {
		// The counters are static and shared across tests, so expected counts are taken relative
		// to these values.
		long conns = DBLDriver.connCreated, sts = DBLDriver.stCreated, rss = DBLDriver.rsCreated;
		Connection c = DriverManager.getConnection(URL);
		Statement st = c.createStatement();
		// The result set is closed at once, so the report lists the connection and statement as
		// open but no result set.
		st.executeQuery("values 1").close();
		String report = DBLDriver.report();
		// Each open object is listed with thread name, interface and the creating stack frame; the
		// line number is left out of the match.
		String open = ": " + Thread.currentThread().getName() + " : java.sql.%s at " + getClass().getName() + ".reportsWhatIsLeftOpen(JdbcTraceTest.java:";
		assertTrue(report, report.contains(String.format(open, "Connection")));
		assertTrue(report, report.contains(String.format(open, "Statement")));
		assertFalse(report, report.contains("java.sql.ResultSet "));
		assertTrue(report, report.contains("Connection CREATED: " + (conns + 1)));
		assertTrue(report, report.contains("Statement CREATED: " + (sts + 1)));
		assertTrue(report, report.contains("ResultSet CREATED: " + (rss + 1)));
		c.close();
		// Closing the connection drops it from the report, but its unclosed statement stays
		// listed.
		report = DBLDriver.report();
		assertFalse(report, report.contains("java.sql.Connection "));
		assertTrue(report, report.contains("java.sql.Statement "));
		st.close();
	}

	@Test
	public void releasesClosedObjects() throws Exception {
		try (Connection c = DriverManager.getConnection(URL)) {
			// proxyMap must not keep closed statements alive: after ten create-and-close rounds,
			// repeated GC runs should bring its size back to this value, polling for up to a
			// second.
			int held = DBLDriver.proxyMap.size();
			for (int i = 0; i < 10; i++) {
				c.createStatement().close();
			}
			for (int i = 0; i < 100 && DBLDriver.proxyMap.size() > held; i++) {
				System.gc();
				Thread.sleep(10);
			}
			assertTrue(DBLDriver.proxyMap.size() <= held);
		}
	}

	@Test
	public void tracesCallsAndErrors() throws Exception {
		StringWriter out = new StringWriter();
		Logger log = Logger.getLogger("com.solvano.util.DBLDriver");
		// TRACE on the driver's logger turns on call tracing; the finally block restores level and
		// appenders for other tests.
		log.setLevel(Level.TRACE);
		log.addAppender(new WriterAppender(new SimpleLayout(), out));
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.executeQuery("values 1").close();
			try {
				st.executeUpdate("selec nothing");
				fail();
			} catch (SQLException e) {
				// SQL errors are rethrown with the object's <<n>> tag before the Derby message.
				assertTrue(e.getMessage(), e.getMessage().matches("<<\\d+>> Syntax error.*"));
			}
		} finally {
			log.setLevel(null);
			log.removeAllAppenders();
		}
		String trace = out.toString();
		// Each traced call logs ENTER with its arguments dumped, then LEAVE with the result or
		// LEAVE-ERROR with the error message.
		assertTrue(trace, trace.matches("(?s).*TRACE - ENTER :  <<\\d+>> executeQuery\n   ARG.1 = \\(string\\) \\(len:8\\) \"values 1\"\n.*"));
		assertTrue(trace, trace.matches("(?s).*TRACE - LEAVE :  <<\\d+>> executeQuery : \\(org.apache.derby.*"));
		assertTrue(trace, trace.matches("(?s).*TRACE - LEAVE-ERROR :  <<\\d+>> executeUpdate : Syntax error.*"));
	}
}
