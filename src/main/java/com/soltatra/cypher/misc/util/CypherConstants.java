/*
 * Reads crypto configuration by key: a security property wins over a system property of the same
 * key, and that wins over the given default. The entropy settings below are read once, when the
 * class initialises, so later property changes are not seen.
 */
package com.soltatra.cypher.misc.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;

public class CypherConstants {
	public CypherConstants() {
	}

	public static final String DEFAULT_CSPBUNDLE_PATH_KEY = "tw.cypher.csp_bundle_path";
	public static final String DEFAULT_CSPBUNDLE_PASS_KEY = "tw.cypher.csp_bundle_pass";

	static final String ENTROPY_SOURCE_ALGORITHM = getConfigProperty("tw.crypto.entropy_seed_algorithm");
	static final String ENTROPY_SOURCE_PROVIDER = getConfigProperty("tw.crypto.entropy_seed_provider");
	static final String ENTROPY_SOURCE_FILE_PATH = getConfigProperty("tw.crypto.entropy_seed_file_path");
	static final int ENTROPY_SOURCE_FILE_SIZE = getConfigIntProperty("tw.crypto.entropy_seed_file_size", 64);

	static String getConfigProperty(String key) {
		return getConfigProperty(key, null);
	}

	/**
	 * Runs privileged so the lookup can succeed for callers that lack property permission; an
	 * exception from either lookup counts as not set.
	 */
	static String getConfigProperty(final String key, final String def) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				String retval = null;
				try {
					retval = Security.getProperty(key);
				} catch (Exception ex) {
				}
				if (retval == null) {
					try {
						retval = System.getProperty(key);
					} catch (Exception ex) {
					}
				}
				if (retval == null) {
					retval = def;
				}
				return retval;
			}
		});
	}

	static int getConfigIntProperty(String key, int def) {
		int retval = def;
		try {
			// A missing or unparsable value makes parseInt throw, giving def; for example "abc"
			// yields 64 for the file size.
			retval = Integer.parseInt(getConfigProperty(key));
		} catch (Exception ex) {
		}
		return retval;
	}
}
