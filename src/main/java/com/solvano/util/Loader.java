/*
 * Gathers every file under a directory tree, skipping .svn paths, into a SolvanoClassLoader, then
 * loads the named class and calls its static String-array method.
 */
package com.solvano.util;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class Loader
{
	public static void exec(final File lib, final String className, final String methodName, final String[] args) throws Exception
	{
		final List<File> libraries = new LinkedList<File>();
		{
			final LinkedList<File> stack = new LinkedList<File>();
			stack.add(lib);
			while (!stack.isEmpty()) {
				final File file = stack.removeLast();
				// Both separator forms are checked so the filter works on Unix and Windows paths.
				if ((file.getAbsolutePath().indexOf("/.svn/") == -1)&&(file.getAbsolutePath().indexOf("\\.svn\\") == -1)) {
					if (file.isFile()) {
						libraries.add(file);
					}
					else
						if (file.isDirectory()) {
							final File[] files = file.listFiles();
							for (int i = 0, count = files.length; i < count; i++) {
								stack.add(files[i]);
							}
						}
				}
			}
		}
		final ClassLoader classLoader = new SolvanoClassLoader(null, Thread.currentThread().getContextClassLoader(), libraries);
		final Class<?> main = classLoader.loadClass(className);
		Thread.currentThread().setContextClassLoader(classLoader);
		// The Object array passes args as the one parameter; the null target requires a static
		// method.
		main.getMethod(methodName, new Class[] { String[].class }).invoke(null, new Object[]{args});
	}
}
