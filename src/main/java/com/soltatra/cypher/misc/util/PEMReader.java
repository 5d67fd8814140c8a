/*
 * Reads one PEM block per call and turns it into a certificate or a certification request
 * according to its type label; the Bouncy Castle reader supplies the blocks.
 */
package com.soltatra.cypher.misc.util;

import com.soltatra.cypher.misc.cert.PKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Reads PEM certificates (through the TWJCE provider) and certification requests.
 */
public class PEMReader extends PemReader {
	public PEMReader(Reader reader) {
		super(reader);
	}

	/**
	 * @return the next X509Certificate or PKCS10CertificationRequest; null at the end
	 * @throws IOException on a PEM object of another type, or one that cannot be read
	 */
	public Object readObject() throws IOException {
		PemObject obj = readPemObject();
		if (obj == null) {
			return null;
		}
		// Labels are compared exactly, case included, and the certificate bytes are parsed by
		// CypherUtil's X.509 factory.
		if (obj.getType().equals("CERTIFICATE")) {
			try {
				return CypherUtil.getCertificateFactory("X.509").generateCertificate(
						new ByteArrayInputStream(obj.getContent()));
			} catch (GeneralSecurityException e) {
				throw new IOException("problem parsing cert: " + e, e);
			}
		}
		if (obj.getType().equals("CERTIFICATE REQUEST")) {
			// The local request class is used, and its signature is not checked here.
			return new PKCS10CertificationRequest(obj.getContent());
		}
		// Any other label throws, so a loop reading until null stops at the first unknown block.
		throw new IOException("unrecognised object: " + obj.getType());
	}
}
