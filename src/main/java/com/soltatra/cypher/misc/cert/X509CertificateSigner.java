/*
 * Issues end-entity X.509 v3 certificates from PKCS#10 requests, using a CA private key and chain.
 * signClientRequest first verifies the request's signature. It then sets up a generator with a
 * serial number and validity dates from pluggable providers, the CA's subject as issuer, and the
 * request's subject and public key. The CA adds its own key-identifier and basic-constraints
 * extensions, followed by any other extensions the request asks for. The result is signed with the
 * CA key and returned ahead of the CA chain. Builder supplies defaults: a random 64-bit serial and
 * a window from two days ago to 50 years ahead.
 */
package com.soltatra.cypher.misc.cert;

import com.soltatra.cypher.fips.asn1.ASN1Set;
import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;
import com.soltatra.cypher.fips.asn1.pkcs.PKCSObjectIdentifiers;
import com.soltatra.cypher.fips.asn1.x509.BasicConstraints;
import com.soltatra.cypher.fips.asn1.x509.X509Extension;
import com.soltatra.cypher.fips.asn1.x509.X509Extensions;
import com.soltatra.cypher.misc.asn1.pkcs.Attribute;
import com.soltatra.cypher.misc.cert.extension.AuthorityKeyIdentifierStructure;
import com.soltatra.cypher.misc.cert.extension.SubjectKeyIdentifierStructure;
import com.soltatra.cypher.misc.util.CypherException;
import com.soltatra.cypher.misc.util.CypherUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

public class X509CertificateSigner {
    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final X509SerialNumberProvider serialNumberProvider;
    private final X509ValidityProvider validityProvider;
    /**
     * Kept exactly as given; caChain[0] doubles as caCert, the issuing certificate.
     */
    private final X509Certificate[] caChain;


    /**
     * caChain must be non-null and non-empty, or indexing element 0 throws when Builder.build
     * runs. caKey is not checked here.
     */
    private X509CertificateSigner(PrivateKey caKey,
                                  X509Certificate[] caChain,
                                  X509SerialNumberProvider serialNumberProvider,
                                  X509ValidityProvider validityProvider) {

        this.caKey =  caKey;
        this.caCert = caChain[0];
        this.caChain = caChain;
        this.serialNumberProvider = serialNumberProvider;
        this.validityProvider = validityProvider;
    }

    /**
     * A request whose signature does not verify is rejected before any certificate is generated.
     */
    public X509Certificate[] signClientRequest(PKCS10CertificationRequest csr) throws GeneralSecurityException {

        verifyRequest(csr);

        final X509V3CertificateGenerator generator = createGenerator(csr);
        final X509Certificate issued = generator.generate(caKey, "TWJCE");

        return createChain(issued);
    }

    private X509Certificate[] createChain(final X509Certificate issued) {
        // One slot longer than the CA chain. For example, a chain of [intermediate, root] becomes
        // [issued, intermediate, root].
        final X509Certificate [] issuedChain = new X509Certificate[caChain.length + 1];
        issuedChain[0] = issued;
        System.arraycopy(caChain, 0, issuedChain, 1, caChain.length);
        return issuedChain;
    }

    private X509V3CertificateGenerator createGenerator(PKCS10CertificationRequest csr) throws GeneralSecurityException {
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        configureGenerator(certGen, csr);
        return certGen;
    }

    private void configureGenerator(X509V3CertificateGenerator certGen,
                                    final PKCS10CertificationRequest csr) throws GeneralSecurityException {

        // The provider receives the request, so a custom provider can derive the serial from it.
        certGen.setSerialNumber(serialNumberProvider.get(csr));

        // The issuer is the CA.
        certGen.setIssuerDN(caCert.getSubjectX500Principal());

        certGen.setSubjectDN(csr.getCertificationRequestInfo().getSubject());

        certGen.setPublicKey(csr.getPublicKey());

        // The signature algorithm is derived through CertGenUtils from the CA certificate's own
        // signature algorithm name, not from the request.
        certGen.setSignatureAlgorithm(CertGenUtils.getSignatureAlgorithm(caCert.getSigAlgName()));

        // The CA extensions are added before the requested ones. The request's copies of those
        // three oids are skipped later, so each of them appears only once.
        setExtensions(certGen, csr);

        setValidity(certGen, csr);

        final ASN1Set attributes = csr.getCertificationRequestInfo().getAttributes();
        // A request without attributes yields a certificate with only the three CA extensions.
        if(attributes != null){
            processAttributes(certGen, attributes);
        }
    }

    private void processAttributes(X509V3CertificateGenerator certGen,
                                   ASN1Set attributes) {

        // Attributes other than extensionRequest are ignored.
        for(int i = 0; i != attributes.size();i++){
            final Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));

            if(isExtensionRequestAttribute(attribute)){
                processExtensionRequestAttribute(certGen, attribute);
            }
        }
    }

    private void processExtensionRequestAttribute(X509V3CertificateGenerator certGen,
                                                  Attribute attribute) {

        // Only the first value in the attribute's set is read, which matches the single-element
        // set that PKCS10CertificationRequestBuilder writes.
        X509Extensions extensions = X509Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
        Enumeration<DERObjectIdentifier> oids = extensions.oids();

        while(oids.hasMoreElements()){
            DERObjectIdentifier oid = oids.nextElement();
            if(isIssuerControlledExtension(oid)){
                continue;
            }
            X509Extension extension = extensions.getExtension(oid);
            // Every other requested extension, including KeyUsage and ExtendedKeyUsage, is copied
            // with the critical flag and the raw octets the requester chose.
            certGen.addExtension(oid, extension.isCritical(), extension.getValue().getOctets());
        }
    }

    // these extensions are always set by the CA in setExtensions and are never taken from the request
    private boolean isIssuerControlledExtension(final DERObjectIdentifier oid) {
        return X509Extensions.BasicConstraints.equals(oid) ||
                X509Extensions.AuthorityKeyIdentifier.equals(oid) ||
                X509Extensions.SubjectKeyIdentifier.equals(oid);
    }

    private boolean isExtensionRequestAttribute(final Attribute attribute) {
        return attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
    }

    private void setExtensions(X509V3CertificateGenerator certGen,
                               final PKCS10CertificationRequest csr) throws CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {

        // The authority key identifier comes from the CA certificate, and the subject key
        // identifier from the request's public key.
        certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));

        certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(csr.getPublicKey()));

        // BasicConstraints(false), marked critical, declares the issued certificate not to be a
        // CA.
        final BasicConstraints bc = new BasicConstraints(false);
        certGen.addExtension(X509Extensions.BasicConstraints, true, bc);
    }

    private void setValidity(X509V3CertificateGenerator certGen,
                             PKCS10CertificationRequest csr) {
        // Both dates come straight from the provider. Nothing checks that notBefore precedes
        // notAfter.
        certGen.setNotBefore(validityProvider.getNotBefore(csr));
        certGen.setNotAfter(validityProvider.getNotAfter(csr));
    }

    private void verifyRequest(final PKCS10CertificationRequest csr) throws GeneralSecurityException {
        // The request is checked against its own embedded public key using the "TWJCE" provider.
        if(!csr.verify("TWJCE")){
            throw new CypherException("CSR failed to verify");
        }
    }

    public static class Builder {
        public final static int DEFAULT_VALIDITY_PERIOD_IN_YEARS = 50;

        private PrivateKey caKey;
        private X509Certificate[] caChain;
        private X509SerialNumberProvider serialNumberProvider = new X509SerialNumberProvider() {
            @Override public BigInteger get(PKCS10CertificationRequest csr) {
                // Each call draws 64 fresh random bits, giving a non-negative value from 0 to
                // 2^64-1 that does not depend on the request.
                return new BigInteger(64, CypherUtil.getSecureRandom());
            }};
        private X509ValidityProvider validityProvider = new X509ValidityProvider() {
            @Override
            public Date getNotBefore(PKCS10CertificationRequest csr) {
                GregorianCalendar cal = new GregorianCalendar();
                // The start is two days before the moment of issue, and the end is computed
                // separately when getNotAfter is called.
                cal.add(Calendar.DAY_OF_YEAR, -2);
                return cal.getTime();
            }

            @Override
            public Date getNotAfter(PKCS10CertificationRequest csr) {
                GregorianCalendar cal = new GregorianCalendar();
                cal.add(Calendar.YEAR, DEFAULT_VALIDITY_PERIOD_IN_YEARS);
                return cal.getTime();
            }
        };

        /**
         * caChain[0] becomes the issuer, so it should be the certificate that belongs to caKey;
         * nothing here checks that.
         */
        public Builder setSigner(final PrivateKey caKey, X509Certificate [] caChain){
            this.caKey = caKey;
            this.caChain = caChain;
            return this;
        }

        public Builder setSerialNumberProvider(X509SerialNumberProvider provider) {
            this.serialNumberProvider = provider;
            return this;
        }

        public Builder setValidityProvider(X509ValidityProvider provider){
            this.validityProvider = provider;
            return this;
        }

        /**
         * No validation happens here. If setSigner was never called, the constructor fails on the
         * null chain.
         */
        public X509CertificateSigner build(){
            return new X509CertificateSigner(caKey, caChain, serialNumberProvider, validityProvider);
        }
    }
}
