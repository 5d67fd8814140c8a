/*
 * Marks the Bouncy Castle subject key identifier as DEREncodable so it can be passed to
 * X509V3CertificateGenerator.addExtension; the superclass computes the identifier.
 */
package com.soltatra.cypher.misc.cert.extension;

import com.soltatra.cypher.fips.asn1.DEREncodable;

import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * The subject key identifier extension value: the SHA-1 hash of the subject's public key.
 */
public class SubjectKeyIdentifierStructure extends org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure
        implements DEREncodable {

    public SubjectKeyIdentifierStructure(PublicKey pubKey) throws InvalidKeyException {
        super(pubKey);
    }
}
