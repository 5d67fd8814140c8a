/*
 * Keeps the key purposes as one DER sequence, built from a single purpose or by joining two
 * existing usages, and returns that sequence as its encoding.
 */
package com.soltatra.cypher.misc.asn1.x509;

import com.soltatra.cypher.fips.asn1.DEREncodable;
import com.soltatra.cypher.fips.asn1.DERSequence;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The extended key usage extension value: a SEQUENCE of key purpose OIDs.
 */
public class ExtendedKeyUsage implements DEREncodable {
    private final DERSequence m_seq;

    public ExtendedKeyUsage(KeyPurposeId usage) {
        m_seq = new DERSequence(usage);
    }

    /**
     * The purposes of first followed by those of second.
     */
    public ExtendedKeyUsage(ExtendedKeyUsage first, ExtendedKeyUsage second) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Purposes are copied in order with no check for duplicates, so joining serverAuth with
        // serverAuth lists it twice.
        for (ASN1Encodable purpose : first.m_seq.toArray()) {
            v.add(purpose);
        }
        for (ASN1Encodable purpose : second.m_seq.toArray()) {
            v.add(purpose);
        }
        m_seq = new DERSequence(v);
    }

    public ASN1Primitive toASN1Primitive() {
        return m_seq;
    }
}
