/*
 * Builds SSLContexts from trust managers and key managers supplied by subclasses. The context, key
 * manager factory, trust manager factory and random source all come from one SSLComponentFactory.
 * The no-argument constructor uses SSLComponentFactory.createInstance(), which selects the FIPS
 * preset. One SecureRandom is created lazily and shared by every context this factory builds.
 */
package com.soltatra.cypher.misc.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class AbstractSSLContextFactory implements SSLContextFactory {

    private final SSLComponentFactory m_componentFactory;
    private SecureRandom m_random;

    protected AbstractSSLContextFactory() {
        this(SSLComponentFactory.createInstance());
    }

    protected AbstractSSLContextFactory(SSLComponentFactory componentFactory) {
        m_componentFactory = componentFactory;
    }

    @Override
    public synchronized SSLContext createSSLContext() throws GeneralSecurityException, IOException {
        return createSSLContext(getTrustManagers(), getKeyManagers());
    }

    protected abstract KeyManager[] getKeyManagers();

    protected SSLContext createSSLContext(TrustManager[] tms, KeyManager[] kms) throws GeneralSecurityException,
            IOException {
        SSLContext context = m_componentFactory.createRawSSLContext();
        // SSLContext.init accepts null for kms or tms and then falls back to the installed default
        // key or trust managers.
        context.init(kms, tms, getSecureRandom());
        return context;
    }

    protected KeyManagerFactory createKeyManagerFactory(KeyStore store, char[] passphrase)
            throws GeneralSecurityException, IOException {
        KeyManagerFactory kmf = m_componentFactory.createRawKeyManagerFactory();
        kmf.init(store, passphrase);
        return kmf;
    }

    protected TrustManagerFactory createTrustManagerFactory(KeyStore store) throws GeneralSecurityException,
            IOException {
        TrustManagerFactory tmf = m_componentFactory.createRawTrustManagerFactory();
        tmf.init(store);
        return tmf;
    }

    protected synchronized SecureRandom getSecureRandom() throws GeneralSecurityException {
        // Created lazily under this object's lock, so concurrent callers get the same instance.
        if (m_random == null) {
            m_random = m_componentFactory.createSecureRandom();
        }
        return m_random;
    }
}
