// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1.x509;

import com.soltatra.cypher.fips.asn1.DEREncodable;

public class BasicConstraints extends org.bouncycastle.asn1.x509.BasicConstraints implements DEREncodable {
    /** a CA with the given path length */
    public BasicConstraints(int pathLenConstraint) {
        super(pathLenConstraint);
    }

    public BasicConstraints(boolean cA) {
        super(cA);
    }
}
