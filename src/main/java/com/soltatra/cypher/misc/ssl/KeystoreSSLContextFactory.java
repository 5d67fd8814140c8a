/*
 * SSLContextFactory over one source KeyStore and passphrase, where the caller chooses key and
 * trust managers before calling createSSLContext. Managers can be given directly, built from
 * another KeyStore, or built from selected aliases of the source store through SSLUtil. Until an
 * init method runs, both manager arrays are null, so the context falls back to the defaults.
 */
package com.soltatra.cypher.misc.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class KeystoreSSLContextFactory extends AbstractSSLContextFactory {

    private final KeyStore m_ks;
    private final char[] m_passphrase;
    private KeyManager[] m_kms;
    private TrustManager[] m_tms;

    public KeystoreSSLContextFactory(KeyStore ks, char[] passphrase) {
        m_ks = ks;
        m_passphrase = passphrase;
    }

    public KeystoreSSLContextFactory(KeyStore ks, char[] passphrase,
            SSLComponentFactory componentFactory) {
        super(componentFactory);
        m_ks = ks;
        m_passphrase = passphrase;
    }

    @Override
    public synchronized TrustManager[] getTrustManagers() {
        // Returns a copy so callers cannot change entries of the stored array. The result is null
        // before trust managers are set.
        return (m_tms == null) ? null : m_tms.clone();
    }

    @Override
    protected KeyManager[] getKeyManagers() {
        // Returned without copying. The parent's createSSLContext calls this while holding this
        // object's lock.
        return m_kms;
    }

    public synchronized void initKeyManagers(KeyManager[] kms) {
        // kms must be non-null. Cloning keeps later changes to the caller's array out of this
        // factory.
        m_kms = kms.clone();
    }

    public synchronized void initTrustManagers(TrustManager[] tms) {
        m_tms = tms.clone();
    }

    public synchronized void initKeyManagers(KeyStore store, char[] passphrase)
            throws GeneralSecurityException,
            IOException {
        initKeyManagers(createKeyManagerFactory(store, passphrase).getKeyManagers());
    }

    public synchronized void initTrustManagers(KeyStore store) throws GeneralSecurityException,
            IOException {
        initTrustManagers(createTrustManagerFactory(store).getTrustManagers());
    }

    public synchronized void initKeyManagers(String... aliases) throws GeneralSecurityException,
            IOException {
        // The source passphrase is used both to copy the chosen pairs and to unlock the new store
        // in the key manager factory.
        KeyStore kstore = SSLUtil.createKeyManagerStore(m_ks, m_passphrase, aliases);
        initKeyManagers(kstore, m_passphrase);
    }

    public synchronized void initTrustManagers(String... aliases) throws GeneralSecurityException,
            IOException {
        // When no alias matches a certificate, SSLUtil substitutes the default trust store rather
        // than an empty one.
        KeyStore tstore = SSLUtil.createTrustManagerStore(m_ks, aliases);
        initTrustManagers(tstore);
    }

}
