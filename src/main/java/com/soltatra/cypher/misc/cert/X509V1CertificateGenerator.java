/*
 * Adapts the Bouncy Castle v1 certificate generator. Each setter fills one field of the
 * certificate on a single shared generator, and generate signs the result. A v1 certificate has no
 * optional fields besides these, so every setter is needed before generate.
 */
package com.soltatra.cypher.misc.cert;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Builds version 1 certificates (no extensions), such as self-signed roots.
 */
public class X509V1CertificateGenerator {
    /**
     * Holds every value set so far between calls, until generate uses them.
     */
    private final org.bouncycastle.x509.X509V1CertificateGenerator m_gen = new org.bouncycastle.x509.X509V1CertificateGenerator();

    public void setSerialNumber(BigInteger serialNumber) {
        m_gen.setSerialNumber(serialNumber);
    }

    public void setIssuerDN(X500Principal issuer) {
        m_gen.setIssuerDN(issuer);
    }

    public void setSubjectDN(X500Principal subject) {
        m_gen.setSubjectDN(subject);
    }

    public void setNotBefore(Date date) {
        m_gen.setNotBefore(date);
    }

    public void setNotAfter(Date date) {
        m_gen.setNotAfter(date);
    }

    public void setPublicKey(PublicKey key) {
        m_gen.setPublicKey(key);
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        m_gen.setSignatureAlgorithm(signatureAlgorithm);
    }

    /**
     * Signs the certificate with key through the named provider.
     *
     * @return the certificate, as that provider's X.509 CertificateFactory reads it
     */
    public X509Certificate generate(PrivateKey key, String provider, SecureRandom random)
            throws GeneralSecurityException {
        // The random source is passed to the signer, and the shared helper in
        // X509V3CertificateGenerator re-parses the result through the same provider's
        // CertificateFactory.
        return X509V3CertificateGenerator.fromProvider(m_gen.generate(key, provider, random), provider);
    }
}
