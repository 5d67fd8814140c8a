// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1.x509;

import com.soltatra.cypher.fips.asn1.DEREncodable;

/**
 * The key usage bits (digitalSignature, keyEncipherment, keyAgreement, ...) are BouncyCastle's.
 */
public class KeyUsage extends org.bouncycastle.asn1.x509.KeyUsage implements DEREncodable {
    public KeyUsage(int usage) {
        super(usage);
    }
}
