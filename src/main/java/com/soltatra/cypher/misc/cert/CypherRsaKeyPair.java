/*
 * Generates an RSA key pair and a self-signed version 1 X.509 certificate for it, then stores the
 * private key with that certificate as a one-element chain in a KeyStore. The nested Generator
 * collects key size, validity window and subject name through chained setters. generate creates
 * the key pair first, because the certificate needs the pair's public key and is signed with the
 * pair's own private key, so issuer and subject carry the same name. Instances are only created
 * through the Generator.
 */
package com.soltatra.cypher.misc.cert;

import com.soltatra.cypher.misc.util.CypherUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class CypherRsaKeyPair {

    private final KeyPair keyPair;
    private final X509Certificate certificate;

    private CypherRsaKeyPair(KeyPair kp, X509Certificate cert) {
        this.keyPair = kp;
        this.certificate = cert;
    }

    /**
     * If the alias already exists, KeyStore.setKeyEntry replaces its entry. The one-element array
     * makes the self-signed certificate the whole chain.
     */
    public void addToKeyStore(KeyStore ks, char [] passphrase, String alias) throws KeyStoreException {
        ks.setKeyEntry(alias,
                       keyPair.getPrivate(),
                       passphrase,
                       new Certificate[] {certificate});
    }

    public static class Generator {

        private final static int DEFAULT_VALIDITY_PERIOD_IN_YEARS = 50;

        /**
         * Defaults: a 4096-bit key, valid from one day ago until 50 years ahead. Both dates are
         * computed when the Generator is constructed, not when generate runs.
         */
        private int keySize = 4096;
        private Date notBefore = defaultNotBefore();
        private Date notAfter = defaultNotAfter();
        private X500Principal subjectDn;

        public Generator setKeySizeInBits(int keySizeInBits) {
            // Only a lower bound is enforced: 1024 throws here, while 2048 and 4096 are accepted.
            if (keySizeInBits < 2048) {
                throw new IllegalArgumentException("keySizeInBits must be at least 2048 but was " + keySizeInBits);
            }
            this.keySize = keySizeInBits;
            return this;
        }

        public Generator setNotBefore(Date notBefore) {
            this.notBefore = notBefore;
            return this;
        }

        public Generator setNotAfter(Date notAfter) {
            this.notAfter = notAfter;
            return this;
        }

        /**
         * X500Principal parses the name at once, so a malformed name fails here with
         * IllegalArgumentException rather than in generate. There is no default subject: if this
         * is never called, a null subject goes to the certificate generator.
         */
        public Generator setSubjectDistinguishedName(String dn) {
            this.subjectDn = new X500Principal(dn);
            return this;
        }

        public CypherRsaKeyPair generate() throws GeneralSecurityException {
            final KeyPair kp = generateKeyPair();
            final X509Certificate cert = generateCertificate(kp);
            return new CypherRsaKeyPair(kp, cert);
        }

        private X509Certificate generateCertificate(KeyPair kp) throws GeneralSecurityException {
            PublicKey rootKey = kp.getPublic();

            X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();

            // The serial number is the current time in milliseconds.
            certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
            certGen.setNotAfter(notAfter);
            certGen.setNotBefore(notBefore);
            certGen.setPublicKey(rootKey);
            // The key algorithm name is appended, so an RSA key yields "SHA256WithRSA".
            certGen.setSignatureAlgorithm("SHA256With" + rootKey.getAlgorithm());
            certGen.setIssuerDN(subjectDn);
            certGen.setSubjectDN(subjectDn);

            // The root cert is signed with it's own private key.
            PrivateKey sigKey = kp.getPrivate();

            // The signature uses the "TWJCE" provider and the shared secure random source from
            // CypherUtil.
            return certGen.generate(sigKey, "TWJCE", CypherUtil.getSecureRandom());
        }

        private KeyPair generateKeyPair() throws NoSuchAlgorithmException {
            KeyPairGenerator  kpGen = CypherUtil.getKeyPairGenerator("RSA");
            // The same secure random source seeds key generation, at the configured size.
            kpGen.initialize(keySize, CypherUtil.getSecureRandom());
            return kpGen.generateKeyPair();
        }

        private Date defaultNotBefore() {
            GregorianCalendar c = new GregorianCalendar();
            // The start is moved back one day so that a certificate used right away is not
            // rejected as not yet valid by a clock that is slightly behind.
            c.add(Calendar.DAY_OF_YEAR, -1);
            return c.getTime();
        }

        private Date defaultNotAfter() {
            GregorianCalendar c = new GregorianCalendar();
            c.add(Calendar.YEAR, DEFAULT_VALIDITY_PERIOD_IN_YEARS);
            return c.getTime();
        }
    }
}
