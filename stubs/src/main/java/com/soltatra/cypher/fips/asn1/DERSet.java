// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1;

public class DERSet extends ASN1Set {
    public DERSet(DEREncodable obj) {
        super(obj);
    }

    public DERSet(org.bouncycastle.asn1.ASN1EncodableVector v) {
        super(v);
    }
}
