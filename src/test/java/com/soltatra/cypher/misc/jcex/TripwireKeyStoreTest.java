/*
 * Round-trips a TWKS keystore from TripwireJceXProvider holding four entries: a private key with a
 * two-certificate chain, a trusted certificate and two secret keys. It checks that every entry
 * reloads with its kind, bytes and chain order intact. Loading the same bytes with another
 * password must fail with IOException. Certificates come from the v1 builder, so they carry no
 * extensions.
 */
package com.soltatra.cypher.misc.jcex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class TripwireKeyStoreTest {

    /**
     * One password protects every entry and the store itself.
     */
    private static final char[] PASS = "csp-bundle-auth".toCharArray();

    @Test
    public void storeAndLoadKeepEveryEntryKindAndRefuseAWrongPassword() throws Exception {
        KeyPair pair = newKeyPair();
        X509Certificate leaf = selfSigned(pair, "CN=rmi_server");
        X509Certificate trusted = selfSigned(newKeyPair(), "CN=master");
        // Fixed bytes give a 16-byte AES key and a 10-byte key under the algorithm name HMAC, so
        // the reloaded bytes can be compared exactly.
        SecretKeySpec aes = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "AES");
        SecretKeySpec hmac = new SecretKeySpec(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 }, "HMAC");

        KeyStore store = newStore();
        store.load(null, null);
        // The chain is leaf then trusted, and the reload must return the same order.
        store.setKeyEntry("rmi_server", pair.getPrivate(), PASS, new Certificate[] { leaf, trusted });
        store.setCertificateEntry("master", trusted);
        store.setEntry("secretKey", new KeyStore.SecretKeyEntry(aes), new KeyStore.PasswordProtection(PASS));
        store.setEntry("hmacKey", new KeyStore.SecretKeyEntry(hmac), new KeyStore.PasswordProtection(PASS));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        store.store(stream, PASS);

        KeyStore loaded = newStore();
        loaded.load(new ByteArrayInputStream(stream.toByteArray()), PASS);
        // Four aliases: the key entry, the certificate entry and the two secret keys.
        assertEquals(4, loaded.size());
        assertTrue(loaded.isKeyEntry("rmi_server"));
        assertArrayEquals(pair.getPrivate().getEncoded(), loaded.getKey("rmi_server", PASS).getEncoded());
        assertArrayEquals(new Certificate[] { leaf, trusted }, loaded.getCertificateChain("rmi_server"));
        assertTrue(loaded.isCertificateEntry("master"));
        assertEquals(trusted, loaded.getCertificate("master"));
        assertSecret(aes, loaded.getKey("secretKey", PASS));
        assertSecret(hmac, loaded.getKey("hmacKey", PASS));

        try {
            // KeyStore.load reports an incorrect password with IOException, which is what the
            // catch expects.
            newStore().load(new ByteArrayInputStream(stream.toByteArray()), "wrong".toCharArray());
            fail("a wrong password must not load the keystore");
        } catch (IOException expected) {
        }
    }

    /**
     * Compares the algorithm name and the encoded bytes rather than using equals, so the check
     * holds whatever Key class the store returns.
     */
    private static void assertSecret(SecretKeySpec expected, Key actual) {
        assertEquals(expected.getAlgorithm(), actual.getAlgorithm());
        assertArrayEquals(expected.getEncoded(), actual.getEncoded());
    }

    private static KeyStore newStore() throws Exception {
        // Passing the provider instance means it need not be registered with Security first.
        return KeyStore.getInstance("TWKS", new TripwireJceXProvider());
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    private static X509Certificate selfSigned(KeyPair pair, String dn) throws Exception {
        X500Principal name = new X500Principal(dn);
        Date now = new Date();
        // Issuer equals subject, the serial is 1, and the certificate is valid for one day from
        // now.
        JcaX509v1CertificateBuilder builder = new JcaX509v1CertificateBuilder(name, BigInteger.ONE, now,
                new Date(now.getTime() + 86400000L), name, pair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }
}
