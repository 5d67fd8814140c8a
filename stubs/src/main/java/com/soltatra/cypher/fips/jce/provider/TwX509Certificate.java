// Stand-in for the maker's own BouncyCastle build with a FIPS JCE provider
// (com.soltatra.cypher.fips), which no registry serves. Only the members callers use;
// the work is handed on to BouncyCastle.
package com.soltatra.cypher.fips.jce.provider;

import com.soltatra.cypher.fips.jce.interfaces.PKCS12BagAttributeCarrier;

import java.security.cert.CertificateParsingException;

/**
 * The certificates of TWJCE's X.509 CertificateFactory: BouncyCastle's certificate object, which
 * already carries PKCS#12 bag attributes, seen through this library's interface.
 */
public class TwX509Certificate extends org.bouncycastle.jce.provider.X509CertificateObject implements
        PKCS12BagAttributeCarrier {

    public TwX509Certificate(org.bouncycastle.asn1.x509.Certificate cert) throws CertificateParsingException {
        super(cert);
    }
}
