/*
 * Builds Hibernate session factories from XML configuration, keeping only the dialect-tagged
 * elements that fit the configured dialect, and caches them by id, with "" as the default. Callers
 * get SessionFactory proxies that look up the real factory on each call. Sessions they open are
 * wrapped: the first one on a thread is bound in sessionTL, and later sessions plus wrapped
 * ResultSets and PreparedStatements are kept in a per-thread set that closeSession releases. The
 * static txMode decides whether opening a session also begins a per-thread transaction. Mapping
 * class elements are indexed for getEntityConfig, and a DOM merge helper combines configuration
 * documents.
 */
package com.solvano.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class HibernateUtil {
	/**
	 * Factories by id, with "" as the default. Each build writes its result under "", and
	 * getHibernateSessionFactory moves it to its own id afterwards.
	 */
	protected static Map<String, SessionFactory> hsfMap = new HashMap<String, SessionFactory>();
	/**
	 * Outer key is an id; the shown builders only fill "". The inner map holds entity and class
	 * names, plus the key "hibernate.cfg.xml" for the configuration root.
	 */
	protected static Map<String, Map<String, Element>> entityConfigs = new HashMap<String, Map<String, Element>>();
	/**
	 * Tracking proxy of the first session opened on this thread through a factory proxy.
	 */
	protected static ThreadLocal<Session> sessionTL = new ThreadLocal<Session>();
	/**
	 * Thread transaction, set when a session opens in txMode 1 or by beginTransaction.
	 */
	protected static ThreadLocal<Transaction> transactionTL = new ThreadLocal<Transaction>();
	/**
	 * Per-thread set of extra proxies (later sessions, ResultSets, PreparedStatements, and
	 * transactions from SessionFactoryHandler) that closeSession closes or rolls back.
	 */
	protected static ThreadLocal<Set<Object>> objs = new ThreadLocal<Set<Object>>(); 
	/**
	 * Shared by all factories and threads, and overwritten by each Document build from
	 * scutil.txmode (default 1). Only the value 1 makes sessions begin a transaction.
	 */
	protected static int txMode = 0;
	protected static Logger log = LoggerFactory.getLogger(HibernateUtil.class); 
	
	/**
	 * Parses the file and builds without writing any generated files.
	 */
	public static SessionFactory buildSessionFactory(File conf) {
		return buildSessionFactory(conf, null);
	}

	/**
	 * Loads a classpath resource through the context class loader, with namespace handling and DTD
	 * loading off, so a DOCTYPE is not fetched. The catch around close also absorbs the null
	 * stream left behind when the resource is missing.
	 */
	public static org.w3c.dom.Document parseXMLResource(String res) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setFeature("http://xml.org/sax/features/namespaces", false);
		dbf.setFeature("http://xml.org/sax/features/validation",false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder db = dbf.newDocumentBuilder();
		InputStream in = null;
		try {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(res);
			if(in==null) throw new Exception("Resource '"+res+"' not found in classpath.");
			return db.parse(in);
		} finally {
			try {
				in.close();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Parses a classpath resource and builds from it. With no configuration file, mapping
	 * resources cannot fall back to a file path. Runtime exceptions pass through as they are, and
	 * checked ones are wrapped.
	 */
	public static SessionFactory buildSessionFactory(String res) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setFeature("http://xml.org/sax/features/namespaces", false);
			dbf.setFeature("http://xml.org/sax/features/validation",false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream in = null;
			Document d = null;
			try {
				in = Thread.currentThread().getContextClassLoader().getResourceAsStream(res);
				if(in==null) throw new Exception("Resource '"+res+"' not found in classpath.");
				d = db.parse(in);
			} finally {
				try {
					in.close();
				} catch(Exception e) {
				}
			}
			return buildSessionFactory(d, null, null);
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * The file's parent directory becomes the last fallback root for mapping resources. A non-null
	 * genDir makes the build write processed files instead of building a factory.
	 */
	public static SessionFactory buildSessionFactory(File conf, File genDir) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setFeature("http://xml.org/sax/features/namespaces", false);
			dbf.setFeature("http://xml.org/sax/features/validation",false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.parse(conf);
			return buildSessionFactory(d, genDir, conf);
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns null when the id has no index or the name was never indexed.
	 */
	public static Element getEntityConfig(String id, String entityName) {
		Map<String, Element> econ = entityConfigs.get(id);
		if(econ!=null) return econ.get(entityName);
		return null;
	}
	
	/**
	 * Steps in order: derive the dialect key, read txMode, strip foreign dialect variants,
	 * optionally write files, load and index each mapping, then configure and build. With genDir
	 * set, nothing is built, and the returned proxy resolves whatever factory "" later holds.
	 */
	public static SessionFactory buildSessionFactory(Document d, File genDir, File fconf) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setFeature("http://xml.org/sax/features/namespaces", false);
			dbf.setFeature("http://xml.org/sax/features/validation",false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			Configuration hconf = new Configuration();

			// Reused across builds, so entries from earlier builds stay and the same names are
			// overwritten.
			Map<String, Element> econ = entityConfigs.get("");
			if(econ==null) {
				entityConfigs.put("", econ = new HashMap<String, Element>());
			}

			// Example: "org.hibernate.dialect.PostgreSQLDialect" becomes "PostgreSQLDialect", then
			// "PostgreSQL", then "postgresql".
			String dialect= XMLUtil.getValue(d, "/hibernate-configuration/session-factory/property[@name='hibernate.dialect']");
			if(dialect==null) dialect=XMLUtil.getValue(d, "/hibernate-configuration/session-factory/property[@name='dialect']");
			// Without one, Hibernate detects the dialect, and only the "*" variants apply.
			if(dialect==null) dialect="";
			// With ix>0, a name holding no dot, or starting with one, is kept whole.
			int ix = dialect.lastIndexOf('.');
			if(ix>0) {
				dialect = dialect.substring(ix+1);
			}
			// 7 is the length of "Dialect".
			if(dialect.endsWith("Dialect")) {
				dialect = dialect.substring(0, dialect.length()-7);
			}
			dialect = dialect.toLowerCase();
			
			String txms = XMLUtil.getValue(d, "/hibernate-configuration/session-factory/property[@name='scutil.txmode']");
			// An absent or empty value gives 1. A non-numeric value throws NumberFormatException,
			// which the outer catch wraps.
			txMode = Integer.parseInt((txms!=null && txms.length()>0)?txms:"1");
			
			// Strips the configuration's own dialect-tagged elements before it is written or read
			// for mappings.
			fixDialect(dialect,d);

			if(genDir!=null) {
				// Built from a classpath resource there is no file name, so the output is named
				// hibernate.cfg.xml.
				String name = (fconf!=null)?fconf.getName():"hibernate.cfg.xml";
				File f = new File(genDir, name);
				f.getParentFile().mkdirs();
				PrintStream out = null;
				try {
					out = new PrintStream(f);
					String str = XMLUtil.dumpXML(d);
					// Writes the XML declaration, then a Hibernate DOCTYPE, then the rest. Output
					// with no "<?...?>" declaration is written without a DOCTYPE.
					int six = str.indexOf("<?");
					int siy = (six>=0)?str.indexOf("?>", six): -1;
					if(six>=0 && siy>=0) {
						out.println(str.substring(0, siy+2));
						out.println("<!DOCTYPE hibernate-configuration PUBLIC \"-//Hibernate/Hibernate Configuration DTD 3.0//EN\" "+
								"\"http://hibernate.sourceforge.net/hibernate-configuration-3.0.dtd\">");
						out.print(str.substring(siy+2));
					} else {
						out.print(str);
					}
					out.flush();
				} finally {
					out.close();
				}
			}
			// The configuration root shares the map with entity names under this fixed key.
			econ.put("hibernate.cfg.xml", d.getDocumentElement());
			{
				// Compiled once per build and reused for every mapping document. The second
				// expression reaches only subclasses that sit directly under a class.
				XPathExpression xepr = XPathFactory.newInstance().newXPath().compile("/hibernate-mapping/class");
				XPathExpression xeprSubs = XPathFactory.newInstance().newXPath()
						.compile("/hibernate-mapping/class/*[name() = 'subclass' or name() = 'joined-subclass']");
				Iterator<Element> itr = XMLUtil.getElements(d, "/hibernate-configuration/session-factory/mapping");
				while(itr.hasNext()) {
					Element n = itr.next();
					InputStream in = null;
					try {
						// Lookup order: the dialect variant (for "a/Foo.hbm.xml" with
						// "postgresql", "a/Foo-postgresql.hbm.xml"), then the plain name, each
						// tried on the context loader and then the system loader, then a file
						// beside the configuration file. 8 is the length of ".hbm.xml", and the
						// suffix test ignores case.
						String res = n.getAttribute("resource");
						if(res.toLowerCase().endsWith(".hbm.xml")) {
							in = Thread.currentThread().getContextClassLoader().
								getResourceAsStream(res.substring(0, res.length()-8)+"-"+dialect+".hbm.xml");
							if(in==null) {
								in = ClassLoader.getSystemResourceAsStream(res.substring(0, res.length()-8)+"-"+dialect+".hbm.xml");
							}
						}
						if(in==null) {
							in = Thread.currentThread().getContextClassLoader().getResourceAsStream(res);
						}
						if(in==null) {
							in = ClassLoader.getSystemResourceAsStream(res);
						}
						if(in==null && fconf!=null && new File(fconf.getParentFile(), res).exists()) {
							in = new FileInputStream(new File(fconf.getParentFile(), res));
						}
						// Every mapping must resolve; a missing one aborts the whole build.
						if(in==null) throw new FileNotFoundException("Resource '"+res+"' does not exist.");

						Document rd = db.parse(in);
						NodeList nl = (NodeList)xepr.evaluate(rd, XPathConstants.NODESET);
						int il = nl.getLength();
						// Indexes each class under its name, entity-name and full-name when
						// non-empty (DOM getAttribute gives "" when absent). Later documents
						// overwrite keys that repeat.
						for(int i=0;i<il;i++) {
							Element ne = (Element)nl.item(i);
							String s = ne.getAttribute("name");
							if(s!=null && s.length()>0) econ.put(s, ne);
							s = ne.getAttribute("entity-name");
							if(s!=null && s.length()>0) econ.put(s, ne);
							s = ne.getAttribute("full-name");
							if(s!=null && s.length()>0) econ.put(s, ne);
						}
						// Subclasses are indexed the same way, so their names also resolve through
						// getEntityConfig.
						nl = (NodeList)xeprSubs.evaluate(rd, XPathConstants.NODESET);
						il = nl.getLength();
						for(int i=0;i<il;i++) {
							Element ne = (Element)nl.item(i);
							String s = ne.getAttribute("name");
							if(s!=null && s.length()>0) econ.put(s, ne);
							s = ne.getAttribute("entity-name");
							if(s!=null && s.length()>0) econ.put(s, ne);
							s = ne.getAttribute("full-name");
							if(s!=null && s.length()>0) econ.put(s, ne);
						}
						
						
						// Indexing runs first, so the stored elements are live nodes of rd that
						// show its stripped content afterwards. A class element that itself
						// carries a foreign dialect is still indexed.
						fixDialect(dialect,rd);
						
						if(genDir!=null) {
							// Written under the resource's own relative path inside genDir.
							File f = new File(genDir, res);
							f.getParentFile().mkdirs();
							PrintStream out = null;
							try {
								out = new PrintStream(f);
								String str = XMLUtil.dumpXML(rd);
								int six = str.indexOf("<?");
								int siy = (six>=0)?str.indexOf("?>", six): -1;
								if(six>=0 && siy>=0) {
									out.println(str.substring(0, siy+2));
									out.println("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" "+
											"\"http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd\" >");
									out.print(str.substring(siy+2));
								} else {
									out.print(str);
								}
								out.flush();
							} finally {
								out.close();
							}
						}
						log.debug("DATA-["+res+"]\n"+XMLUtil.dumpXML(rd));
						hconf.addDocument(rd);
						// Removed once added, so configure(d) does not load the resource again.
						// The generated configuration file was written before this loop and still
						// lists every mapping.
						n.getParentNode().removeChild(n);
					} finally {
						try {
							in.close();
						} catch(Exception e) {
						}
					}
				}
			}
			log.debug("DATA\n"+XMLUtil.dumpXML(d));
			// With genDir set, neither configure nor build runs, and "" keeps its previous
			// factory, if any.
			if(genDir==null) {
				hconf.configure(d);
			}
			if(genDir==null) {
				hsfMap.put("", hconf.buildSessionFactory());
			}
			// Returns a proxy that resolves the factory lazily, not the factory just built.
			return getSessionFactory("");
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Replaces the default factory with one built from a prepared Configuration. No dialect
	 * processing runs, and txMode and the entity index stay unchanged.
	 */
	public static SessionFactory buildSessionFactory(Configuration hconf) {
		try {
			hsfMap.put("", hconf.buildSessionFactory());
			return getSessionFactory("");
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	protected static void fixDialect(String dialect, Document doc) throws XPathExpressionException {
		Iterator<Element> itrn= XMLUtil.getElements(doc, "//*[@dialect]");
		while(itrn.hasNext()) {
			Element n = itrn.next();
			String nan = n.getAttribute("name");
			String nn = n.getNodeName();
			String cd = n.getAttribute("dialect");
			
			if("*".equals(cd)) {
				// all dialects
				if(XMLUtil.getElements(n, "../*[local-name() = '"+nn+"' and @name = '"+nan+"' and @dialect = '"+dialect+"']").hasNext()) {
					n.getParentNode().removeChild(n);
				} else {
					boolean nf = true;
					Iterator<Element> itr2 = XMLUtil.getElements(n, "../*[local-name() = '"+nn+"' and @name = '"+nan+"' and @dialect]");
					while(nf && itr2.hasNext()) {
						Element n2 = itr2.next();
						if(n2!=n) {
							String cd2 = n2.getAttribute("dialect");
							if(dialect.equals(cd2) || (cd2.endsWith("*") && dialect.startsWith(cd2.substring(0,cd2.length()-1)))) {
								nf=false; 
							}
						}
					}
					if(!nf) {
						n.getParentNode().removeChild(n);
					}
				}
			} else 
			if(dialect.equals(cd) || (cd.endsWith("*") && dialect.startsWith(cd.substring(0,cd.length()-1)))) {
				// right dialect
			} else {
				// wrong dialect prop
				n.getParentNode().removeChild(n);
			}
		}
		// Queried again because elements were removed. Survivors lose the attribute, so Hibernate
		// never sees it.
		itrn= XMLUtil.getElements(doc, "//*[@dialect]");
		while(itrn.hasNext()) {
			Element n = itrn.next();
			n.removeAttribute("dialect");
		}
	}
	
	public static SessionFactory getHibernateSessionFactory() {
		return getHibernateSessionFactory("");
	}
	
	/**
	 * Synchronized so that two threads do not build the same missing id at once. Id "" loads
	 * hibernate.cfg.xml, and id "x" loads hibernate-x.cfg.xml. A build failure propagates as a
	 * RuntimeException.
	 */
	public static synchronized SessionFactory getHibernateSessionFactory(String id) {
		SessionFactory hsf = hsfMap.get(id);
		if(hsf==null) {
			// A build stores its factory as the default; one built for an id moves to that id and
			// the default is put back.
			SessionFactory dhsf = hsfMap.get("");
			buildSessionFactory((id!=null && id.length()!=0)?("hibernate-"+id+".cfg.xml"):"hibernate.cfg.xml");
			hsf = hsfMap.get("");
			if(id!=null && id.length()!=0) {
				hsfMap.put(id, hsf);
				if(dhsf!=null) hsfMap.put("", dhsf); else hsfMap.remove("");
			}
		}
		return hsf;
	}
	
	public static SessionFactory getSessionFactory() {
		return getSessionFactory("");
	}
	
	/**
	 * Each call returns a new proxy exposing only SessionFactory. Every invocation resolves the
	 * factory through getHibernateSessionFactory, which may build it on first use, and passes the
	 * result through proxyMe so opened sessions get thread tracking.
	 */
	public static SessionFactory getSessionFactory(String id) {
		return (SessionFactory) Proxy.newProxyInstance(
				Thread.currentThread().getContextClassLoader(), 
				new Class[] {SessionFactory.class}, 
				new InvocationHandler() {
					protected String id;
					
					// Anonymous classes have no constructors, so the id is captured through this
					// chained init.
					protected InvocationHandler init(String id) {
						this.id = id;
						return this;
					}
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							return proxyMe(method.invoke(getHibernateSessionFactory(id), args));
						} catch(InvocationTargetException e) {
							// Unwraps reflection failures so callers see the factory's own
							// exception.
							throw e.getTargetException();
						}
					}
				}.init(id));
	}
	
	/**
	 * Wraps Session, ResultSet and PreparedStatement, and returns anything else unchanged. Results
	 * of wrapped objects pass through here again; for example, the ResultSet from a wrapped
	 * PreparedStatement's executeQuery is itself wrapped and tracked.
	 */
	protected static Object proxyMe(Object obj) {
		if(obj instanceof Session) {
			if(txMode==1) {
				// Overwrites any earlier thread transaction, which is then tracked nowhere.
				transactionTL.set(((Session)obj).beginTransaction());
			}
			// The proxy implements only the interfaces that the concrete class itself declares.
			Object presult = Proxy.newProxyInstance(
					Thread.currentThread().getContextClassLoader(), 
					obj.getClass().getInterfaces(), 
					new InvocationHandler() {
						protected Session obj;
						
						protected InvocationHandler init(Session obj) {
							this.obj = obj;
							return this;
						}
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							try {
								// Only the no-argument close() triggers cleanup. An active thread
								// transaction of this session is rolled back with errors ignored
								// (another session's stays), the session is unbound whether the
								// thread holds the raw session or this proxy, and it is removed
								// from the tracking set.
								if((args==null || args.length==0) && method.getName().equals("close")) {
									if(txMode==1) {
										Transaction t = transactionTL.get();
										// Example: the thread transaction belongs to session A,
										// and session B is closed. That transaction is active and
										// differs from B's, so it stays bound and uncommitted.
										boolean own = t==null || !t.isActive() || t==this.obj.getTransaction();
										if(own && t!=null && t.isActive()) {
											try{t.rollback();}catch(Exception e){}
										}
										if(own) transactionTL.remove();
									}
									if(this.obj==sessionTL.get()) {
										sessionTL.remove();
									} else
									if(proxy==sessionTL.get()) {
										sessionTL.remove();
									}
									Set<Object> ss = objs.get();
									if(ss!=null) {
										ss.remove(this.obj);
										ss.remove(proxy);
									}
								}
								// The underlying call runs after cleanup, and its result is
								// wrapped again.
								return proxyMe(method.invoke(this.obj, args));
							} catch(InvocationTargetException e) {
								throw e.getTargetException();
							}
						}
					}.init((Session)obj));
			// The first session per thread becomes the bound one. Later ones wait in objs for
			// closeSession.
			if(sessionTL.get()==null) {
				sessionTL.set((Session) presult);
			} else {
				Set<Object> ss = objs.get();
				if(ss==null) {
					objs.set(ss = new HashSet<Object>());
				}
				ss.add(presult);
			}
			return presult;
		} else
		if(obj instanceof ResultSet || obj instanceof PreparedStatement) {
			Object presult = Proxy.newProxyInstance(
					Thread.currentThread().getContextClassLoader(), 
					obj.getClass().getInterfaces(), 
					new InvocationHandler() {
						protected Object obj;
						
						protected InvocationHandler init(Object obj) {
							this.obj = obj;
							return this;
						}
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							try {
								if((args==null || args.length==0) && method.getName().equals("close")) {
									Set<Object> ss = objs.get();
									if(ss!=null) {
										ss.remove(this.obj);
										ss.remove(proxy);
									}
								}
								return proxyMe(method.invoke(this.obj, args));
							} catch(InvocationTargetException e) {
								throw e.getTargetException();
							}
						}
					}.init(obj));
			Set<Object> ss = objs.get();
			if(ss==null) {
				objs.set(ss = new HashSet<Object>());
			}
			ss.add(presult);
			return presult;
		}
		return obj;
	}

	/**
	 * With no bound session, the session opened here through the proxy becomes the thread session,
	 * so a second call returns a non-closing wrapper of it. The wrapper forwards results unwrapped
	 * and returns null for every close, whatever the arguments.
	 */
	public static Session getSession()  {
		Session s = sessionTL.get();
		if(s != null) {
			// wrapper that ignores close() so the thread-bound session stays open
			return (Session) Proxy.newProxyInstance(
					Thread.currentThread().getContextClassLoader(), 
					new Class[] {Session.class}, 
					new InvocationHandler() {
						protected Session obj;
						
						protected InvocationHandler init(Session obj) {
							this.obj = obj;
							return this;
						}
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							try {
								return method.getName().equals("close") ? null : method.invoke(this.obj, args);
							} catch(InvocationTargetException e) {
								throw e.getTargetException();
							}
						}
					}.init(s));
		}
		return getSessionFactory("").openSession();
	}

	/**
	 * Opened through the tracking proxy, so if the thread has no session yet it becomes the bound
	 * one; otherwise it joins objs.
	 */
	public static Session getNewSession()  {
		return getSessionFactory("").openSession();
	}

	/**
	 * Returns the tracking proxy itself, or null. Closing it runs the full cleanup.
	 */
	public static Session getCurrentSession()  {
		return sessionTL.get();
	}
	
	/**
	 * Order: roll back the thread transaction, close the thread session, then close tracked
	 * ResultSets and PreparedStatements, roll back tracked transactions, and close tracked
	 * sessions. Close errors on JDBC objects are logged and skipped; errors from rollbacks and
	 * session closes propagate.
	 */
	public static void closeSession() {
		if(txMode==1) {
			Transaction tx = transactionTL.get();
			if(tx != null) {
				if(tx.isActive()) tx.rollback();
				transactionTL.remove();		
			}
		}

		Session s = sessionTL.get();
		if(s != null) {
			s.close();
			sessionTL.remove();		
		}

		Set<Object> ss = objs.get();
		if(ss!=null) {
			// A copy, since closing a tracked object removes it from the set.
			ss = new HashSet<Object>(ss);
			Iterator<Object> itr = ss.iterator();
			while(itr.hasNext()) {
				Object o = itr.next();
				if(o instanceof ResultSet) {
					try { ((ResultSet)o).close(); } catch(Exception ex) { log.warn(ex.getMessage(), ex); }
				} else
				if(o instanceof PreparedStatement) {
					try { ((PreparedStatement)o).close(); } catch(Exception ex) { log.warn(ex.getMessage(), ex); }
				}
			}
			if(txMode==1) {
				itr = ss.iterator();
				while(itr.hasNext()) {
					Object o = itr.next();
					if(o instanceof Transaction) {
						if(((Transaction)o).isActive()) ((Transaction)o).rollback();
					}
				}
			}
			itr = ss.iterator();
			while(itr.hasNext()) {
				Object o = itr.next();
				if(o instanceof Session) {
					((Session)o).close();
				}
			}
			objs.remove();
		}
	}
	
	/**
	 * Does nothing while a thread transaction is bound, even a committed one. In txMode 1, a
	 * session opened by getSession here has already stored a transaction, which the result of this
	 * call then replaces.
	 */
	public static void beginTransaction() {
		Transaction tx = transactionTL.get();
		if(tx==null) {
			tx = getSession().beginTransaction();
			transactionTL.set(tx);
		}
	}
	
	/**
	 * Runs raw SQL on the connection of a separate stateless session from the default factory, not
	 * on the thread session, and returns the update count. Errors from closing, including null
	 * references when opening failed, are ignored.
	 */
	public static int sqlExecuteUpdate(String sql) throws SQLException {
		StatelessSession ss = null;
		Statement st = null;
		try {
			ss = HibernateUtil.getSessionFactory("").openStatelessSession();
			Connection c = ss.connection();
			st = c.createStatement();
			return st.executeUpdate(sql);
		} finally {
			try{st.close();}catch(Exception e){}
			try{ss.close();}catch(Exception e){}
		}
	}
	
	/**
	 * Leaves the transaction bound after commit, so beginTransaction starts no new one until
	 * closeSession clears it.
	 */
	public static void commitTransaction() {
		Transaction tx = transactionTL.get();
		if(tx!=null && tx.isActive()) {
			tx.commit();
		}
	}
	
	public static void commitTransaction(Session s) {
		Transaction tx = transactionTL.get();
		if(tx!=null && tx.isActive()) {
			tx.commit();
		}
	}
	
	/**
	 * Same as commit: rolls back only an active transaction and leaves it bound.
	 */
	public static void rollbackTransaction() {
		Transaction tx = transactionTL.get();
		if(tx!=null && tx.isActive()) {
			tx.rollback();
		}
	}
	
	
	/**
	 * Merges extend's root element into base's root. base is changed in place.
	 */
	public static void simpleMergeDoc(Document base, Document extend) throws Exception {
		simpleMergeElement(base.getDocumentElement(), extend.getDocumentElement());
	}

	/**
	 * The Document node is named "#document", so a session-factory mapping element yields
	 * "/#document/hibernate-configuration/session-factory/mapping".
	 */
	public static String getNodeFullPath(Node n) throws Exception {
		Node p = n.getParentNode();
		return ((p!=null)?getNodeFullPath(p):"")+"/"+n.getNodeName();
	}
	
	/**
	 * Copies extend into base. Extend's attributes overwrite base's, and each child element is
	 * merged into the single base child of the same tag that matches by __id, then id, then name,
	 * or by tag alone for a child without attributes. No match or several matches append a deep
	 * copy instead, and a session-factory mapping is always added as a copy.
	 */
	public static void simpleMergeElement(Element base, Element extend) throws Exception {
		// A base mapping matched by id or name is not merged; a copy goes beside it in its parent
		// session-factory. An unmatched mapping reaches the copy branch below and also ends up
		// there.
		if("/#document/hibernate-configuration/session-factory/mapping".equals(getNodeFullPath(extend))) {
			base.getParentNode().appendChild(base.getOwnerDocument().adoptNode(extend.cloneNode(true)));
			return;
		}
		{
			// Same-named attributes take extend's value; base's other attributes stay.
			NamedNodeMap attrs = extend.getAttributes();
			int il = attrs.getLength();
			for(int i=0;i<il;i++) {
				Node n = attrs.item(i);
				base.setAttribute(n.getNodeName(), n.getNodeValue());
			}
		}
		{
			NodeList nl = extend.getChildNodes();
			int il = nl.getLength();
			for(int i=0;i<il;i++) {
				Node cext = nl.item(i);
				if(cext instanceof org.w3c.dom.Element) {
					Element eext = (Element)cext;
					boolean ndone = true;
					// if has "id/name" attribute of same node name
					String eextId = eext.getAttribute("__id");
					if(ndone && eextId!=null) {
						XPathFactory xpf = XPathFactory.newInstance(); 
						XPath xp = xpf.newXPath();
						NodeList el = (NodeList)xp.evaluate(
								eext.getNodeName()+"[@__id = '"+eextId+"']", 
								base, XPathConstants.NODESET);
						// Needs exactly one match. Zero or several fall through to the next key
						// and finally to appending a copy.
						if(el.getLength()==1) {
							simpleMergeElement((Element)el.item(0), eext);
							ndone = false;
						}
					}
					eextId = eext.getAttribute("id");
					if(ndone && eextId!=null) {
						XPathFactory xpf = XPathFactory.newInstance(); 
						XPath xp = xpf.newXPath();
						NodeList el = (NodeList)xp.evaluate(
								eext.getNodeName()+"[@id = '"+eextId+"']", 
								base, XPathConstants.NODESET);
						if(el.getLength()==1) {
							simpleMergeElement((Element)el.item(0), eext);
							ndone = false;
						}
					}
					eextId = eext.getAttribute("name");
					if(ndone && eextId!=null) {
						XPathFactory xpf = XPathFactory.newInstance(); 
						XPath xp = xpf.newXPath();
						NodeList el = (NodeList)xp.evaluate(
								eext.getNodeName()+"[@name = '"+eextId+"']", 
								base, XPathConstants.NODESET);
						if(el.getLength()==1) {
							simpleMergeElement((Element)el.item(0), eext);
							ndone = false;
						}
					}
					// Lets an attribute-less element such as session-factory merge into base's
					// single element of that tag.
					if(ndone && eext.getAttributes().getLength()==0) {
						XPathFactory xpf = XPathFactory.newInstance(); 
						XPath xp = xpf.newXPath();
						NodeList el = (NodeList)xp.evaluate(
								eext.getNodeName(), 
								base, XPathConstants.NODESET);
						if(el.getLength()==1) {
							simpleMergeElement((Element)el.item(0), eext);
							ndone = false;
						}
					}
					if(ndone) {
						base.appendChild(base.getOwnerDocument().adoptNode(cext.cloneNode(true)));
					}
				} else
				if(cext instanceof org.w3c.dom.Text) {
					// Text, including CDATA, which DOM models as Text, replaces base's content
					// only when base has exactly one child node. Example: <a>x</a> merged with
					// <a>y</a> gives <a>y</a>. Text beside several children is dropped.
					if(base.getChildNodes().getLength()==1) {
						base.removeChild(base.getChildNodes().item(0));
						base.appendChild(base.getOwnerDocument().adoptNode(cext.cloneNode(true)));
					}
				} else {
					// Comments and other node kinds are always appended as copies.
					base.appendChild(base.getOwnerDocument().adoptNode(cext.cloneNode(true)));
				}
			}
		}
	}

	/**
	 * Unlike getSessionFactory's proxy, this handler resolves its factory once, in init. For an
	 * uncached id, hsf becomes the proxy returned by buildSessionFactory, which resolves through
	 * the default entry on each call.
	 */
	static class SessionFactoryHandler
		implements InvocationHandler {
		protected SessionFactory hsf;

		public InvocationHandler init(String id) {
			hsf = HibernateUtil.hsfMap.get(id);
			if (hsf == null) {
				hsf = HibernateUtil.buildSessionFactory(id != null && id.length() != 0
						? new StringBuilder("hibernate-").append(id).append(".cfg.xml").toString() : "hibernate.cfg.xml");
			}
			return this;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
			try {
				Object result = method.invoke(hsf, args);
				// In txMode 1 the session's transaction is reused, or begun when null. The first
				// one becomes the thread transaction, and later ones are tracked so closeSession
				// rolls them back.
				if (result instanceof Session) {
					if (HibernateUtil.txMode == 1) {
						Transaction tx = ((Session) result).getTransaction();
						if (tx == null) {
							tx = ((Session) result).beginTransaction();						
						}
					
						if (HibernateUtil.transactionTL.get() == null) {
							HibernateUtil.transactionTL.set(tx);
						} else {
							Set<Object> ss = HibernateUtil.objs.get();
						
							if (ss == null) {
								HibernateUtil.objs.set(ss = new HashSet<Object>());
							}
						
							ss.add(tx);
						}
					}
				
					// Unlike proxyMe's wrapper, SessionHandler returns results unwrapped, so JDBC
					// objects from these sessions are not tracked.
					result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), result.getClass().getInterfaces(), new SessionHandler(this).init((Session) result));
					if (HibernateUtil.sessionTL.get() == null) {
						HibernateUtil.sessionTL.set((Session) result);
					} else {
						Set<Object> ss = HibernateUtil.objs.get();
					
						if (ss == null) {
							HibernateUtil.objs.set(ss = new HashSet<Object>());
						}
					
						ss.add(result);
					}
				}
				return result;
			} catch (InvocationTargetException ex) {
				throw ex.getTargetException();
			}
		}
	}

	/**
	 * Session wrapper for SessionFactoryHandler. Its close cleanup matches the proxyMe session
	 * wrapper's.
	 */
	static class SessionHandler
		implements InvocationHandler {
		final SessionFactoryHandler outer;

		protected Session obj;

		SessionHandler(SessionFactoryHandler outer) {
			this.outer = outer;
		}

		protected InvocationHandler init(Session obj) {
			this.obj = obj;
			return this;
		}

		public Object invoke(Object proxy, Method method, Object[] args)throws Throwable {
			try {
				// Closing the session rolls back its still-active thread transaction, leaving another
				// session's, and clears the thread state.
				if ((args == null || args.length == 0) && method.getName().equals("close")) {
					if (HibernateUtil.txMode == 1) {
						Transaction t = HibernateUtil.transactionTL.get();
						// Uses the same ownership test as the proxyMe wrapper: no bound
						// transaction, an inactive one, or this session's current one.
						boolean own = t == null || !t.isActive() || t == obj.getTransaction();
						if (own && t != null && t.isActive()) {
							try {
								t.rollback();
							} catch (Exception e) {
							}
						}
						if (own) {
							HibernateUtil.transactionTL.remove();
						}
					}
					if (obj == HibernateUtil.sessionTL.get()) {
						HibernateUtil.sessionTL.remove();
					} else if(proxy == HibernateUtil.sessionTL.get()) {
						HibernateUtil.sessionTL.remove();
					}
					Set<Object> ss = HibernateUtil.objs.get();
					if (ss != null) {
						ss.remove(obj);
						ss.remove(proxy);
					}
				}
				// Cleanup runs before the real close; if that close then fails, the thread state
				// is already cleared.
				return method.invoke(obj, args);
			} catch (InvocationTargetException ex) {
				throw ex.getTargetException();
			}
		}
	}
}
