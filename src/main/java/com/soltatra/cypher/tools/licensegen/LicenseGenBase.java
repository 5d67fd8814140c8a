/*
 * Holds output helpers shared by the license generators.
 */
package com.soltatra.cypher.tools.licensegen;

import com.soltatra.cypher.misc.util.PEMUtil;

import java.io.PrintStream;
import java.security.cert.X509Certificate;

/**
 * Base of the license generators.
 */
public class LicenseGenBase {

    /**
     * Writes the certificate to the stream in PEM form, which CertificateFactory reads back.
     */
    public void exportCert(X509Certificate cert, PrintStream stream) {
        // PEMUtil encodes a one-element array, so exactly one certificate block is written, and
        // the flush pushes it out at once.
        byte[] pem = PEMUtil.encode(new X509Certificate[] { cert });
        stream.write(pem, 0, pem.length);
        stream.flush();
    }
}
