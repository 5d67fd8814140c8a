/*
 * Supplies the serial number for a certificate issued from a request.
 */
package com.soltatra.cypher.misc.cert;

import java.math.BigInteger;

public interface X509SerialNumberProvider {
    BigInteger get(PKCS10CertificationRequest csr);
}
