// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1.x509;

import org.bouncycastle.asn1.ASN1OctetString;

public class X509Extension extends org.bouncycastle.asn1.x509.X509Extension {
    public X509Extension(boolean critical, ASN1OctetString value) {
        super(critical, value);
    }
}
