// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1;

import java.io.OutputStream;

public class DEROutputStream extends org.bouncycastle.asn1.DEROutputStream {
    public DEROutputStream(OutputStream os) {
        super(os);
    }
}
