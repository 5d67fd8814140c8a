/*
 * Fixes the key purpose OIDs as shared constants; the private constructor means no other purposes
 * can be created.
 */
package com.soltatra.cypher.misc.asn1.x509;

import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;

/**
 * A key purpose of the extended key usage extension (RFC 5280 4.2.1.12). toString() gives the
 * dotted OID, as X509Certificate.getExtendedKeyUsage() lists them.
 */
public class KeyPurposeId extends DERObjectIdentifier {
    private static final String id_kp = "1.3.6.1.5.5.7.3";

    /**
     * The concatenation gives 1.3.6.1.5.5.7.3.1 here and 1.3.6.1.5.5.7.3.2 on the next line.
     */
    public static final KeyPurposeId id_kp_serverAuth = new KeyPurposeId(id_kp + ".1");
    public static final KeyPurposeId id_kp_clientAuth = new KeyPurposeId(id_kp + ".2");

    private KeyPurposeId(String id) {
        super(id);
    }
}
