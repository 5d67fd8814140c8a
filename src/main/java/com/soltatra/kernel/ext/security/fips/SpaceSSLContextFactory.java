/*
 * Holds the key and trust managers that the inherited SSL context factory builds from. They are
 * set either directly or from a key store through the base class's manager-factory helpers. Both
 * arrays stay null until initialized.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.misc.ssl.AbstractSSLContextFactory;
import com.soltatra.cypher.misc.ssl.SSLComponentFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

class SpaceSSLContextFactory extends AbstractSSLContextFactory {

    private KeyManager[] m_kms;
    private TrustManager[] m_tms;

    public SpaceSSLContextFactory() {
        super();
    }

    public SpaceSSLContextFactory(SSLComponentFactory componentFactory) {
        super(componentFactory);
    }

    @Override
    public synchronized TrustManager[] getTrustManagers() {
        // Returns a copy so callers cannot change the stored array; returns null before
        // initTrustManagers is called.
        return (m_tms == null) ? null : m_tms.clone();
    }

    @Override
    protected KeyManager[] getKeyManagers() {
        return m_kms;
    }

    synchronized void initKeyManagers(final KeyManager[] kms) {
        // kms must not be null; the array is copied, but the managers inside it are shared.
        m_kms = kms.clone();
    }

    synchronized void initTrustManagers(final TrustManager[] tms) {
        m_tms = tms.clone();
    }

    synchronized void initKeyManagers(final KeyStore store, final char[] passphrase)
            throws GeneralSecurityException, IOException {
        // Builds a key manager factory from the store and passphrase, then stores a copy of its
        // managers through the array overload.
        initKeyManagers(createKeyManagerFactory(store, passphrase).getKeyManagers());
    }

    synchronized void initTrustManagers(final KeyStore store) throws GeneralSecurityException, IOException {
        initTrustManagers(createTrustManagerFactory(store).getTrustManagers());
    }
}
