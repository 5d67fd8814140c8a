/*
 * Exercises CryptoModule in two ways. The first runs OnServerHome in a child JVM through tetool
 * run, on a server home set up with --server --fips. The second works in-process on a module
 * created over a fresh bundle file. OnServerHome checks the encrypt/decrypt round trip, that the
 * digest matches SHA-512, the key entries of the bundle, the chains to the master key, the RMI
 * socket factory and the signing of an agent CSR. The outer test passes the bundle path and its
 * password, read from security.properties, as the two arguments.
 */
package com.soltatra.kernel.ext.security.fips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltatra.cypher.fips.asn1.DERSet;
import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.cypher.misc.util.CypherException;
import com.soltatra.cypher.misc.util.KeyStoreUtil;
import com.soltatra.tools.tetool.config.TetoolJobsTest;
import com.soltatra.tools.tetool.config.TetoolJobsTest.Result;

import java.io.File;
import java.rmi.server.RMISocketFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The caller on a server home in FIPS mode, run by tetool run with tw.server=true. */
    public static class OnServerHome
    {
        public static void main(String[] args) throws Exception
        {
            CryptoModule cm = CypherModuleAdapter.getCryptoModule();
            byte[] plain = "FIPS mode".getBytes("UTF-8");
            assertArrayEquals(plain, cm.decrypt(cm.encrypt(plain)));
            // The module's digest must equal the JDK's SHA-512 digest of the same bytes.
            assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(plain), cm.digest(plain));

            // The socket factory check at the end expects RMISocketFactory to hold a
            // FipsRmiSocketFactory once this call has run.
            CypherModuleAdapter.validateRMISetup();
            // args[0] is the security.csp bundle and args[1] is its password, both passed in by
            // cryptoModuleOnFipsServerHome.
            KeyStore bundle = KeyStoreUtil.load(new File(args[0]), args[1].toCharArray(), "TWKS", "TWJCEX");
            // Every SpaceKeyPairId alias must be a key entry in the bundle, not just a certificate
            // entry.
            for (SpaceKeyPairId id : SpaceKeyPairId.values())
                assertTrue(id.getAlias(), bundle.isKeyEntry(id.getAlias()));
            // Each of the three leaf certificates must chain back to the master entry.
            for (String leaf : new String[] { "rmi_client", "rmi_server", "web_cert" })
                assertTrue(leaf, cm.validateChain("master", leaf));
            assertTrue(RMISocketFactory.getSocketFactory() instanceof FipsRmiSocketFactory);

            // an agent's CSR for its rmi_hostca key, signed by the master key
            char[] pass = "agent".toCharArray();
            KeyStore agent = KeyStoreUtil.load(null, null, "TWKS", "TWJCEX");
            CertGenUtils.createKeyPair(agent, pass, "rmi_hostca", "OU=TE RMI Host CA, CN=agent1");
            // The CSR is sent with no attribute set. The response is the signed agent certificate
            // followed by the master certificate, which the next asserts check.
            X509Certificate[] chain = cm.generateCSResponse(CertGenUtils.generateCSR(agent, pass, "rmi_hostca", (DERSet) null));
            X509Certificate master = (X509Certificate) bundle.getCertificate("master");
            assertEquals(2, chain.length);
            assertEquals(agent.getCertificate("rmi_hostca").getPublicKey(), chain[0].getPublicKey());
            assertEquals(master, chain[1]);
            // verify throws if chain[0] was not signed with the master's key, and that fails the
            // test.
            chain[0].verify(master.getPublicKey());
            // getBasicConstraints returns -1 for a certificate that is not a CA, so a value of 0
            // or more means the signed rmi_hostca certificate is a CA.
            assertTrue(chain[0].getBasicConstraints() >= 0);
            System.out.println("server home: OK");
        }
    }

    @Test
    public void cryptoModuleOnFipsServerHome() throws Exception
    {
        File home = tmp.newFolder("server");
        Result r = TetoolJobsTest.tetool(home, "setup", "--passphrase", "Secret-1", "--server", "--fips");
        assertEquals(r.out, 0, r.status);
        Properties sec = TetoolJobsTest.props(new File(home, "data/security/security.properties"));
        r = TetoolJobsTest.tetoolWith(home, Arrays.asList("-Dtw.server=true"), "run", OnServerHome.class.getName(),
            new File(home, "data/security/security.csp").getPath(), sec.getProperty("tw.te.crypto.csp_bundle_auth"));
        assertEquals(r.out, 0, r.status);
        // r.out is the run's output at this point, and it must include the message for creating
        // the master keypair.
        assertTrue(r.out, r.out.contains("FIPS: Creating keypair master with DN : \"OU=Master TE CA\""));
        assertTrue(r.out, r.out.endsWith("server home: OK\n"));
    }

    @Test
    public void changedByteFailsTheMacCheck() throws Exception
    {
        // The module is built directly over a new, empty temporary file, with no tetool setup.
        CryptoModule cm = CypherModuleAdapter.createCryptoModule("bundle-pass".toCharArray(), tmp.newFile("mac.csp"));
        byte[] sealed = cm.encrypt("some text".getBytes("UTF-8"));
        // Flipping the low bit of byte 1 changes the sealed data without changing its length, so
        // the only thing that can reject it is decrypt's MAC check.
        sealed[1] ^= 1;
        try
        {
            cm.decrypt(sealed);
            fail("changed byte accepted");
        }
        catch (CypherException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("MAC verification failed."));
        }
    }
}
