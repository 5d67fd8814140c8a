/*
 * Converts X.509 certificates to and from PEM. encode writes each certificate through a PEMWriter
 * into an in-memory buffer. decode parses every certificate in the bytes with the X.509
 * CertificateFactory from CypherUtil, which is bound to its JCE_NAME provider.
 */
package com.soltatra.cypher.misc.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

public class PEMUtil {
	public PEMUtil() {
	}

	public static byte[] encode(X509Certificate[] certs) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PEMWriter pemWrt = new PEMWriter(new OutputStreamWriter(baos));
			for (X509Certificate xcert : certs) {
				pemWrt.writeObject(xcert);
			}
			// Closing comes before toByteArray, because OutputStreamWriter holds encoded
			// characters in a buffer until it is flushed.
			pemWrt.close();
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new CypherException(ex);
		}
	}

	public static X509Certificate[] decodeX509CertificateArray(byte[] bytes) {
		try {
			InputStream in = new ByteArrayInputStream(bytes);
			CertificateFactory fact = CypherUtil.getCertificateFactory("X.509");
			// A parse failure throws CertificateException, which the catch below wraps in
			// CypherException.
			Collection<? extends Certificate> certscol = fact.generateCertificates(in);
			ArrayList<X509Certificate> retval = new ArrayList<X509Certificate>(certscol.size());
			for (Certificate cert : certscol) {
				retval.add((X509Certificate) cert);
			}
			// The collection keeps the factory's order, so the array lists the certificates as
			// they appear in the input.
			return retval.toArray(new X509Certificate[certscol.size()]);
		} catch (GeneralSecurityException ex) {
			throw new CypherException(ex);
		}
	}
}
