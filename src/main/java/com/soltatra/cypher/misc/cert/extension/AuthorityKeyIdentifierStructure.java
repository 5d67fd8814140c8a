/*
 * Adds the DEREncodable marker to the Bouncy Castle authority key identifier so the value can go
 * straight to X509V3CertificateGenerator.addExtension; the superclass builds it from the issuer's
 * certificate.
 */
package com.soltatra.cypher.misc.cert.extension;

import com.soltatra.cypher.fips.asn1.DEREncodable;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

/**
 * The authority key identifier extension value for certificates issued by a CA certificate.
 */
public class AuthorityKeyIdentifierStructure extends org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure
        implements DEREncodable {

    /**
     * @param certificate the issuer's certificate: its subject key identifier, else its key, its
     *            issuer and serial number
     */
    public AuthorityKeyIdentifierStructure(X509Certificate certificate) throws CertificateParsingException {
        super(certificate);
    }
}
