/*
 * Builds a named URL class loader whose search path is a list of library files, each turned into a
 * URL before the superclass constructor runs.
 */
package com.solvano.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Loads classes from the given library files, after the parent.
 */
public class SolvanoClassLoader extends URLClassLoader
{
	public SolvanoClassLoader(final String name, final ClassLoader parent, final List<File> libraries) throws MalformedURLException
	{
		super(name, toURLs(libraries), parent);
	}

	/**
	 * Static so it can run inside the super call; the URLs keep the list's order, which sets the
	 * order of the search path.
	 */
	protected static URL[] toURLs(final List<File> libraries) throws MalformedURLException
	{
		final URL[] urls = new URL[libraries.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = libraries.get(i).toURI().toURL();
		}
		return urls;
	}
}
