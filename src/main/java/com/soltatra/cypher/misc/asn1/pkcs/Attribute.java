/*
 * Holds one PKCS#9 attribute's type and value set. It builds the attribute from a parsed sequence
 * and encodes it back as a DER sequence of the same two elements in the same order.
 */
package com.soltatra.cypher.misc.asn1.pkcs;

import com.soltatra.cypher.fips.asn1.ASN1EncodableVector;
import com.soltatra.cypher.fips.asn1.ASN1Set;
import com.soltatra.cypher.fips.asn1.DEREncodable;
import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;
import com.soltatra.cypher.fips.asn1.DERSequence;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A PKCS#9 attribute: SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET }.
 */
public class Attribute implements DEREncodable {
    private final DERObjectIdentifier m_attrType;
    private final ASN1Set m_attrValues;

    public Attribute(DERObjectIdentifier attrType, ASN1Set attrValues) {
        m_attrType = attrType;
        m_attrValues = attrValues;
    }

    /**
     * @param o an Attribute, or a sequence as read by the fips ASN1InputStream
     */
    public static Attribute getInstance(Object o) {
        // Null passes through as null and an existing Attribute is returned as it is, so callers
        // may pass either form.
        if (o == null || o instanceof Attribute) {
            return (Attribute) o;
        }
        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) o;
            // Element 0 must be the OID and element 1 the value set; other element types fail the
            // casts with ClassCastException.
            return new Attribute((DERObjectIdentifier) seq.getObjectAt(0), (ASN1Set) seq.getObjectAt(1));
        }
        throw new IllegalArgumentException("unknown object in factory: " + o.getClass().getName());
    }

    public DERObjectIdentifier getAttrType() {
        return m_attrType;
    }

    public ASN1Set getAttrValues() {
        return m_attrValues;
    }

    public ASN1Primitive toASN1Primitive() {
        // The encoding puts the type before the values, the same order getInstance reads, so an
        // encoded attribute parses back to the same pair.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(m_attrType);
        v.add(m_attrValues);
        return new DERSequence(v);
    }
}
