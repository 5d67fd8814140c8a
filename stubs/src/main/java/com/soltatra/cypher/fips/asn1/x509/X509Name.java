// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1.x509;

import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * An X.500 name; the attribute OIDs (C, ST, L, O, OU, CN, ...) are BouncyCastle's.
 */
public class X509Name extends org.bouncycastle.asn1.x509.X509Name {
    public X509Name(ASN1Sequence seq) {
        super(seq);
    }

    public X509Name(Vector ordering, Hashtable attributes) {
        super(ordering, attributes);
    }
}
