/*
 * Wraps the Bouncy Castle JCE request class. One constructor builds and signs a new request and
 * the other parses DER bytes; both keep the result in one final field that every accessor reads.
 * Signing and the no-argument getPublicKey go through the provider found by CypherUtil.JCE_NAME.
 * getCertificationRequestInfo copies the signed part into fips ASN.1 types, re-encoding the
 * subject and re-parsing the attributes.
 */
package com.soltatra.cypher.misc.cert;

import com.soltatra.cypher.fips.asn1.ASN1InputStream;
import com.soltatra.cypher.fips.asn1.ASN1Set;
import com.soltatra.cypher.fips.asn1.x509.X509Name;
import com.soltatra.cypher.misc.util.CypherUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A PKCS#10 certification request, signed through the TWJCE provider.
 */
public class PKCS10CertificationRequest {
    private final org.bouncycastle.jce.PKCS10CertificationRequest m_request;

    /**
     * Builds and signs a request.
     *
     * @param signatureAlgorithm e.g. SHA256WithRSA
     * @param subject subject of the request
     * @param key public key to certify
     * @param attributes the request attributes, may be null
     * @param signingKey private key of key
     */
    public PKCS10CertificationRequest(String signatureAlgorithm, X500Principal subject, PublicKey key,
                                      ASN1Set attributes, PrivateKey signingKey) throws GeneralSecurityException {
        // The provider is looked up by JCE_NAME and its registered name is passed on, so that
        // provider makes the signature.
        m_request = new org.bouncycastle.jce.PKCS10CertificationRequest(signatureAlgorithm, subject, key,
                attributes, signingKey, CypherUtil.getProvider(CypherUtil.JCE_NAME).getName());
    }

    /**
     * @param bytes the DER encoded request
     */
    public PKCS10CertificationRequest(byte[] bytes) {
        // This only parses the bytes; the signature is checked by verify, not here.
        m_request = new org.bouncycastle.jce.PKCS10CertificationRequest(bytes);
    }

    public byte[] getEncoded() {
        return m_request.getEncoded();
    }

    /**
     * @return true if the request is signed by the private key of its public key
     */
    public boolean verify(String provider) throws GeneralSecurityException {
        return m_request.verify(provider);
    }

    public PublicKey getPublicKey(String provider) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException {
        return m_request.getPublicKey(provider);
    }

    public PublicKey getPublicKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        // Same as getPublicKey(provider), using the name of the JCE_NAME provider.
        return getPublicKey(CypherUtil.getProvider(CypherUtil.JCE_NAME).getName());
    }

    public CertificationRequestInfo getCertificationRequestInfo() {
        // A new info object is built on every call, so the subject and attributes are converted
        // again each time.
        return new CertificationRequestInfo(m_request.getCertificationRequestInfo());
    }

    /**
     * The signed part of the request: subject and attributes.
     */
    public static class CertificationRequestInfo {
        private final X509Name m_subject;
        private final ASN1Set m_attributes;

        private CertificationRequestInfo(org.bouncycastle.asn1.pkcs.CertificationRequestInfo info) {
            // The subject is turned into a primitive and viewed as a sequence so that the fips
            // X509Name can be built from it.
            m_subject = new X509Name(ASN1Sequence.getInstance(info.getSubject().toASN1Primitive()));
            // Attributes are optional in a request, so null stays null instead of becoming an
            // empty set.
            if (info.getAttributes() == null) {
                m_attributes = null;
            } else {
                try {
                    // Encoding the Bouncy Castle set and reading the bytes back through the fips
                    // stream gives the same set as fips objects.
                    m_attributes = (ASN1Set) new ASN1InputStream(new ByteArrayInputStream(
                            info.getAttributes().getEncoded())).readObject();
                } catch (IOException e) {
                    // A read failure becomes unchecked, so the constructor declares no checked
                    // exception; only the cause's message is kept.
                    throw new IllegalArgumentException("can't read attributes: " + e.getMessage());
                }
            }
        }

        public X509Name getSubject() {
            return m_subject;
        }

        /**
         * @return the attributes, fips ASN.1 types throughout; null if the request has none
         */
        public ASN1Set getAttributes() {
            return m_attributes;
        }
    }
}
