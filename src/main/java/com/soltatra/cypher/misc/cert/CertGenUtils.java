/*
 * Creates RSA key pairs, self-signed certificates, certificates signed by a CA key, and PKCS#10
 * requests, and writes the results into a KeyStore. The full path is the six-argument
 * createKeyPair. It stores a key pair with a self-signed version 1 certificate at an alias. If an
 * issuer alias is given, generateCSR then turns that entry into a PEM request, processCSR verifies
 * it and signs a version 3 certificate with the issuer's key, and importCertificate puts the
 * returned chain back under the alias that has the matching public key. Every generator helper
 * takes its serial from the millisecond clock and its dates from setStartAndEndValidity; the
 * caller must still set any missing subject and then sign.
 */
package com.soltatra.cypher.misc.cert;

import com.soltatra.cypher.fips.asn1.ASN1Set;
import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;
import com.soltatra.cypher.fips.asn1.DEROctetString;
import com.soltatra.cypher.fips.asn1.DERSet;
import com.soltatra.cypher.fips.asn1.pkcs.PKCSObjectIdentifiers;
import com.soltatra.cypher.fips.asn1.x509.BasicConstraints;
import com.soltatra.cypher.fips.asn1.x509.KeyUsage;
import com.soltatra.cypher.fips.asn1.x509.X509Extension;
import com.soltatra.cypher.fips.asn1.x509.X509Extensions;
import com.soltatra.cypher.fips.asn1.x509.X509Name;
import com.soltatra.cypher.fips.jce.X509Principal;
import com.soltatra.cypher.misc.asn1.pkcs.Attribute;
import com.soltatra.cypher.misc.asn1.x509.ExtendedKeyUsage;
import com.soltatra.cypher.misc.asn1.x509.KeyPurposeId;
import com.soltatra.cypher.misc.cert.extension.AuthorityKeyIdentifierStructure;
import com.soltatra.cypher.misc.cert.extension.SubjectKeyIdentifierStructure;
import com.soltatra.cypher.misc.util.CypherException;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.PEMReader;
import com.soltatra.cypher.misc.util.PEMUtil;
import com.soltatra.cypher.misc.util.PEMWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * Helpers for generating keys, certificates and certificate signing requests.
 *
 */
public class CertGenUtils
{
    /**
     * Maximum lifespan of certificates:
     */
    public static final int VALIDITY_PERIOD_IN_YEARS = 50;

    /**
     * The size of the key generated for each certificate:
     */
    public static final int RSA_KEY_SIZE = 2048;

    /**
     * Generates a self-signed certificate for the given key pair.
     *
     * @param pair key pair to certify and sign with
     * @param subjectDN subject and issuer name of the certificate
     * @return a one-element array holding the certificate
     */
    public static X509Certificate[] genCert( KeyPair pair, String subjectDN) throws GeneralSecurityException
    {
        // create root certificate
        X509V1CertificateGenerator certGen = generateRootCert(pair.getPublic());
        // X500Principal parses the DN string and throws IllegalArgumentException if it is
        // malformed. Using the same principal as issuer and subject makes the certificate
        // self-signed.
        X500Principal subjDN = new X500Principal(subjectDN);
        certGen.setIssuerDN(subjDN);
        certGen.setSubjectDN(subjDN);
        PrivateKey sigKey = pair.getPrivate();
        // The certificate is signed with the private half of the same pair that supplied the
        // public key, through the "TWJCE" provider.
        X509Certificate certificate = certGen.generate(sigKey, "TWJCE",
                CypherUtil.getSecureRandom());
        // It is wrapped in an array so that createKeyPair can pass it directly as the chain to
        // KeyStore.setKeyEntry.
        X509Certificate[] retval = new X509Certificate[1];
        retval[0] = certificate;
        return retval;
    }

    /**
     * Prepares a version 1 certificate generator for the given key.
     *
     * @param rootKey public key of the certificate
     * @return the generator, without subject and issuer set
     */
    public static X509V1CertificateGenerator generateRootCert(PublicKey rootKey) throws GeneralSecurityException
    {
        // A version 1 generator cannot carry extensions, so this certificate has no key
        // identifiers and no basic constraints.
        X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
        // The serial is the current time in milliseconds, so two certificates created in the same
        // millisecond get equal serials.
        certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        setStartAndEndValidity(certGen);
        certGen.setPublicKey(rootKey);
        // The algorithm name is built from the key's own algorithm; an RSA key gives
        // "SHA256WithRSA".
        certGen.setSignatureAlgorithm("SHA256With" + rootKey.getAlgorithm());
        return certGen;
    }

    /**
     * Passes true, so the certificate gets BasicConstraints built from the path length 0 instead
     * of the plain non-CA form.
     */
    public static X509V3CertificateGenerator generateIntermediateCert(PublicKey intKey,
                                                                X509Certificate caCert) throws GeneralSecurityException
    {
        return generateNonRootCert(intKey, caCert, true);
    }

    /**
     * Passes false, so the certificate gets BasicConstraints(false), the non-CA form.
     */
    public static X509V3CertificateGenerator generateEndEntityCert(PublicKey entityKey,
                                                               X509Certificate caCert) throws GeneralSecurityException
    {
        return generateNonRootCert(entityKey, caCert, false);
    }

    /**
     * Weak digests are replaced by SHA-256 with the same key algorithm; otherwise the parent's
     * signature algorithm is kept.
     */
    static String getSignatureAlgorithm(String parentAlgoRaw)
    {
        // Upper-casing is only used for matching. When no weak digest is found, the caller's
        // string is returned unchanged, casing included; "SHA384withECDSA" comes back as is.
        String parentAlgorithm = parentAlgoRaw.toUpperCase();
        if (parentAlgorithm.contains("SHA1") || parentAlgorithm.contains("MD5")
            || parentAlgorithm.contains("MD2"))
        {
            // RSA is tested before ECDSA, and anything that is neither falls to DSA. For example,
            // "SHA1withRSA" becomes "SHA256WithRSA" and "SHA1withDSA" becomes "SHA256WithDSA".
            if (parentAlgorithm.contains("RSA"))
            {
                return "SHA256WithRSA";
            }
            else if (parentAlgorithm.contains("ECDSA"))
            {
                return "SHA256WithECDSA";
            }
            else
            {
                return "SHA256WithDSA";
            }
        }
        return parentAlgoRaw;
    }

    public static X509V3CertificateGenerator generateNonRootCert(PublicKey entityKey,
                                                                X509Certificate caCert,
                                                                boolean intNotEnd) throws GeneralSecurityException
    {
        // Chosen first so that it can be added as the last extension, marked critical.
        BasicConstraints basicConstraints = intNotEnd ? new BasicConstraints(0) : new BasicConstraints(
                false);
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        // The issuer is the CA certificate's subject, which links the new certificate to the CA.
        // The subject is left unset here; processCSR fills it in from the request.
        certGen.setIssuerDN(caCert.getSubjectX500Principal());
        setStartAndEndValidity(certGen);
        certGen.setPublicKey(entityKey);
        // Follows the CA certificate's own signature algorithm, with weak digests raised to
        // SHA-256. The CA key that later signs must support the result.
        certGen.setSignatureAlgorithm(getSignatureAlgorithm(caCert.getSigAlgName()));
        // The authority key identifier comes from the CA certificate and the subject key
        // identifier from the new key. Both are non-critical.
        certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                             new AuthorityKeyIdentifierStructure(caCert));
        certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                                                                  new SubjectKeyIdentifierStructure(
                                         entityKey));
        certGen.addExtension(X509Extensions.BasicConstraints, true, basicConstraints);

        return certGen;
    }

    /**
     * Prepares a self-signed server certificate generator.
     *
     * @param rootKey public key of the certificate
     * @param subjID subject and issuer name
     * @return the generator
     */
    public static X509V3CertificateGenerator generateSelfSignedCert(PublicKey rootKey,
                                                              String subjID) throws GeneralSecurityException
    {
        // Unlike genCert, this builds a version 3 certificate, so it can carry extensions.
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        X500Principal princ = new X500Principal(subjID);
        certGen.setSubjectDN(princ);
        certGen.setIssuerDN(princ);
        setStartAndEndValidity(certGen);
        certGen.setPublicKey(rootKey);
        // The algorithm is fixed, so the key that signs this generator's output must be an RSA
        // key.
        certGen.setSignatureAlgorithm("SHA256WithRSA");
        // No authority key identifier is added, because issuer and subject are the same.
        certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(rootKey));
        certGen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
        // Critical key usage limits the key to digital signatures and key encipherment. Critical
        // extended key usage limits it to server authentication, and BasicConstraints(false) marks
        // it as not a CA.
        certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature |
                                                                     KeyUsage.keyEncipherment));
        certGen.addExtension(X509Extensions.ExtendedKeyUsage, true,
                             new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        return certGen;
    }

    public static KeyPair generateRSAKeyPair() throws GeneralSecurityException
    {
        // generate our keypair
        KeyPairGenerator kpGen = CypherUtil.getKeyPairGenerator("RSA");
        // Both the generator and the random source come from CypherUtil, and the modulus is
        // RSA_KEY_SIZE bits.
        kpGen.initialize(RSA_KEY_SIZE, CypherUtil.getSecureRandom());
        return kpGen.generateKeyPair();
    }

    public static X509Name convertName( X500Principal name)
    {
        try
        {
            // Re-parses the principal's DER encoding; an encoding that cannot be read is reported
            // as IllegalArgumentException.
            return new X509Principal(name.getEncoded());
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("can't convert name");
        }
    }

    /**
     * notBefore is 24 hours before now, and notAfter is VALIDITY_PERIOD_IN_YEARS after that start.
     * Called at noon on a given day, the certificate is valid from noon the previous day until
     * noon on that previous day 50 years later.
     */
    private static void setStartAndEndValidity( X509V1CertificateGenerator certGen)
    {
        GregorianCalendar cal = new GregorianCalendar();
        // Back-dating by one day keeps the certificate valid for a peer whose clock runs up to a
        // day behind.
        cal.add(Calendar.HOUR, -24);
        certGen.setNotBefore(cal.getTime());
        cal.add(Calendar.YEAR, VALIDITY_PERIOD_IN_YEARS);
        certGen.setNotAfter(cal.getTime());
    }

    /**
     * Identical to the version 1 overload, needed because the shown code gives the two generator
     * classes no shared type.
     */
    private static void setStartAndEndValidity( X509V3CertificateGenerator certGen)
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.HOUR, -24);
        certGen.setNotBefore(cal.getTime());
        cal.add(Calendar.YEAR, VALIDITY_PERIOD_IN_YEARS);
        certGen.setNotAfter(cal.getTime());
    }

    /**
     * Generates a key only when the alias has no certificate chain. An existing entry is left
     * untouched and false is returned; true means a new entry was stored.
     */
    public static boolean createKeyPair(KeyStore ks, char[] passphrase, String alias,
                                        String subjectDN)
    {
        boolean retval = false;
        try
        {
            Certificate[] chain = ks.getCertificateChain(alias);
            if (chain == null)
            {
                // We do not have this element, generate!
                KeyPair kpair = CertGenUtils.generateRSAKeyPair();
                chain = CertGenUtils.genCert(kpair, subjectDN);
                // Stores the key under the passphrase with the one-element chain. Only the
                // in-memory KeyStore changes; saving it to disk is the caller's job.
                ks.setKeyEntry(alias, kpair.getPrivate(), passphrase, chain);
                retval = true;
            }
        }
        catch (GeneralSecurityException e)
        {
            // Failures from key generation or the key store are rethrown unchecked as
            // CypherException.
            throw new CypherException(e);
        }
        return retval;
    }

    /**
     * Builds a PEM encoded CSR for the key at the given alias, requesting
     * client or server key usage extensions.
     *
     * @param ks key store holding the key
     * @param passphrase key passphrase
     * @param alias alias of the key
     * @param client true for client authentication, false for server authentication
     * @return the PEM encoded CSR
     */
    public static byte[] generateCSR(KeyStore ks, char[] passphrase,
                                     String alias, boolean client) throws GeneralSecurityException, IOException
    {
        // Client requests ask for digitalSignature with clientAuth. Server requests ask for
        // digitalSignature, keyEncipherment and keyAgreement with serverAuth. All of these are
        // marked critical.
        if (client)
        {
            // 1.2.840.113549.1.9.14
            // 2.5.29.15
            // build the key usage extension:

            Vector oids = new Vector();
            // The two vectors are parallel: the value at index i is the extension for the oid at
            // index i, so each pair of adds must stay in step.
            Vector values = new Vector();

            oids.add(X509Extensions.KeyUsage);
            values.add(new X509Extension(true, new DEROctetString(new KeyUsage(KeyUsage.digitalSignature))));

            oids.add(X509Extensions.ExtendedKeyUsage);
            values.add(new X509Extension(true, new DEROctetString(
                    new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))));

            X509Extensions extensions = new X509Extensions(oids, values);

            // The extensions are wrapped in a set as the PKCS#9 extensionRequest attribute;
            // processCSR reads object 0 of that set back.
            Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(
                    extensions));
            return generateCSR(ks, passphrase, alias, new DERSet(attribute));
        }
        else
        {
            Vector oids = new Vector();
            Vector values = new Vector();

            oids.add(X509Extensions.KeyUsage);
            values.add(new X509Extension(true, new DEROctetString(
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement))));

            oids.add(X509Extensions.ExtendedKeyUsage);
            values.add(new X509Extension(true, new DEROctetString(
                    new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))));

            X509Extensions extensions = new X509Extensions(oids, values);

            Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(
                    extensions));
            return generateCSR(ks, passphrase, alias, new DERSet(attribute));
        }

    }

    /**
     * Builds a PEM encoded CSR for the key at the given alias with the given attributes.
     *
     * @param ks key store holding the key
     * @param passphrase key passphrase
     * @param alias alias of the key
     * @param derset attributes of the request
     * @return the PEM encoded CSR
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static byte[] generateCSR(KeyStore ks, char[] passphrase,
                                     String alias, DERSet derset) throws GeneralSecurityException, IOException
    {
        // The key is read with the same passphrase that protects the entry. KeyStore.getKey
        // returns null if the alias does not exist.
        PrivateKey key = (PrivateKey) ks.getKey(alias, passphrase);

        X509Certificate oldCert = (X509Certificate) ks.getCertificate(alias);
        if (oldCert == null)
        {
            System.out.println("Going the long way to find cert for: " + alias); //$NON-NLS-1$
            // Fallback: the leaf certificate is taken from position 0 of the chain.
            oldCert = (X509Certificate) ks.getCertificateChain(alias)[0];
        }
        // The request reuses the old certificate's signature algorithm, subject and public key,
        // and is signed with the matching private key, so processCSR can verify it.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(oldCert.getSigAlgName(),
                oldCert.getSubjectX500Principal(), oldCert.getPublicKey(), derset, key);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PEMWriter pemWrt = new PEMWriter(new OutputStreamWriter(baos));
        pemWrt.writeObject(csr);
        // Closing flushes the writer into baos; reading the bytes before this could return
        // incomplete PEM.
        pemWrt.close();
        return baos.toByteArray();
    }

    /**
     * Verifies a PEM encoded CSR and issues a certificate for it signed by the CA key.
     *
     * @param ks key store holding the CA key
     * @param passphrase key passphrase
     * @param caKeyAlias alias of the CA key
     * @param serializedCSR the PEM encoded CSR
     * @param chainend true for an end entity certificate, false for an intermediate one
     * @return the issued certificate followed by the CA chain
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static X509Certificate[] processCSR(KeyStore ks, char[] passphrase, String caKeyAlias,
                                               byte[] serializedCSR, boolean chainend) throws GeneralSecurityException,
            IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(serializedCSR);
        PEMReader pemRed = new PEMReader(new InputStreamReader(bais));
        // Only the first PEM object is read. It must be a PKCS#10 request, or the cast throws
        // ClassCastException.
        PKCS10CertificationRequest request = (PKCS10CertificationRequest) pemRed.readObject();
        pemRed.close();
        PrivateKey caKey = (PrivateKey) ks.getKey(caKeyAlias, passphrase);
        Certificate[] caChain = ks.getCertificateChain(caKeyAlias);
        // Element 0 of the CA chain is the CA's own certificate. It supplies the issuer name, the
        // authority key identifier and the signature algorithm.
        X509Certificate caCert = (X509Certificate) caChain[0];
        // Certify this Cert:
        // if it verifies, generate the certificate and add the extensions:
        if (request.verify("TWJCE"))
        {
        	X509V3CertificateGenerator certGen = chainend ? 
            		generateEndEntityCert(request.getPublicKey("TWJCE"), caCert)
            		: generateIntermediateCert(request.getPublicKey("TWJCE"), caCert);
            // The subject comes from the request, not from the CA, filling the gap that
            // generateNonRootCert leaves.
            certGen.setSubjectDN(request.getCertificationRequestInfo().getSubject());
            ASN1Set attributes = request.getCertificationRequestInfo().getAttributes();

            // Attributes may be absent, so the null test is part of the loop condition.
            for (int ii = 0; attributes != null && ii != attributes.size(); ii++)
            {
                Attribute attr = Attribute.getInstance(attributes.getObjectAt(ii));

                if (attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
                {
                    // Only the first value of the extensionRequest attribute is read.
                    X509Extensions extensions = X509Extensions.getInstance(attr.getAttrValues().getObjectAt(0));

                    Enumeration e = extensions.oids();
                    while (e.hasMoreElements())
                    {
                        DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
                        if (oid.equals(X509Extensions.BasicConstraints)
                            || oid.equals(X509Extensions.AuthorityKeyIdentifier)
                            || oid.equals(X509Extensions.SubjectKeyIdentifier))
                        {
                            // these are set by the issuer, not by the requester
                            continue;
                        }
                        X509Extension ext = extensions.getExtension(oid);
                        try
                        {
                            // Every other requested extension is copied with the requester's
                            // criticality flag, for example the KeyUsage and ExtendedKeyUsage
                            // written by generateCSR.
                            certGen.addExtension(oid, ext.isCritical(), ext.getValue().getOctets());
                        }
                        catch (IllegalArgumentException e2)
                        {
                            // An extension that the generator rejects is printed and left out, and
                            // issuance continues without it.
                            System.out.println("Caught exception: " + e2.getMessage()); //$NON-NLS-1$
                        }
                    }
                }
            }
            X509Certificate issuedCert = certGen.generate(caKey,
                    "TWJCE");
            // The issued certificate goes first, followed by the whole CA chain; a CA chain of
            // length 2 gives a result of length 3.
            X509Certificate[] issuedChain = new X509Certificate[caChain.length + 1];
            issuedChain[0] = issuedCert;
            System.arraycopy(caChain, 0, issuedChain, 1, caChain.length);
            return issuedChain;
        }
        else
        {
            // A request that fails verification is never signed.
            throw new CypherException("CSR failed to verify!"); //$NON-NLS-1$
        }
    }

    /**
     * Imports the passed in certificate chain. If no private key is stored at the alias,
     * only the certificate entry is set.
     * Assumes the certificate passed in matches the private key stored in the specified alias.
     *
     * @param ks
     * @param passphrase
     * @param alias
     * @param serializedCert
     */
    public static X509Certificate[] importCertificate(KeyStore ks, char[] passphrase, String alias,
                                    byte[] serializedCert)
    {
        // Decodes every PEM certificate in the bytes into an array, then delegates to the array
        // overload.
        X509Certificate[] certChain = PEMUtil.decodeX509CertificateArray(serializedCert);
        return importCertificate(ks, passphrase, alias, certChain);
    }

    /**
     * Imports the passed in certificate chain. If no private key is stored at the alias,
     * only the certificate entry is set.
     * Assumes the certificate passed in matches the private key stored in the specified alias.
     *
     * @param keyStore
     * @param passphrase
     * @param alias
     * @param certChain
     */
    public static X509Certificate[] importCertificate(KeyStore keyStore, char[] passphrase, String alias,
                                    X509Certificate[] certChain)
    {
        try
        {
            // We do not know the alias, so we guess it by finding the matching public key.
            // This method assumes you already have the entry, and just need an import.
            if (alias == null)
            {
                // With no alias given, the first alias in enumeration order whose certificate
                // carries the leaf's public key is chosen. If none matches, CypherException is
                // thrown.
                Enumeration enu = keyStore.aliases();
                while (enu.hasMoreElements())
                {
                    String tmpAlias = (String) enu.nextElement();
                    Certificate tmpCert = keyStore.getCertificate(tmpAlias);
                    if (tmpCert != null && tmpCert.getPublicKey().equals(certChain[0].getPublicKey()))
                    {
                        alias = tmpAlias;
                        break;
                    }
                }
                if (alias == null)
                    throw new CypherException(
                            "Unable to import certificate, no matching candidates for replacement were found!");
            }

            // With a private key present, the full chain replaces the old one and the key is kept.
            // Without a key, only the leaf is stored, as a certificate entry, and the rest of the
            // chain is dropped.
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, passphrase);
            if (key == null)
                keyStore.setCertificateEntry(alias, certChain[0]); // This will just update the cert
            else
                keyStore.setKeyEntry(alias, key, passphrase, certChain); // Replaces key

            // Returns the same array it was given.
            return certChain;
        }

        catch (GeneralSecurityException e)
        {
            throw new CypherException(e);
        }
    }

    /**
     * Generates a key pair and prepares it for use with Cypher. If the issuer alias is
     * specified, the new key's certificate is issued by that key.
     *
     * @param ks
     * @param passphrase
     * @param alias
     * @param subjectDN
     * @param issuerAlias
     * @param client
     */
    public static void createKeyPair(KeyStore ks, char[] passphrase, String alias,
                                     String subjectDN, String issuerAlias, boolean client)
    {
        try
        {
            // If the alias already had an entry, no new key is made, and the existing key is still
            // sent through the request and issuance steps.
            CertGenUtils.createKeyPair(ks, passphrase, alias, subjectDN);
            if (issuerAlias != null)
            {
                // The client flag only selects which extensions are requested. processCSR is
                // always called with true, so the result is always an end-entity certificate.
                byte[] serCSR = CertGenUtils.generateCSR(ks, passphrase, alias, client);
                // The issued chain is PEM-encoded so that the byte-array importCertificate can
                // decode it again.
                byte[] serCert = PEMUtil.encode(CertGenUtils.processCSR(ks, passphrase, issuerAlias, serCSR, true));
                // A null alias makes importCertificate find the target entry by public key.
                CertGenUtils.importCertificate(ks, passphrase, null, serCert);
            }
        }
        catch (Throwable e)
        {
            // Any throwable, including runtime exceptions, reaches the caller as CypherException.
            throw new CypherException(e);
        }
    }

}
