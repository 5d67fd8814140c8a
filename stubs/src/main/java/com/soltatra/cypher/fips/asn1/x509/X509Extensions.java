// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1.x509;

import com.soltatra.cypher.fips.asn1.DEREncodable;
import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * The extensions of a certificate or of a PKCS#10 extension request, in the order given.
 */
public class X509Extensions extends org.bouncycastle.asn1.x509.X509Extensions implements DEREncodable {
    public static final DERObjectIdentifier SubjectKeyIdentifier = new DERObjectIdentifier("2.5.29.14");
    public static final DERObjectIdentifier KeyUsage = new DERObjectIdentifier("2.5.29.15");
    public static final DERObjectIdentifier BasicConstraints = new DERObjectIdentifier("2.5.29.19");
    public static final DERObjectIdentifier AuthorityKeyIdentifier = new DERObjectIdentifier("2.5.29.35");
    public static final DERObjectIdentifier ExtendedKeyUsage = new DERObjectIdentifier("2.5.29.37");

    /**
     * @param objectIDs the extension OIDs, in order
     * @param values the X509Extension of each OID, at the same index
     */
    public X509Extensions(Vector objectIDs, Vector values) {
        super(objectIDs, values);
    }

    private X509Extensions(ASN1Sequence seq) {
        super(seq);
    }

    public static X509Extensions getInstance(Object obj) {
        if (obj instanceof X509Extensions) {
            return (X509Extensions) obj;
        }
        return new X509Extensions(ASN1Sequence.getInstance(obj));
    }

    public X509Extension getExtension(DERObjectIdentifier oid) {
        org.bouncycastle.asn1.x509.X509Extension ext = super.getExtension((ASN1ObjectIdentifier) oid);
        if (ext == null || ext instanceof X509Extension) {
            return (X509Extension) ext;
        }
        return new X509Extension(ext.isCritical(), ext.getValue());
    }
}
