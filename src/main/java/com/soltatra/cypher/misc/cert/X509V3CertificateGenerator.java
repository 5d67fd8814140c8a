/*
 * Adapts the Bouncy Castle v3 generator. The setters and addExtension collect fields and
 * extensions on one shared generator. generate then signs them with the given key and returns the
 * certificate as the same provider reads it. The package-private fromProvider is also used by the
 * v1 generator.
 */
package com.soltatra.cypher.misc.cert;

import com.soltatra.cypher.fips.asn1.DEREncodable;
import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;
import com.soltatra.cypher.fips.asn1.x509.X509Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Builds version 3 certificates, with extensions.
 */
public class X509V3CertificateGenerator {
    private final org.bouncycastle.x509.X509V3CertificateGenerator m_gen = new org.bouncycastle.x509.X509V3CertificateGenerator();

    public void setSerialNumber(BigInteger serialNumber) {
        m_gen.setSerialNumber(serialNumber);
    }

    public void setIssuerDN(X500Principal issuer) {
        m_gen.setIssuerDN(issuer);
    }

    public void setSubjectDN(X500Principal subject) {
        m_gen.setSubjectDN(subject);
    }

    /**
     * Takes the fips X509Name form, as returned by a parsed request's
     * CertificationRequestInfo.getSubject, so a request's subject can be copied without
     * conversion.
     */
    public void setSubjectDN(X509Name subject) {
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
     * @throws IllegalArgumentException if an extension of this oid was added already
     */
    public void addExtension(DERObjectIdentifier oid, boolean critical, DEREncodable value) {
        // Values such as ExtendedKeyUsage or the key identifier structures are passed as
        // DEREncodable, and the generator encodes them.
        m_gen.addExtension(oid, critical, value);
    }

    /**
     * @param value the DER encoded extension value
     * @throws IllegalArgumentException if an extension of this oid was added already
     */
    public void addExtension(DERObjectIdentifier oid, boolean critical, byte[] value) {
        // The bytes are taken as the value that is already encoded; LicenseUtil.createCert passes
        // its extension data this way.
        m_gen.addExtension(oid, critical, value);
    }

    /**
     * Signs the certificate with key through the named provider.
     *
     * @return the certificate, as that provider's X.509 CertificateFactory reads it
     */
    public X509Certificate generate(PrivateKey key, String provider) throws GeneralSecurityException {
        return fromProvider(m_gen.generate(key, provider), provider);
    }

    static X509Certificate fromProvider(X509Certificate cert, String provider) throws GeneralSecurityException {
        CertificateFactory fact = CertificateFactory.getInstance("X.509", provider);
        // Encoding and parsing again makes the returned object the named provider's own
        // X509Certificate class, with the same DER bytes.
        return (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }
}
