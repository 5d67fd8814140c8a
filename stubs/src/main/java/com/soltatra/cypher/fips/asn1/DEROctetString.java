// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

public class DEROctetString extends org.bouncycastle.asn1.DEROctetString implements DEREncodable {
    public DEROctetString(byte[] string) {
        super(string);
    }

    /**
     * Wraps the DER encoding of obj. Unlike BouncyCastle 1.49, throws no checked exception.
     */
    public DEROctetString(DEREncodable obj) {
        super(encode(obj));
    }

    private static byte[] encode(DEREncodable obj) {
        try {
            return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalArgumentException("Error processing object : " + e.toString());
        }
    }
}
