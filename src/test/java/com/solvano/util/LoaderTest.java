/*
 * Tests the Start entry point and Loader.exec, which is expected to build a SolvanoClassLoader
 * from the jars under a lib folder, including nested folders but not .svn ones, install it as the
 * context loader, and call a named static method of a named class with the given arguments.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startPrintsTheComponentType() {
		// Standard output is swapped for a buffer and restored in finally, so later tests print
		// normally.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Start.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals(">>> java.lang.Integer" + System.lineSeparator(), bytes.toString());
	}

	/**
	 * Compiles one class into a jar file at path.
	 */
	void jar(String path, String name, String source) throws Exception {
		File src = tmp.newFolder();
		Files.write(new File(src, name + ".java").toPath(), source.getBytes("UTF-8"));
		// getSystemJavaCompiler returns null on a runtime without a compiler, so this needs a JDK;
		// 0 means the compile succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(src, name + ".java").getPath()));
		File jar = new File(tmp.getRoot(), path);
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The class has no package, so it is stored at the jar root.
			out.putNextEntry(new JarEntry(name + ".class"));
			out.write(Files.readAllBytes(new File(src, name + ".class").toPath()));
		}
	}

	@Test
	public void execRunsAMainFromTheJarsUnderLib() throws Exception {
		jar("lib/nested/hello.jar", "Hello", "public class Hello { public static void main(String[] a) { System.setProperty(\"hello\", a[0]); } }");
		// A jar inside a .svn folder must be skipped, checked by Old failing to load.
		jar("lib/.svn/old.jar", "Old", "public class Old { }");
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		try {
			// Hello stores its first argument in a system property, which is how the test sees
			// that main ran with the given array.
			Loader.exec(new File(tmp.getRoot(), "lib"), "Hello", "main", new String[] { "world" });
			assertEquals("world", System.getProperty("hello"));
			assertTrue(Thread.currentThread().getContextClassLoader() instanceof SolvanoClassLoader);
			try {
				Thread.currentThread().getContextClassLoader().loadClass("Old");
				fail();
			} catch (ClassNotFoundException e) {
			}
		} finally {
			// Restored because exec leaves its own loader as the context loader.
			Thread.currentThread().setContextClassLoader(context);
		}
	}
}
