/*
 * Contract for objects that build an SSLContext and expose the trust managers they use.
 * AbstractSSLContextFactory implements createSSLContext by combining getTrustManagers with key
 * managers from its subclass.
 */
package com.soltatra.cypher.misc.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public interface SSLContextFactory {

    /**
     * Generates a properly configured SSLContext from the known trust and
     * keystores.
     * 
     * @return An SSLContext suitable for use by the current trustmanagers and
     *         keymanagers
     * @throws GeneralSecurityException
     *             When the SSLContext creation fails
     * @throws IOException
     *             When there is a problem using the streams.
     */
    SSLContext createSSLContext() throws GeneralSecurityException, IOException;

    /**
     * In KeystoreSSLContextFactory this is null until trust managers are set, and a copy of them
     * afterwards.
     */
    TrustManager[] getTrustManagers();
}
