// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1;

import java.math.BigInteger;

public class DERInteger extends org.bouncycastle.asn1.ASN1Integer implements DEREncodable {
    public DERInteger(int value) {
        super(value);
    }

    public DERInteger(BigInteger value) {
        super(value);
    }
}
