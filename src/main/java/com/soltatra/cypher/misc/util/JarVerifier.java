/*
 * Exposes the nested JarSigUtil verifier under its own name, passing the certificate through.
 */
package com.soltatra.cypher.misc.util;

import java.security.cert.X509Certificate;

public class JarVerifier extends JarSigUtil.JarVerifier {
	public JarVerifier(X509Certificate cert) {
		super(cert);
	}
}
