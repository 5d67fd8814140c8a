/*
 * Holds an algorithm name and a provider name for each of four components (SSLContext,
 * KeyManagerFactory, TrustManagerFactory and SecureRandom) and creates fresh instances from them.
 * createInstance chooses one of two presets: fixed names all served by the PROVIDER_NAME provider,
 * or all nulls meaning the JVM's defaults. Each create method maps a null algorithm to a default
 * and a null provider to the provider-less getInstance overload, so the setters can adjust either
 * half of a pair. equals and hashCode cover all eight names, and clone copies them shallowly.
 */
package com.soltatra.cypher.misc.ssl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Acts as a factory for SSL components. Specifically TLSv1.2 related things.
 */
public class SSLComponentFactory implements Cloneable {

    /**
     * Every FIPS-preset lookup names this provider, so it must be installed in
     * java.security.Security. Otherwise the create methods throw NoSuchProviderException.
     */
    private final static String PROVIDER_NAME = "TWJCE";

    private String m_ctxAlgo;
    private String m_ctxProv;
    private String m_kmfAlgo;
    private String m_kmfProv;
    private String m_tmfAlgo;
    private String m_tmfProv;
    private String m_srAlgo;
    private String m_srProv;

    /**
     * Private, so every instance comes from createInstance and starts from one of the two presets.
     */
    private SSLComponentFactory() {
    }

    public static SSLComponentFactory createInstance() {
        // The no-argument form always selects the FIPS preset.
        return createInstance(true);
    }

    public static SSLComponentFactory createInstance(boolean fips) {
        SSLComponentFactory retval = new SSLComponentFactory();
        if (fips) {
            retval.setFipsDefaults();
        } else {
            retval.setJvmDefaults();
        }
        return retval;
    }

    private void setFipsDefaults() {
        // SSL Context
        setSslContextAlgorithm("TLSv1.2");
        // A non-null provider makes createRawSSLContext use the two-argument getInstance, which
        // fails if that provider is not installed.
        setSslContextProvider(PROVIDER_NAME);

        // Key Manager Factory
        setKeyManagerFactoryAlgorithm("TripwireX509");
        setKeyManagerFactoryProvider(PROVIDER_NAME);

        // Trust Manager Factory
        setTrustManagerFactoryAlgorithm("TripwireX509");
        setTrustManagerFactoryProvider(PROVIDER_NAME);

        // Secure Random
        setSecureRandomAlgorithm("FIPSPRNG");
        setSecureRandomProvider(PROVIDER_NAME);
    }

    private void setJvmDefaults() {
        // SSL Context
        setSslContextAlgorithm(null);
        setSslContextProvider(null);

        // Key Manager Factory
        setKeyManagerFactoryAlgorithm(null);
        setKeyManagerFactoryProvider(null);

        // Trust Manager Factory
        setTrustManagerFactoryAlgorithm(null);
        setTrustManagerFactoryProvider(null);

        // Secure Random
        setSecureRandomAlgorithm(null);
        setSecureRandomProvider(null);
    }

    public String getSslContextAlgorithm() {
        return m_ctxAlgo;
    }

    /**
     * Setting only a provider still works for the context and both factories: the default
     * algorithm is then requested from that provider.
     */
    public void setSslContextAlgorithm(String sslContextAlgorithm) {
        m_ctxAlgo = sslContextAlgorithm;
    }

    public String getSslContextProvider() {
        return m_ctxProv;
    }

    public void setSslContextProvider(String sslContextProvider) {
        m_ctxProv = sslContextProvider;
    }

    public String getKeyManagerFactoryAlgorithm() {
        return m_kmfAlgo;
    }

    public void setKeyManagerFactoryAlgorithm(String keyManagerFactoryAlgorithm) {
        m_kmfAlgo = keyManagerFactoryAlgorithm;
    }

    public String getKeyManagerFactoryProvider() {
        return m_kmfProv;
    }

    public void setKeyManagerFactoryProvider(String keyManagerFactoryProvider) {
        m_kmfProv = keyManagerFactoryProvider;
    }

    public String getTrustManagerFactoryAlgorithm() {
        return m_tmfAlgo;
    }

    public void setTrustManagerFactoryAlgorithm(String trustManagerFactoryAlgorithm) {
        m_tmfAlgo = trustManagerFactoryAlgorithm;
    }

    public String getTrustManagerFactoryProvider() {
        return m_tmfProv;
    }

    public void setTrustManagerFactoryProvider(String trustManagerFactoryProvider) {
        m_tmfProv = trustManagerFactoryProvider;
    }

    public String getSecureRandomAlgorithm() {
        return m_srAlgo;
    }

    public void setSecureRandomAlgorithm(String secureRandomAlgorithm) {
        m_srAlgo = secureRandomAlgorithm;
    }

    public String getSecureRandomProvider() {
        return m_srProv;
    }

    /**
     * Ignored while the SecureRandom algorithm is null, because createSecureRandom then uses the
     * no-argument constructor.
     */
    public void setSecureRandomProvider(String secureRandomProvider) {
        m_srProv = secureRandomProvider;
    }

    @Override
    protected SSLComponentFactory clone() throws CloneNotSupportedException {
        return (SSLComponentFactory) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SSLComponentFactory)) {
            return false;
        }
        SSLComponentFactory that = (SSLComponentFactory) o;
        // Each comparison is null-aware: two nulls match, and null against a value does not.
        if (m_ctxAlgo != null ? !m_ctxAlgo.equals(that.m_ctxAlgo) : that.m_ctxAlgo != null) {
            return false;
        }
        if (m_ctxProv != null ? !m_ctxProv.equals(that.m_ctxProv) : that.m_ctxProv != null) {
            return false;
        }
        if (m_kmfAlgo != null ? !m_kmfAlgo.equals(that.m_kmfAlgo) : that.m_kmfAlgo != null) {
            return false;
        }
        if (m_kmfProv != null ? !m_kmfProv.equals(that.m_kmfProv) : that.m_kmfProv != null) {
            return false;
        }
        if (m_srAlgo != null ? !m_srAlgo.equals(that.m_srAlgo) : that.m_srAlgo != null) {
            return false;
        }
        if (m_srProv != null ? !m_srProv.equals(that.m_srProv) : that.m_srProv != null) {
            return false;
        }
        if (m_tmfAlgo != null ? !m_tmfAlgo.equals(that.m_tmfAlgo) : that.m_tmfAlgo != null) {
            return false;
        }
        if (m_tmfProv != null ? !m_tmfProv.equals(that.m_tmfProv) : that.m_tmfProv != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier fold over the same eight fields as equals, so equal objects
        // hash equally. The JVM preset, with every field null, always hashes to 0.
        int result = m_ctxAlgo != null ? m_ctxAlgo.hashCode() : 0;
        result = 31 * result + (m_ctxProv != null ? m_ctxProv.hashCode() : 0);
        result = 31 * result + (m_kmfAlgo != null ? m_kmfAlgo.hashCode() : 0);
        result = 31 * result + (m_kmfProv != null ? m_kmfProv.hashCode() : 0);
        result = 31 * result + (m_tmfAlgo != null ? m_tmfAlgo.hashCode() : 0);
        result = 31 * result + (m_tmfProv != null ? m_tmfProv.hashCode() : 0);
        result = 31 * result + (m_srAlgo != null ? m_srAlgo.hashCode() : 0);
        result = 31 * result + (m_srProv != null ? m_srProv.hashCode() : 0);
        return result;
    }

    public SSLContext createRawSSLContext() throws GeneralSecurityException {
        String ctxAlgo = getSslContextAlgorithm();
        String ctxProv = getSslContextProvider();

        if (ctxAlgo == null) {
            // A null algorithm defaults to "TLS", as in the JVM preset.
            ctxAlgo = "TLS";
        }

        // The two-argument form throws NoSuchProviderException when the named provider is not
        // installed.
        return (ctxProv == null) ? SSLContext.getInstance(ctxAlgo) : SSLContext.getInstance(
                ctxAlgo, ctxProv);
    }

    public KeyManagerFactory createRawKeyManagerFactory() throws GeneralSecurityException {
        String kmfAlgo = getKeyManagerFactoryAlgorithm();
        String kmfProv = getKeyManagerFactoryProvider();

        if (kmfAlgo == null) {
            // getDefaultAlgorithm reads the ssl.KeyManagerFactory.algorithm security property.
            kmfAlgo = KeyManagerFactory.getDefaultAlgorithm();
        }

        return (kmfProv == null) ? KeyManagerFactory.getInstance(kmfAlgo) : KeyManagerFactory
                .getInstance(kmfAlgo, kmfProv);
    }

    public TrustManagerFactory createRawTrustManagerFactory() throws GeneralSecurityException {
        String tmfAlgo = getTrustManagerFactoryAlgorithm();
        String tmfProv = getTrustManagerFactoryProvider();

        if (tmfAlgo == null) {
            // getDefaultAlgorithm reads the ssl.TrustManagerFactory.algorithm security property.
            tmfAlgo = TrustManagerFactory.getDefaultAlgorithm();
        }

        return (tmfProv == null) ? TrustManagerFactory.getInstance(tmfAlgo) : TrustManagerFactory
                .getInstance(tmfAlgo, tmfProv);
    }

    public SecureRandom createSecureRandom() throws GeneralSecurityException {
        SecureRandom random;
        String algo = getSecureRandomAlgorithm();
        
        // Unlike the other create methods, a provider set without an algorithm is never consulted
        // here.
        if (algo != null) {
            String prov = getSecureRandomProvider();
            random = (prov == null) ? SecureRandom.getInstance(algo) : SecureRandom.getInstance(
                    algo, prov);
        } else {
            // The no-argument constructor takes the default algorithm of the highest-priority
            // provider that offers one.
            random = new SecureRandom();
        }
        
        return random;
    }

}
