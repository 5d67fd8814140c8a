/*
 * Builds a PKCS#10 certification request from an existing certificate and its private key,
 * carrying the requested X.509 extensions as a pkcs-9 extensionRequest attribute. Extensions
 * accumulate in two parallel vectors that createExtensions pairs by position, so every change must
 * keep their indexes aligned. build checks that at least one extension, the certificate and the
 * key are present. It then takes the signature algorithm name, subject and public key from the
 * certificate and has the request signed with the key.
 */
package com.soltatra.cypher.misc.cert;

import com.soltatra.cypher.fips.asn1.DEREncodable;
import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;
import com.soltatra.cypher.fips.asn1.DEROctetString;
import com.soltatra.cypher.fips.asn1.DERSet;
import com.soltatra.cypher.fips.asn1.pkcs.PKCSObjectIdentifiers;
import com.soltatra.cypher.fips.asn1.x509.KeyUsage;
import com.soltatra.cypher.fips.asn1.x509.X509Extension;
import com.soltatra.cypher.fips.asn1.x509.X509Extensions;
import com.soltatra.cypher.misc.asn1.pkcs.Attribute;
import com.soltatra.cypher.misc.asn1.x509.ExtendedKeyUsage;
import com.soltatra.cypher.misc.asn1.x509.KeyPurposeId;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class PKCS10CertificationRequestBuilder {

    /**
     * Entry i of values is the extension for entry i of oids; adding or replacing in only one
     * vector would mispair them.
     */
    private Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
    private Vector<X509Extension> values = new Vector<X509Extension>();
    private X509Certificate certificate;
    private PrivateKey key;
    private ExtendedKeyUsage extendedKeyUsage;

    /**
     * Appends a new critical KeyUsage entry without looking for an existing one, so each call adds
     * another entry under the same oid.
     */
    public PKCS10CertificationRequestBuilder addKeyUsage(KeyUsage keyUsage) {
        oids.add(X509Extensions.KeyUsage);
        values.add(new X509Extension(true, new DEROctetString(keyUsage)));
        return this;
    }

    public PKCS10CertificationRequestBuilder addKeyUsage(ExtendedKeyUsage keyUsage) {
        // one extension carries the purposes of every call
        int at = oids.indexOf(X509Extensions.ExtendedKeyUsage);
        // An existing ExtendedKeyUsage is merged with the new purposes and replaced at the same
        // index in values, so oids is untouched and both vectors stay aligned. For example,
        // setForClientAuthentication followed by setForServerAuthentication leaves one entry.
        if (at >= 0) {
            extendedKeyUsage = new ExtendedKeyUsage(extendedKeyUsage, keyUsage);
            values.set(at, new X509Extension(true, new DEROctetString(extendedKeyUsage)));
            return this;
        }
        // On the first call the usage is remembered so that later calls can merge into it.
        extendedKeyUsage = keyUsage;
        oids.add(X509Extensions.ExtendedKeyUsage);
        values.add(new X509Extension(true, new DEROctetString(extendedKeyUsage)));
        return this;
    }

    public PKCS10CertificationRequestBuilder setForClientAuthentication() {
        addKeyUsage(new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        return this;
    }

    public PKCS10CertificationRequestBuilder setForServerAuthentication() {
        addKeyUsage(new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        return this;
    }

    public PKCS10CertificationRequestBuilder setForDigitalSignatures() {
        addKeyUsage(new KeyUsage(KeyUsage.digitalSignature));
        return this;
    }

    public PKCS10CertificationRequestBuilder setPrivateKey(PrivateKey key) {
        this.key = key;
        return this;
    }

    public PKCS10CertificationRequestBuilder setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        return this;
    }

    /**
     * validate runs before any encoding. A missing extension gives IllegalStateException, and a
     * missing certificate or key gives NullPointerException.
     */
    public PKCS10CertificationRequest build() throws GeneralSecurityException {
        validate();
        X509Extensions extensions = createExtensions();
        Attribute attr = createExtensionRequest(extensions);
        return new PKCS10CertificationRequest(certificate.getSigAlgName(),
                                              certificate.getSubjectX500Principal(),
                                              certificate.getPublicKey(),
                                              new DERSet(attr),
                                              key);
    }

    private void validate() {
        checkState(!values.isEmpty(), "CSR must have at least one extension set.");
        checkNotNull(certificate, "Certificate must be set");
        checkNotNull(key, "Key must be set");
    }

    private X509Extensions createExtensions() {
        return new X509Extensions(oids, values);
    }

    private Attribute createExtensionRequest(DEREncodable extensions) {
        // The extensions go in as the attribute's single set element; X509CertificateSigner reads
        // element 0 of this set.
        return new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions));
    }

    private void checkNotNull(Object o, String msg) {
        if (o == null) {
            throw new NullPointerException(msg);
        }
    }

    private void checkState(boolean state, String message) {
        if (!state){
            throw new IllegalStateException(message);
        }
    }
}
