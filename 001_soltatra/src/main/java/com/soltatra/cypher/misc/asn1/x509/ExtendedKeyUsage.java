package com.soltatra.cypher.misc.asn1.x509;

import com.soltatra.cypher.fips.asn1.DEREncodable;
import com.soltatra.cypher.fips.asn1.DERSequence;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The extended key usage extension value: a SEQUENCE of key purpose OIDs.
 */
public class ExtendedKeyUsage implements DEREncodable {
    private final DERSequence m_seq;

    public ExtendedKeyUsage(KeyPurposeId usage) {
        m_seq = new DERSequence(usage);
    }

    public ASN1Primitive toASN1Primitive() {
        return m_seq;
    }
}
