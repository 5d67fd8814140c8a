// Stand-in for the maker's own BouncyCastle build with a FIPS JCE provider
// (com.soltatra.cypher.fips), which no registry serves. It offers the algorithms the callers ask
// of TWJCE and hands the work on to BouncyCastle 1.49 and the JDK.
package com.soltatra.cypher.fips.jce.provider;

import com.soltatra.cypher.fips.util.FipsProvider;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The provider registered as TWJCE. Keys, signatures, ciphers, MACs and digests are BouncyCastle's
 * engines; certificates are parsed by BouncyCastle and come out as {@link TwX509Certificate};
 * FIPSPRNG is the JDK's SP 800-90A DRBG, seeded with what {@link #addEntropy(byte[])} gathered;
 * TLS and the TripwireX509 key managers are the JDK's, the TripwireX509 trust manager uses the
 * JDK's PKIX path validation.
 */
public class TripwireJceProvider extends FipsProvider {

    private static final long serialVersionUID = 1L;

    /**
     * The JDK's TLS context behind the provider's TLSv1.2 context.
     */
    static final String JDK_TLS_CONTEXT = "TLSv1.2";

    static final String NAME = "TWJCE";

    private byte[] m_entropy = new byte[0];

    public TripwireJceProvider() {
        super(NAME, 1.0, "Tripwire FIPS JCE provider (stand-in over BouncyCastle and the JDK)");
        Provider bc = new BouncyCastleProvider();
        putBouncyCastle(bc, "KeyPairGenerator", "RSA", "DSA");
        putBouncyCastle(bc, "KeyFactory", "RSA", "DSA");
        putBouncyCastle(bc, "Signature", "SHA1WITHRSA", "SHA224WITHRSA", "SHA256WITHRSA", "SHA384WITHRSA",
                "SHA512WITHRSA", "DSA", "SHA224WITHDSA", "SHA256WITHDSA", "SHA384WITHDSA", "SHA512WITHDSA");
        putBouncyCastle(bc, "Cipher", "AES");
        putBouncyCastle(bc, "Mac", "HMACSHA1", "HMACSHA224", "HMACSHA256", "HMACSHA384", "HMACSHA512");
        putBouncyCastle(bc, "MessageDigest", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512");
        putService(new Service(this, "CertificateFactory", "X.509", X509CertificateFactory.class.getName(),
                Arrays.asList("X509"), null));
        putService(new Service(this, "SecureRandom", "FIPSPRNG", FipsPrng.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new FipsPrng(m_entropy);
            }
        });
        putService(new Service(this, "SSLContext", "TLSv1.2", TlsContext.class.getName(), null, null));
        putService(new Service(this, "KeyManagerFactory", "TripwireX509", X509KeyManagerFactory.class.getName(),
                null, null));
        putService(new Service(this, "TrustManagerFactory", "TripwireX509",
                X509TrustManagerFactory.class.getName(), null, null));
    }

    @Override
    public synchronized void addEntropy(byte[] entropy) {
        byte[] joined = Arrays.copyOf(m_entropy, m_entropy.length + entropy.length);
        System.arraycopy(entropy, 0, joined, m_entropy.length, entropy.length);
        m_entropy = joined;
    }

    /**
     * Offers BouncyCastle's engine for each name, under BouncyCastle's aliases for it.
     */
    private void putBouncyCastle(Provider bc, String type, String... names) {
        String prefix = "Alg.Alias." + type + ".";
        for (String name : names) {
            Service service = bc.getService(type, name);
            List<String> aliases = new ArrayList<String>();
            for (Map.Entry<Object, Object> entry : bc.entrySet()) {
                String key = (String) entry.getKey();
                if (key.startsWith(prefix) && name.equalsIgnoreCase((String) entry.getValue())) {
                    aliases.add(key.substring(prefix.length()));
                }
            }
            putService(new Service(this, type, name, service.getClassName(), aliases, null));
        }
    }

    /**
     * BouncyCastle's X.509 factory, handing out {@link TwX509Certificate}s.
     */
    public static class X509CertificateFactory extends org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory {

        @Override
        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            return toCarrier(super.engineGenerateCertificate(in));
        }

        @Override
        public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
            List<Certificate> retval = new ArrayList<Certificate>();
            for (Object cert : super.engineGenerateCertificates(in)) {
                retval.add(toCarrier((Certificate) cert));
            }
            return retval;
        }

        private static Certificate toCarrier(Certificate cert) throws CertificateException {
            if (cert == null || cert instanceof TwX509Certificate) {
                return cert;
            }
            return new TwX509Certificate(org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded()));
        }
    }

    /**
     * FIPSPRNG: the JDK's DRBG, given the provider's gathered entropy as extra seed.
     */
    public static class FipsPrng extends SecureRandomSpi {

        private static final long serialVersionUID = 1L;

        private final SecureRandom m_drbg;

        FipsPrng(byte[] entropy) {
            try {
                m_drbg = SecureRandom.getInstance("DRBG");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            if (entropy.length > 0) {
                m_drbg.setSeed(entropy);
            }
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            m_drbg.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            m_drbg.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return m_drbg.generateSeed(numBytes);
        }
    }

    /**
     * SSLContext TLSv1.2: the JDK's TLS context.
     */
    public static class TlsContext extends SSLContextSpi {

        private final SSLContext m_context;

        public TlsContext() throws NoSuchAlgorithmException {
            m_context = SSLContext.getInstance(JDK_TLS_CONTEXT);
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
                throws KeyManagementException {
            m_context.init(km, tm, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return m_context.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return m_context.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return m_context.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return m_context.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return m_context.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return m_context.getClientSessionContext();
        }
    }

    /**
     * KeyManagerFactory TripwireX509: the JDK's SunX509 key managers.
     */
    public static class X509KeyManagerFactory extends KeyManagerFactorySpi {

        private final KeyManagerFactory m_factory;

        public X509KeyManagerFactory() throws NoSuchAlgorithmException {
            m_factory = KeyManagerFactory.getInstance("SunX509");
        }

        @Override
        protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException,
                NoSuchAlgorithmException, UnrecoverableKeyException {
            m_factory.init(ks, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            m_factory.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return m_factory.getKeyManagers();
        }
    }

    /**
     * TrustManagerFactory TripwireX509: one trust manager that accepts a chain, in either role,
     * when the JDK's PKIX path validation leads it to a certificate of the key store. Unlike the
     * JDK's TLS trust managers it does not ask the end certificate for the role's key usages, as
     * callers check one chain both as client and as server.
     */
    public static class X509TrustManagerFactory extends TrustManagerFactorySpi {

        private TrustManager[] m_managers;

        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException {
            Set<X509Certificate> anchors = new LinkedHashSet<X509Certificate>();
            for (String alias : Collections.list(ks.aliases())) {
                Certificate cert = ks.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    anchors.add((X509Certificate) cert);
                }
            }
            m_managers = new TrustManager[] { new PathTrustManager(anchors) };
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException("TripwireX509 takes a KeyStore");
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return m_managers.clone();
        }
    }

    static class PathTrustManager implements X509TrustManager {

        private final Set<X509Certificate> m_anchors;

        PathTrustManager(Set<X509Certificate> anchors) {
            m_anchors = anchors;
        }

        /**
         * authType is neither read nor checked, so a null or empty authType is let through in this
         * stub, whereas the X509TrustManager contract has checkClientTrusted and
         * checkServerTrusted throw IllegalArgumentException for it.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            validate(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            validate(chain);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return m_anchors.toArray(new X509Certificate[m_anchors.size()]);
        }

        /**
         * The chain is cut before its first trusted certificate; what is left must validate up to
         * one of the trusted certificates, signatures checked through this provider. Revocation is
         * not checked.
         */
        private void validate(X509Certificate[] chain) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new IllegalArgumentException("Empty certificate chain");
            }
            List<X509Certificate> path = new ArrayList<X509Certificate>();
            for (X509Certificate cert : chain) {
                if (m_anchors.contains(cert)) {
                    break;
                }
                path.add(cert);
            }
            if (path.isEmpty()) {
                return;
            }
            try {
                Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
                for (X509Certificate cert : m_anchors) {
                    anchors.add(new TrustAnchor(cert, null));
                }
                PKIXParameters params = new PKIXParameters(anchors);
                params.setRevocationEnabled(false);
                params.setSigProvider(NAME);
                CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(path);
                CertPathValidator.getInstance("PKIX").validate(certPath, params);
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }
    }
}
