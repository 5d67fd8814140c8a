/*
 * Exposes the nested JarSigUtil signer under its own name; both constructors pass their arguments
 * straight through (a store path, password and alias, or an alias, key and chain).
 */
package com.soltatra.cypher.misc.util;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class JarSigner extends JarSigUtil.JarSigner {
	public JarSigner(String storepath, char[] storepass, String alias) {
		super(storepath, storepass, alias);
	}

	public JarSigner(String alias, PrivateKey privateKey, X509Certificate[] certChain) {
		super(alias, privateKey, certChain);
	}
}
