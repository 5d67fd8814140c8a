// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Reads DER objects as this package's types (DERSequence, DERSet, DERInteger, DERObjectIdentifier,
 * DEROctetString, DERPrintableString), nested elements included; other types stay BouncyCastle's.
 */
public class ASN1InputStream extends org.bouncycastle.asn1.ASN1InputStream {
    public ASN1InputStream(InputStream is) {
        super(is);
    }

    public ASN1Primitive readObject() throws IOException {
        ASN1Primitive obj = super.readObject();
        return obj == null ? null : convert(obj);
    }

    private static ASN1Primitive convert(ASN1Primitive obj) {
        if (obj instanceof org.bouncycastle.asn1.ASN1Sequence) {
            return new DERSequence(convertAll(((org.bouncycastle.asn1.ASN1Sequence) obj).getObjects()));
        }
        if (obj instanceof org.bouncycastle.asn1.ASN1Set) {
            return new DERSet(convertAll(((org.bouncycastle.asn1.ASN1Set) obj).getObjects()));
        }
        if (obj instanceof org.bouncycastle.asn1.DERInteger) {
            return new DERInteger(((org.bouncycastle.asn1.DERInteger) obj).getValue());
        }
        if (obj instanceof org.bouncycastle.asn1.DERObjectIdentifier) {
            return new DERObjectIdentifier(((org.bouncycastle.asn1.DERObjectIdentifier) obj).getId());
        }
        if (obj instanceof org.bouncycastle.asn1.ASN1OctetString) {
            return new DEROctetString(((org.bouncycastle.asn1.ASN1OctetString) obj).getOctets());
        }
        if (obj instanceof org.bouncycastle.asn1.DERPrintableString) {
            return new DERPrintableString(((org.bouncycastle.asn1.DERPrintableString) obj).getString());
        }
        return obj;
    }

    private static ASN1EncodableVector convertAll(Enumeration e) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        while (e.hasMoreElements()) {
            v.add(convert(((ASN1Encodable) e.nextElement()).toASN1Primitive()));
        }
        return v;
    }
}
