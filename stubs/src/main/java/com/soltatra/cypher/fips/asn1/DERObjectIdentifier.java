// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1;

/**
 * An OBJECT IDENTIFIER; toString() gives the dotted form.
 */
public class DERObjectIdentifier extends org.bouncycastle.asn1.ASN1ObjectIdentifier implements DEREncodable {
    public DERObjectIdentifier(String identifier) {
        super(identifier);
    }
}
