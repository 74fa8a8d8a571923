/*
 * Exercises HibernateUtil against the test database: building factories from class path
 * configurations, keeping one factory per id, binding a session and its transaction to the calling
 * thread, raw SQL updates, looking up mapping elements by entity, type or file name, and merging
 * configuration documents. The After method closes the thread's session so no test inherits
 * another's uncommitted work.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HibernateUtilTest {

	@After
	public void close() {
		HibernateUtil.closeSession();
	}

	/**
	 * Age 1 matters: the SQL update test raises every age by one and expects a maximum of 2.
	 */
	static Person person(String name) {
		Person p = new Person();
		p.setName(name);
		p.setAge(1);
		return p;
	}

	/**
	 * Counts in its own session, apart from the thread-bound one, so only committed rows are seen.
	 */
	static int count(SessionFactory f) {
		Session s = f.openSession();
		try {
			return ((Number)s.createQuery("select count(*) from Person").uniqueResult()).intValue();
		} finally {
			s.close();
		}
	}

	@Test
	public void buildsWithDialectMappingsThroughDBLDriver() throws Exception {
		long conns = DBLDriver.connCreated;
		SessionFactory f = HibernateUtil.buildSessionFactory("hibernate.cfg.xml");
		Session s = f.openSession();
		// A Person saved under the Member entity name goes to the MEMBER table mapped to the same
		// class.
		Long id = (Long)s.save("Member", person("Ann"));
		s.getTransaction().commit();
		s.close();
		assertEquals("Ann", ((Person)HibernateUtil.getSession().get("Member", id)).getName());
		// The counter grows, so the factory's connections come through DBLDriver.
		assertTrue(DBLDriver.connCreated > conns);
		// Member.hbm.xml is read as Member-derby.hbm.xml, with the derby variants kept.
		assertEquals(1, HibernateUtil.sqlExecuteUpdate("update MEMBER set D_NAME = D_NAME, D_AGE = D_AGE"));
		// No element keeps a dialect attribute after processing, and only two property elements
		// remain.
		Element member = HibernateUtil.getEntityConfig("", "Member");
		assertFalse(XMLUtil.getElements(member, "//*[@dialect]").hasNext());
		assertEquals("increment", XMLUtil.getElements(member, "id/generator").next().getAttribute("class"));
		Iterator<Element> props = XMLUtil.getElements(member, "property");
		assertEquals("D_NAME", props.next().getAttribute("column"));
		assertEquals("D_AGE", props.next().getAttribute("column"));
		assertFalse(props.hasNext());
		try {
			// A class path name that does not resolve fails with a RuntimeException naming the
			// resource.
			HibernateUtil.buildSessionFactory("missing.cfg.xml");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Resource 'missing.cfg.xml' not found in classpath.", e.getMessage());
		}
	}

	@Test
	public void keepsEachFactoryUnderItsId() {
		// Asked for before the reports factory exists, yet rows saved through it are counted in
		// reports, so it is the same factory built later under that id.
		SessionFactory early = HibernateUtil.getSessionFactory("reports");
		SessionFactory main = HibernateUtil.getHibernateSessionFactory("");
		SessionFactory reports = HibernateUtil.getHibernateSessionFactory("reports");
		assertNotSame(main, reports);
		assertSame(reports, HibernateUtil.getHibernateSessionFactory("reports"));
		// The no-argument form means the empty id.
		assertSame(main, HibernateUtil.getHibernateSessionFactory());
		int before = count(main);
		Session s = early.openSession();
		s.save(person("Report"));
		s.getTransaction().commit();
		s.close();
		// Rows saved through the reports factory do not show up through the main one.
		assertEquals(before, count(main));
		assertEquals(1, count(reports));
	}

	@Test
	public void bindsSessionsAndTransactionsToTheThread() {
		HibernateUtil.getHibernateSessionFactory();
		int before = count(HibernateUtil.getSessionFactory());
		Session s = HibernateUtil.getSession();
		// getSession binds one session to the thread and keeps returning it until closeSession.
		assertSame(s, HibernateUtil.getCurrentSession());
		// Closing the session handed out by getSession leaves it open with its transaction active;
		// only closeSession ends it.
		HibernateUtil.getSession().close();
		assertTrue(s.isOpen());
		assertTrue(s.getTransaction().isActive());
		s.save(person("Committed"));
		HibernateUtil.commitTransaction();
		HibernateUtil.closeSession();
		assertFalse(s.isOpen());
		// Saved then rolled back, so it must not be counted.
		HibernateUtil.getSession().save(person("Rolled back"));
		HibernateUtil.rollbackTransaction();
		HibernateUtil.closeSession();
		// Saved with no commit; closeSession discards it and also closes both sessions from
		// getNewSession.
		HibernateUtil.getSession().save(person("Left open"));
		Session other = HibernateUtil.getNewSession(), third = HibernateUtil.getNewSession();
		HibernateUtil.closeSession();
		assertFalse(other.isOpen());
		assertFalse(third.isOpen());
		assertNull(HibernateUtil.getCurrentSession());
		// Only the committed row remains: before plus one.
		assertEquals(before + 1, count(HibernateUtil.getSessionFactory()));
	}

	@Test
	public void closingOneSessionKeepsAnothersWork() {
		HibernateUtil.getHibernateSessionFactory();
		int before = count(HibernateUtil.getSessionFactory());
		Session first = HibernateUtil.getSession();
		// commitTransaction still persists the save made through the new session after the first
		// session object was closed.
		HibernateUtil.getNewSession().save(person("Second"));
		first.close();
		HibernateUtil.commitTransaction();
		assertEquals(before + 1, count(HibernateUtil.getSessionFactory()));
	}

	@Test
	public void executesUpdatesOnItsOwnConnection() throws Exception {
		Session s = HibernateUtil.getSession();
		s.save(person("Sql"));
		HibernateUtil.commitTransaction();
		HibernateUtil.closeSession();
		int rows = count(HibernateUtil.getSessionFactory());
		// sqlExecuteUpdate returns the update count, one per row, and sees every row after the
		// commit.
		assertEquals(rows, HibernateUtil.sqlExecuteUpdate("update PERSON set AGE = AGE + 1"));
		assertEquals(2, ((Number)HibernateUtil.getSession().createQuery("select max(age) from Person").uniqueResult()).intValue());
	}

	@Test
	public void findsEntityConfigsByEveryName() {
		HibernateUtil.getHibernateSessionFactory();
		Element member = HibernateUtil.getEntityConfig("", "Member");
		assertEquals("MEMBER", member.getAttribute("table"));
		// Lookup by the namespace-qualified type name returns the same element.
		assertSame(member, HibernateUtil.getEntityConfig("", "http://solvano.com/test/Member"));
		assertEquals("PERSON", HibernateUtil.getEntityConfig("", "Person").getAttribute("table"));
		// A configuration file name returns its root element.
		assertEquals("hibernate-configuration", HibernateUtil.getEntityConfig("", "hibernate.cfg.xml").getNodeName());
		assertNull(HibernateUtil.getEntityConfig("", "Nobody"));
		// An unknown factory id gives null.
		assertNull(HibernateUtil.getEntityConfig("other", "Person"));
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void mergesDocuments() throws Exception {
		Document base = parse("<hibernate-configuration a='1'><session-factory>"
				+ "<property name='x'>1</property><p __id='k' v='1'/><q id='i'/><r/><mapping resource='A'/>"
				+ "</session-factory></hibernate-configuration>");
		Document ext = parse("<hibernate-configuration a='2'><!--note--><session-factory>"
				+ "<property name='x'>2</property><property name='y'>3</property><p __id='k' v='2'/><q id='i' v='3'/>"
				+ "<r><s/></r><mapping resource='B'/></session-factory></hibernate-configuration>");
		// Attributes take the extension's values (a goes from 1 to 2); elements matched by name,
		// __id or id are merged in place (x becomes 2, p and q take v 2 and 3); r gains its child;
		// unmatched elements are appended in extension order (y, then mapping B after A); the
		// comment lands after session-factory.
		HibernateUtil.simpleMergeDoc(base, ext);
		Element sf = (Element)base.getDocumentElement().getElementsByTagName("session-factory").item(0);
		assertEquals("<hibernate-configuration a=\"2\"><session-factory><property name=\"x\">2</property>"
				+ "<p __id=\"k\" v=\"2\"/><q id=\"i\" v=\"3\"/><r><s/></r><mapping resource=\"A\"/>"
				+ "<property name=\"y\">3</property><mapping resource=\"B\"/></session-factory><!--note--></hibernate-configuration>",
				XMLUtil.dumpXML(base.getDocumentElement()));
		// The path lists each ancestor's node name from the document node down.
		assertEquals("/#document/hibernate-configuration/session-factory", HibernateUtil.getNodeFullPath(sf));
		// parseXMLResource reads a class path resource into a DOM document.
		assertEquals("hibernate-configuration", HibernateUtil.parseXMLResource("hibernate.cfg.xml").getDocumentElement().getNodeName());
	}
}
