/*
 * Traces JDBC traffic by standing between callers and a real driver. connect strips
 * "jdbc:solvano:" to "jdbc:", gets the real connection from DriverManager and wraps it in a
 * dynamic proxy; each proxied call is traced, and results that are connections, statements or
 * result sets are wrapped in turn. Wrapped objects with a public close() stay in clossableObjs,
 * with when, where and by which thread they were made, until close() goes through their proxy;
 * report lists those plus creation counts.
 */
package com.solvano.util;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBLDriver implements Driver {
	static Log						log = SCLogger.getLog();

	/**
	 * Identity-keyed, so distinct objects that compare equal are tracked apart; each access
	 * synchronizes on the map itself.
	 */
	static Map<Object, String>		clossableObjs = new IdentityHashMap<Object, String>();
	/**
	 * Stack-line prefixes getLocation passes over to reach the first frame outside this wrapper,
	 * reflection, proxies and the JDK; repeated entries collapse in the set.
	 */
	static Set<String>				skipped= new HashSet<String>();

	// The proxy is held weakly too: its handler refers to the key, which would keep the entry forever.
	static Map<Object, WeakReference<Object>>	proxyMap = new WeakHashMap<Object, WeakReference<Object>>();
	
	static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
	
	/**
	 * Counted in proxyMe(Object) once per new wrapper, under one type per object; Driver wrappers
	 * are not counted.
	 */
	static long connCreated = 0;
	static long psCreated = 0;
	static long stCreated = 0;
	static long rsCreated = 0;
	
	static {
		try {
			// The registered driver is itself proxied, so calls DriverManager makes on it are
			// traced as well; failures here are ignored.
			DriverManager.registerDriver((Driver) proxyMe(new DBLDriver()));
		} catch (Exception ex) {
		}

		// Loading each vendor driver lets it register with DriverManager when it is on the class
		// path; absent ones are passed over silently.
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (Exception ex) {
		}

		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
		} catch (Exception ex) {
		}

		try {
			Class.forName("org.gjt.mm.mysql.Driver");
		} catch (Exception ex) {
		}

		try {
			Class.forName("com.ibm.db2.jcc.DB2Driver");
		} catch (Exception ex) {
		}
		
		skipped.add("at com.solvano.util.DBLDriver");
		skipped.add("at com.solvano.util.BeanUtil");
		skipped.add("at sun.reflect.");
		skipped.add("at sun.reflect.");
		skipped.add("at java.lang.");
		skipped.add("at $Proxy");
		skipped.add("at java.sql.");
		skipped.add("at java.sql.");
		skipped.add("at java.base/");
		skipped.add("at java.sql/");
		skipped.add("at jdk.proxy");
	}

	/**
	 * Number stamped on each proxy's trace lines and rethrown messages; it starts at 1 and grows
	 * by one per proxy.
	 */
	static long UUID_IDX = 1;

	/**
	 * Driver resolved by the latest connect; the version and property methods defer to it and fall
	 * back to fixed values before any connect.
	 */
	protected Driver driver;

	public boolean acceptsURL(String url) throws SQLException {
		if (url.startsWith("jdbc:solvano:")) {
			return true;
		} else {
			return false;
		}
	}

	public Connection connect(String url, Properties info)
			throws SQLException {

		// "jdbc:solvano:" is 13 characters, so "jdbc:solvano:derby:db" becomes "jdbc:derby:db" and
		// is looked up among registered drivers. Other URLs get null, as the Driver contract
		// expects.
		if (url.startsWith("jdbc:solvano:")) {
			
			url = new StringBuilder("jdbc:").append(url.substring(13)).toString();
			
			if (log.isTraceEnabled()) {
				log.trace(new StringBuilder("load jdbc-driver url [").append(url).append("]").toString());
			}

			driver = DriverManager.getDriver(url);

			return (Connection) proxyMe(driver.connect(url, info));
		} else {
			return null;
		}
	}

	/**
	 * Throws and catches an exception to print the current stack as text, then returns the first
	 * trimmed "at " line with no prefix from skipped; the exception's own header line never starts
	 * with "at ".
	 */
	public static String getLocation() {
		try	{
			throw new RuntimeException("");
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			
			BufferedReader sr = new BufferedReader(new StringReader(sw.toString()));
			
			try {
				for (String ln; (ln = sr.readLine()) != null; ) {
					ln = ln.trim();
					
					boolean nf = ln.startsWith("at ");
					
					for (Iterator<String> itr = skipped.iterator(); itr.hasNext() && nf; ) {
						if (ln.startsWith(itr.next())) {
							nf = false;
						}
					}
					
					if (nf) {
						return ln;
					}
				}
			} catch (Exception ex2) {
			}
			
			return "unknown location";
		}
	}
	
	/**
	 * Results that are null or of any other type, such as strings or counts, come back as they
	 * are. PreparedStatement is tested before Statement, which it extends, so each object is
	 * counted under its most specific type.
	 */
	protected static synchronized Object proxyMe(final Object obj) {
		
		Object proxy;
		
		// The same object yields the same cached proxy, so it is not wrapped or counted twice.
		// Synchronized, so the counters and proxy ids stay exact across threads.
		synchronized(proxyMap) {
			WeakReference<Object> ref = proxyMap.get(obj);
			proxy = ref != null ? ref.get() : null;
			if (proxy != null) {
				return proxy;
			}
		}
		
		if (obj instanceof Driver) {
			return proxyMe(obj, Driver.class);
		} else if (obj instanceof ResultSet) {
			rsCreated++;
			return proxyMe(obj, ResultSet.class);
		} else if (obj instanceof Connection) {
			connCreated++;
			return proxyMe(obj, Connection.class);
		} else if (obj instanceof PreparedStatement) {
			psCreated++;
			return proxyMe(obj, PreparedStatement.class);
		} else if (obj instanceof Statement) {
			stCreated++;
			return proxyMe(obj, Statement.class);
		}
		
		return obj;
	}

	/**
	 * Collects every interface of c, its superinterfaces and those of its superclasses; interfaces
	 * already in the set are not walked again, and the walk ends at a null superclass.
	 */
	protected static void getInterfaces(Set<Class<?>> icl, Class<?> c) {
		if (c == null) {
			return;
		}
		
		if (c.isInterface()) {
			icl.add(c);
		}
		
		Class[] ica = c.getInterfaces();
		
		for (int i=0, il=ica.length; i<il; i++) {
			if (icl.contains(ica[i]) == false) {
				getInterfaces(icl, ica[i]);
			}
		}
		
		getInterfaces(icl, c.getSuperclass());
	}
	
	protected static Class<?>[] getInterfaces(Class<?> c) {
		Set<Class<?>> icl = new HashSet<Class<?>>();
		getInterfaces(icl, c);
		Class[] ica = new Class[icl.size()];
		icl.toArray(ica);
		return ica;
	}
	
	protected static Object proxyMe(final Object obj, final Class<?> ic) {
		
		// The proxy implements every interface of the real class, not just ic, so callers can
		// still cast it to vendor-specific interfaces.
		Class[] ica = getInterfaces(obj.getClass());
		
		Object proxy = Proxy.newProxyInstance(
			Thread.currentThread().getContextClassLoader(),
			ica,
			new InvocationHandler() {

				long uuid;
				
				Object obj;
				Log   log;

				// An anonymous class has no constructor, so init sets the state and returns this
				// for the chained call below; the logger name ends with the wrapped class's name,
				// so tracing can be switched per driver class.
				protected InvocationHandler init(Object obj, long uuid) {
					this.obj = obj;
					this.uuid = uuid;
					
					this.log = LogFactory.getLog(
						new StringBuilder("com.solvano.util.DBLDriver.").append(obj.getClass().getName()).toString());
					return this;
				}

				public Object invoke(Object proxy, Method method,
						Object[] args) throws Throwable {

					// Methods declared by Object, such as toString or hashCode, are forwarded
					// without tracing.
					boolean logit = !method.getDeclaringClass().equals(Object.class);
					
					try {
						
						if (logit && log.isTraceEnabled()) {
							StringBuffer sb = new StringBuffer();
							sb.append("ENTER : ").append(" <<").append(uuid).append(">> ").append(method.getName());
							
							if (args != null) {
								for (int i=0, il=args.length; i<il; i++) {
									sb.append("\n   ARG.").append(i+1).append(" = ").append(BeanUtil.dumpBean(args[i], "   "));
								}
							}
							
							log.trace(sb.toString());
						}

						Object result = method.invoke(this.obj, args);
						
						if (logit && log.isTraceEnabled()) {
							
							StringBuffer sb = new StringBuffer();
							sb.append("LEAVE : ").append(" <<").append(uuid).append(">> ").append(method.getName());
							
							if (!method.getReturnType().getName().equals("void")) {
								sb.append(" : ").append(BeanUtil.dumpBean(result));
							}
							
							log.trace(sb.toString());
						}
						
						// Only a no-argument close() through the proxy removes the object from the
						// unclosed set.
						if ((args == null || args.length == 0) && method.getName().equals("close")) {
							synchronized(clossableObjs) {
								clossableObjs.remove(obj);
							}
						}
						
						// Wrapping the result makes, for example, a Statement from createStatement
						// a traced proxy too.
						return proxyMe(result);
					} catch (Throwable ex) {
						// Reflection wraps what the real method threw; unwrapping gets that
						// exception for the log and the rethrow.
						if (ex instanceof InvocationTargetException) {
							ex = ((InvocationTargetException) ex).getTargetException();
						}
						
						if (log.isTraceEnabled()) {
							
							StringBuffer sb = new StringBuffer();
							sb.append("LEAVE-ERROR : ").append(" <<").append(uuid).append(">> ").append(method.getName());
							sb.append(" : ").append(ex.getMessage());
							
							log.trace(sb.toString(), ex);
						}
						
						// Rethrown with the proxy number in front, e.g. "<<7>> table not found";
						// SQLExceptions keep their type, other exceptions become Exception and
						// errors pass unchanged.
						if (ex instanceof SQLException) {
							throw new SQLException(new StringBuilder("<<").append(uuid).append(">> ").append(ex.getMessage()).toString(), ex);
						} else if (ex instanceof Exception) {
							throw new Exception(new StringBuilder("<<").append(uuid).append(">> ").append(ex.getMessage()).toString(), ex);
						} else {
							throw ex;
						}
					}
				}}.init(obj, UUID_IDX++));

		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder("PROXY >>>>>> ")
								.append(obj.getClass().getName())
								.append(" --->  ")
								.append(proxy.getClass().getName()).toString());
		}
		
		try {
			// Throws NoSuchMethodException when there is no public no-argument close, leaving the
			// object untracked; otherwise the entry reads time : thread : interface, then the
			// location.
			obj.getClass().getMethod("close");
			
			synchronized(clossableObjs) {
				clossableObjs.put(obj, new StringBuilder(sdf.format(new Date())).append(" : ").append(Thread.currentThread().getName()).append(" : ").append(ic.getName()).append(" ").append(getLocation()).toString());
			}
		} catch (Exception ex) {
		}
		
		synchronized(proxyMap) {
			proxyMap.put(obj,  new WeakReference<Object>(proxy));
		}
		
		return proxy;
	}

	public int getMajorVersion() {
		if (driver != null) {
			return driver.getMajorVersion();
		} else {
			return 1;
		}
	}

	public int getMinorVersion() {
		if (driver != null) {
			return driver.getMinorVersion();
		} else {
			return 0;
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		
		if (driver != null) {
			return driver.getPropertyInfo(url, info);
		} else {
			return null;
		}
	}

	public boolean jdbcCompliant() {
		if (driver != null) {
			return driver.jdbcCompliant();
		} else {
			return true;
		}
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		if (driver != null) {
			return driver.getParentLogger();
		} else {
			throw new SQLFeatureNotSupportedException();
		}
	}

	/**
	 * Lists the description of each object wrapped but not yet closed through its proxy, then the
	 * four creation counters.
	 */
	public static String report() {
		
		StringBuffer sb = new StringBuffer();
		
		synchronized(clossableObjs) {
			sb.append("REPORT").append("\n").append("Unclosed object: ").append(clossableObjs.size()).toString();
			
			for (Iterator<String> itr = clossableObjs.values().iterator(); itr.hasNext();) {
				sb.append("\n   ").append(itr.next());
			}
		}

		sb.append("\n").append("Connection CREATED: ").append(connCreated).toString();
		sb.append("\n").append("PrepatedStatement CREATED: ").append(psCreated).toString();
		sb.append("\n").append("Statement CREATED: ").append(stCreated).toString();
		sb.append("\n").append("ResultSet CREATED: ").append(rsCreated).toString();
						
		return sb.toString();
	}
}
