/*
 * Builds session factories from files rather than class path names: writing processed
 * configuration and mappings to a folder, reading mappings beside the configuration file with
 * transactions left to the caller, and building from a ready Configuration.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each build here replaces the default factory, so these run apart from HibernateUtilTest.
 */
public class HibernateUtilFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Turns a test resource into a File, which works only while resources sit in a directory, not
	 * a jar.
	 */
	File resource(String name) throws Exception {
		return new File(getClass().getClassLoader().getResource(name).toURI());
	}

	@Test
	public void writesProcessedFilesToGenDir() throws Exception {
		File gen = tmp.newFolder();
		// With a gen folder the build writes files but leaves the registered default factory as it
		// was, checked by identity before and after.
		Object built = HibernateUtil.hsfMap.get("");
		HibernateUtil.buildSessionFactory(resource("hibernate.cfg.xml"), gen);
		assertSame(built, HibernateUtil.hsfMap.get(""));
		String cfg = new String(Files.readAllBytes(new File(gen, "hibernate.cfg.xml").toPath()), "UTF-8");
		// The written configuration keeps its XML declaration and DOCTYPE and refers to the Member
		// mapping by resource path.
		assertTrue(cfg, cfg.matches("(?s)<\\?xml[^>]*\\?>\\s*<!DOCTYPE hibernate-configuration .*<mapping resource=\"com/solvano/util/Member.hbm.xml\"/>.*"));
		String member = new String(Files.readAllBytes(new File(gen, "com/solvano/util/Member.hbm.xml").toPath()), "UTF-8");
		// The written Member mapping keeps the D_ columns, and no dialect attribute or X_ or O_
		// column remains.
		assertTrue(member, member.matches("(?s)<\\?xml[^>]*\\?>\\s*<!DOCTYPE hibernate-mapping .*D_NAME.*D_AGE.*"));
		assertFalse(member, member.contains("dialect=") || member.contains("X_NAME") || member.contains("O_NAME"));
		assertTrue(new File(gen, "com/solvano/util/Person.hbm.xml").isFile());
	}

	@Test
	public void readsMappingsBesideTheFileAndTxMode0() throws Exception {
		String cfg = new String(Files.readAllBytes(resource("hibernate-reports.cfg.xml").toPath()), "UTF-8");
		File conf = tmp.newFile("hibernate.cfg.xml");
		// Transaction mode 0 and an extra mapping named without a directory are injected, to check
		// that the mapping is read from beside the configuration file.
		Files.write(conf.toPath(), cfg.replace("<session-factory>",
				"<session-factory><property name=\"scutil.txmode\">0</property><mapping resource=\"Extra.hbm.xml\"/>").getBytes("UTF-8"));
		Files.write(tmp.newFile("Extra.hbm.xml").toPath(), ("<hibernate-mapping><class name=\"com.solvano.util.Person\" entity-name=\"Extra\""
				+ " polymorphism=\"explicit\"><id name=\"id\" type=\"long\"><generator class=\"increment\"/></id></class></hibernate-mapping>").getBytes("UTF-8"));
		HibernateUtil.buildSessionFactory(conf);
		Session s = HibernateUtil.getSession();
		// Under mode 0 getSession starts no transaction; the caller begins one.
		assertFalse(s.getTransaction().isActive());
		HibernateUtil.beginTransaction();
		assertTrue(s.getTransaction().isActive());
		s.save("Extra", new Person());
		HibernateUtil.commitTransaction();
		HibernateUtil.closeSession();
		// The save was committed through the explicitly begun transaction, so a fresh session
		// finds one row.
		assertEquals(1, HibernateUtil.getSession().createQuery("from Extra").list().size());
		HibernateUtil.closeSession();

		// Pointing the Person mapping at an absent file must fail the build, with the resource
		// named by its package path.
		Files.write(conf.toPath(), cfg.replace("Person.hbm.xml", "Missing.hbm.xml").getBytes("UTF-8"));
		try {
			HibernateUtil.buildSessionFactory(conf);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Resource 'com/solvano/util/Missing.hbm.xml' does not exist.", e.getMessage());
		}
	}

	@Test
	public void buildsFromAConfiguration() {
		// The getSession query at the end expects to see the row saved here, so this factory
		// becomes the one getSession uses.
		Session s = HibernateUtil.buildSessionFactory(new Configuration().configure("/hibernate-reports.cfg.xml")).openSession();
		s.save(new Person());
		// Committed without an explicit begin on the opened session.
		s.getTransaction().commit();
		s.close();
		assertEquals(1, HibernateUtil.getSession().createQuery("from Person").list().size());
	}
}
