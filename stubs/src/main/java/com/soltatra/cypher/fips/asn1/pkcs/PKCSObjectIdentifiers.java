// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1.pkcs;

import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;

public interface PKCSObjectIdentifiers {
    /** PKCS#9 extensionRequest attribute */
    DERObjectIdentifier pkcs_9_at_extensionRequest = new DERObjectIdentifier("1.2.840.113549.1.9.14");
}
