// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.jce;

import com.soltatra.cypher.fips.asn1.x509.X509Name;

import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class X509Principal extends X509Name implements Principal {
    /**
     * @param bytes the DER encoding of the name
     * @throws IOException if bytes are no name
     */
    public X509Principal(byte[] bytes) throws IOException {
        super(readSequence(bytes));
    }

    public X509Principal(Vector ordering, Hashtable attributes) {
        super(ordering, attributes);
    }

    private static ASN1Sequence readSequence(byte[] bytes) throws IOException {
        try {
            return ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(bytes));
        } catch (IllegalArgumentException e) {
            throw new IOException("not an ASN.1 Sequence: " + e);
        }
    }

    public String getName() {
        return toString();
    }
}
