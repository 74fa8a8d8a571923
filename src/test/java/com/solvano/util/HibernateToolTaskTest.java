/*
 * Runs the hibernatetool Ant build file from the test resources against a temporary output folder
 * and checks what its default target produces: a schema script and generated Java sources, or a
 * build failure naming a configuration file that does not exist.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HibernateToolTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * User properties are set before configureProject so the build file sees out, cfg and ant.file
	 * while it is parsed; cfg is left unset when null.
	 */
	Project project(String cfg) throws Exception {
		Project p = new Project();
		p.init();
		p.setUserProperty("out", tmp.getRoot().getPath());
		if (cfg != null) p.setUserProperty("cfg", cfg);
		File build = new File(getClass().getResource("/hibernatetool.xml").toURI());
		p.setUserProperty("ant.file", build.getPath());
		ProjectHelper.configureProject(p, build);
		return p;
	}

	@Test
	public void generatesSchemaAndSources() throws Exception {
		Project p = project(null);
		p.executeTarget(p.getDefaultTarget());
		String sql = new String(Files.readAllBytes(new File(tmp.getRoot(), "schema.sql").toPath()), "UTF-8");
		// The pattern pins the columns, their order and types for the PERSON table.
		assertTrue(sql, sql.matches("(?s).*create table PERSON \\(id bigint not null, name varchar\\(255\\), age integer, primary key \\(id\\)\\);.*"));
		String java = new String(Files.readAllBytes(new File(tmp.getRoot(), "com/solvano/util/Person.java").toPath()), "UTF-8");
		assertTrue(java, java.contains("public class Person") && java.contains("public String getName()"));
	}

	@Test
	public void failsOnAMissingConfigurationFile() throws Exception {
		Project p = project(new File(tmp.getRoot(), "none.cfg.xml").getPath());
		try {
			p.executeTarget(p.getDefaultTarget());
			fail();
		} catch (BuildException e) {
			// The failure message must contain the full path of the missing file.
			assertTrue(e.getMessage(), e.getMessage().contains("could not find file: " + new File(tmp.getRoot(), "none.cfg.xml")));
		}
	}
}
