/*
 * Supplies the validity start and end dates for a certificate issued from a request.
 */
package com.soltatra.cypher.misc.cert;

import java.util.Date;

public interface X509ValidityProvider {
    Date getNotBefore(PKCS10CertificationRequest csr);
    Date getNotAfter(PKCS10CertificationRequest csr);
}
