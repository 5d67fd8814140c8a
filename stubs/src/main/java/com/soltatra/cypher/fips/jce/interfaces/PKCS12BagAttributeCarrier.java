// Stand-in for the maker's own BouncyCastle build with a FIPS JCE provider
// (com.soltatra.cypher.fips), which no registry serves. Only the members callers use.
package com.soltatra.cypher.fips.jce.interfaces;

import java.util.Enumeration;

/**
 * An object that carries PKCS#12 bag attributes, such as the certificates of TWJCE's
 * X.509 CertificateFactory.
 */
public interface PKCS12BagAttributeCarrier {

    /**
     * The identifiers of the bag attributes held, in the order they were set.
     */
    Enumeration getBagAttributeKeys();
}
