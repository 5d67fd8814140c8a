// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1;

public class DERSequence extends org.bouncycastle.asn1.DERSequence implements DEREncodable {
    public DERSequence(DEREncodable obj) {
        super(obj);
    }

    public DERSequence(org.bouncycastle.asn1.ASN1EncodableVector v) {
        super(v);
    }
}
