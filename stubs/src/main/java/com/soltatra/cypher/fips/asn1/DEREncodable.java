// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1;

/**
 * Anything that can be DER encoded (the old BouncyCastle name of ASN1Encodable).
 */
public interface DEREncodable extends org.bouncycastle.asn1.ASN1Encodable {
}
