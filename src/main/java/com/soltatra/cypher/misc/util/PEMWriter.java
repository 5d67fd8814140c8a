/*
 * Extends the Bouncy Castle PEM writer so it also takes this package's request wrapper and ends
 * lines with CRLF.
 */
package com.soltatra.cypher.misc.util;

import com.soltatra.cypher.misc.cert.PKCS10CertificationRequest;

import java.io.IOException;
import java.io.Writer;

import org.bouncycastle.util.io.pem.PemObject;

/**
 * Writes certificates and certification requests in PEM form. Lines end with CRLF on every
 * platform.
 */
public class PEMWriter extends org.bouncycastle.openssl.PEMWriter {
	public PEMWriter(Writer out) {
		super(out);
	}

	/**
	 * @param obj an X509Certificate or a PKCS10CertificationRequest
	 */
	public void writeObject(Object obj) throws IOException {
		if (obj instanceof PKCS10CertificationRequest) {
			// The request goes under the same label PEMReader matches, so written requests read
			// back.
			writeObject(new PemObject("CERTIFICATE REQUEST", ((PKCS10CertificationRequest) obj).getEncoded()));
		} else {
			super.writeObject(obj);
		}
	}

	/**
	 * Replaces BufferedWriter.newLine, which would otherwise write the platform line separator.
	 */
	public void newLine() throws IOException {
		write("\r\n");
	}
}
