/*
 * Creates key pairs and issues license certificates. createKeyPair makes the subject's keys, and
 * createCert signs a certificate for them with an issuer's certified key pair. The license data
 * travels in that certificate as one critical extension.
 */
package com.soltatra.cypher.tools.licensegen;

import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;
import com.soltatra.cypher.fips.jce.X509Principal;
import com.soltatra.cypher.misc.cert.X509V3CertificateGenerator;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.tools.tetool.crypto.CertedKeyPair;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Key and certificate helpers of the license generators.
 */
public class LicenseUtil {

    /**
     * A new key pair. The JDK's DSA generator uses fixed parameters, so no fresh parameters are
     * computed for each license.
     */
    public static KeyPair createKeyPair(String alg, int bits, SecureRandom random) throws GeneralSecurityException {
        // Takes the highest-priority provider for alg, not the JCE_NAME provider used for signing
        // in createCert.
        KeyPairGenerator gen = KeyPairGenerator.getInstance(alg);
        gen.initialize(bits, random);
        return gen.generateKeyPair();
    }

    /**
     * A v3 certificate for subjectKey, issued under the issuer certificate's subject and signed
     * with the issuer's key, carrying extOid as a critical extension with the value extValue.
     */
    public static X509Certificate createCert(CertedKeyPair issuer, PublicKey subjectKey, X509Principal subject, SecureRandom random,
            Date notBefore, Date notAfter, byte[] extValue, DERObjectIdentifier extOid) throws GeneralSecurityException {
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        // serial number - positive
        certGen.setSerialNumber(BigInteger.valueOf(Math.abs(random.nextLong())));
        // The issuer name is the issuer certificate's subject, so the new certificate chains to it
        // by name.
        certGen.setIssuerDN(issuer.getCert().getSubjectX500Principal());
        certGen.setNotBefore(notBefore);
        certGen.setNotAfter(notAfter);
        certGen.setSubjectDN(subject);
        certGen.setPublicKey(subjectKey);
        // The issuer key's algorithm picks the signature: an RSA key gives SHA256withRSA and a DSA
        // key gives SHA256withDSA.
        certGen.setSignatureAlgorithm("SHA256with" + issuer.getPrivateKey().getAlgorithm());
        // The extension is critical, so a verifier that does not understand extOid must reject the
        // certificate; extValue must already be DER encoded.
        certGen.addExtension(extOid, true, extValue);
        // Signed with the issuer's private key through the JCE_NAME provider and returned as that
        // provider parses it.
        return certGen.generate(issuer.getPrivateKey(), CypherUtil.JCE_NAME);
    }
}
