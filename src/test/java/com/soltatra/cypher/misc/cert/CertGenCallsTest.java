/*
 * Drives CertGenUtils on an empty TWKS keystore. It makes a CA key pair, issues a client
 * certificate in one call, and issues a server certificate step by step through generateCSR,
 * processCSR and importCertificate. It then checks that the server chain survives store and
 * reload. The second test issues an agent certificate through the
 * PKCS10CertificationRequestBuilder and X509CertificateSigner builders instead.
 */
package com.soltatra.cypher.misc.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.KeyStoreUtil;
import com.soltatra.cypher.misc.util.PEMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

/**
 * The certificate calls as CSPBundle makes them, on a TWKS keystore.
 */
public class CertGenCallsTest {
    /**
     * Serves both as the key entry password and as the keystore password in store and load.
     */
    private static final char[] PW = "bundle-pass".toCharArray();
    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    private static KeyStore newKeyStore() throws Exception {
        CypherUtil.validateProviderConfiguration();
        return KeyStoreUtil.load(null, null, "TWKS", "TWJCEX");
    }

    @Test
    public void keyPairsCsrsAndImportsOnTwksKeyStore() throws Exception {
        KeyStore ks = newKeyStore();
        // The first call for an alias returns true; repeating it for an alias already present
        // returns false.
        assertTrue(CertGenUtils.createKeyPair(ks, PW, "ca", "CN=ca, O=Test"));
        assertFalse(CertGenUtils.createKeyPair(ks, PW, "ca", "CN=ca, O=Test"));
        X509Certificate ca = (X509Certificate) ks.getCertificate("ca");

        // client: key pair, client CSR, processCSR by the CA entry, import of the chain
        CertGenUtils.createKeyPair(ks, PW, "client", "CN=client, O=Test", "ca", true);
        X509Certificate[] client = KeyStoreUtil.getX509CertificateChain(ks, "client");
        // The chain is the client certificate followed by the CA's; verify below throws unless the
        // CA's public key checks the signature.
        assertEquals(2, client.length);
        client[0].verify(ca.getPublicKey());
        assertEquals(Arrays.asList(CLIENT_AUTH), client[0].getExtendedKeyUsage());

        // Without an issuer alias this entry's certificate is then replaced by one issued by ca
        // through the CSR steps that follow.
        CertGenUtils.createKeyPair(ks, PW, "server", "CN=localhost, O=Test");
        byte[] csr = CertGenUtils.generateCSR(ks, PW, "server", false);
        X509Certificate[] issued = CertGenUtils.processCSR(ks, PW, "ca", csr, true);
        // The alias argument is null, yet the chain lands under "server", as the reload below
        // shows.
        CertGenUtils.importCertificate(ks, PW, null, PEMUtil.encode(issued));

        // Serializing and reloading shows the imported chain is kept in the stored bytes, not only
        // in the live instance.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PW);
        KeyStore loaded = KeyStore.getInstance("TWKS", "TWJCEX");
        loaded.load(new ByteArrayInputStream(out.toByteArray()), PW);
        X509Certificate[] server = KeyStoreUtil.getX509CertificateChain(loaded, "server");
        assertEquals(Arrays.asList(issued), Arrays.asList(server));
        // getName gives the RFC 2253 form, which drops the space after the comma in "CN=localhost,
        // O=Test".
        assertEquals("CN=localhost,O=Test", server[0].getSubjectX500Principal().getName());
        assertEquals(Arrays.asList(SERVER_AUTH), server[0].getExtendedKeyUsage());
        assertTrue("digitalSignature", server[0].getKeyUsage()[0]);
        // -1 means the certificate is not a CA.
        assertEquals(-1, server[0].getBasicConstraints());
    }

    @Test
    public void signerSignsCsrFromBuilder() throws Exception {
        KeyStore ks = newKeyStore();
        // Builds both entries with the key pair generator rather than createKeyPair.
        new CypherRsaKeyPair.Generator().setKeySizeInBits(2048).setSubjectDistinguishedName("CN=ca")
                .generate().addToKeyStore(ks, PW, "ca");
        new CypherRsaKeyPair.Generator().setKeySizeInBits(2048).setSubjectDistinguishedName("CN=agent")
                .generate().addToKeyStore(ks, PW, "agent");

        PKCS10CertificationRequest csr = new PKCS10CertificationRequestBuilder()
                .setCertificate((X509Certificate) ks.getCertificate("agent"))
                .setPrivateKey((PrivateKey) ks.getKey("agent", PW))
                .setForClientAuthentication().setForServerAuthentication().setForDigitalSignatures().build();
        // The signer holds the CA key and chain, so the result is the agent certificate followed
        // by the CA's.
        X509Certificate[] signed = new X509CertificateSigner.Builder()
                .setSigner((PrivateKey) ks.getKey("ca", PW), KeyStoreUtil.getX509CertificateChain(ks, "ca")).build()
                .signClientRequest(csr);

        assertEquals(2, signed.length);
        signed[0].verify(signed[1].getPublicKey());
        assertEquals("CN=agent", signed[0].getSubjectX500Principal().getName());
        assertEquals("CN=ca", signed[0].getIssuerX500Principal().getName());
        assertEquals(ks.getCertificate("agent").getPublicKey(), signed[0].getPublicKey());
        // Both usages set on the request appear, in the order called, and the digitalSignature key
        // usage bit is checked next.
        assertEquals(Arrays.asList(CLIENT_AUTH, SERVER_AUTH), signed[0].getExtendedKeyUsage());
        assertTrue(signed[0].getKeyUsage()[0]);
    }
}
