/*
 * Helpers that turn a UTF-8 key=value file into a Properties object and print a Properties object
 * to standard output sorted by key. Both methods are static and share no state. The class only
 * prepares the environment once, on first use, before either method runs.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.space.tools.config.util.ConfStreamUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Various methods for converting between files and Properties
 */
class ConfigUtils {

	static {
		// Runs once, when the class is first initialised, so the setup is done before any method
		// below can be called.
		LegacyBCUtil.setupEnvironment();
	}

	
	/**
	 * Dump a Properties object in sorted order.
	 *
	 * @param props Properties to be dumped.
	 */
	public static void dumpProperties(final Properties props) {
		//Properties aren't sorted, so create a TreeMap
		//that shouldbe sorted.
		// HACK - Properties implements Map<Object,Object>
		final TreeMap<Object, Object> sortedProps = new TreeMap<Object, Object>();
		// TreeMap orders entries by the keys' natural order, so every key must be comparable with
		// the others; mixed key types make putAll throw ClassCastException.
		sortedProps.putAll(props);

		System.out.println("----- properties : begin -----");
		final Iterator i = sortedProps.keySet().iterator();
		while (i.hasNext()) {
			final Object key = i.next();
			// Values come from the sorted copy, so a later change to props does not alter what
			// this loop prints.
			System.out.println(key + "=" + sortedProps.get(key));
		}
		System.out.println("----- properties : end -----");
	}

	/**
	 * Put the contents of configfile into the given properties object
	 *
	 * @param configfile the file to use to find the properties
	 * @throws IOException if problem reading file
	 * @return the set of properties read from the configfile
	 */
	public static Properties fileToProperties(final String configfile) throws IOException {
		final Properties retval = new Properties();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(configfile), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// The line is split at its first '=' only: "a=b=c" gives key "a" and value "b=c".
				// Unlike Properties.load, there is no trimming, escape handling or comment
				// handling.
				final int eqIdx = line.indexOf('=');
				// A line with no '=' (-1) or starting with '=' (0) is skipped, so blank lines and
				// "=x" add nothing; a later duplicate key replaces the earlier value.
				if (eqIdx > 0) {
					final String key = line.substring(0, eqIdx);
					final String val = line.substring(eqIdx+1, line.length());
					retval.setProperty(key, val);
				}
			}
		} finally {
			// Runs even when opening or reading throws, so the reader is released on every path.
			ConfStreamUtil.close(reader);
		}
		return retval;
	}
}
