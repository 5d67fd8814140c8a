// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1;

/**
 * A SET, DER encoded.
 */
public abstract class ASN1Set extends org.bouncycastle.asn1.DERSet implements DEREncodable {
    protected ASN1Set(DEREncodable obj) {
        super(obj);
    }

    protected ASN1Set(org.bouncycastle.asn1.ASN1EncodableVector v) {
        super(v);
    }
}
