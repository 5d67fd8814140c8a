/*
 * Runs one FIPS server for the whole class and starts FIPS agents against it, reusing
 * AgentBootstrapTest's start and Proc. startServer sets up the server, starts it and waits for its
 * HTTPS sideband. agentHome builds each agent home from the ports in the server's
 * server.properties. The tests follow the agent's output: a signing request through the sideband
 * on the first start, none on a restart, and a 403 when the agent's passphrase differs from the
 * server's. CheckChain runs afterwards in a tetool JVM and compares the signed chain across the
 * two bundles.
 */
package com.soltatra.space.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.KeyStoreUtil;
import com.soltatra.tools.tetool.config.TetoolJobsTest;
import com.soltatra.tools.tetool.config.TetoolJobsTest.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server and agents in FIPS mode: the agent's rmi_hostca key is signed through the stand-in
 * server's sideband.
 */
public class FipsAgentBootstrapTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File sm_server;
    /**
     * The server process is kept for the whole class so tests can read its output and stopServer
     * can end it.
     */
    private static AgentBootstrapTest.Proc sm_serverProc;

    /** Run in the agent home: the agent's rmi_hostca chain ends in the server's master certificate. */
    public static class CheckChain
    {
        public static void main(String[] args) throws Exception
        {
            CypherUtil.validateProviders();
            // args[0] is the agent home and args[1] is the server home.
            Certificate[] chain = bundle(args[0]).getCertificateChain("rmi_hostca");
            Certificate master = bundle(args[1]).getCertificate("master");
            assertEquals(2, chain.length);
            // The chain holds the agent's certificate followed by the server's master certificate.
            // verify throws unless the first was signed with the master key.
            assertEquals(master, chain[1]);
            chain[0].verify(master.getPublicKey());
            System.out.println("chain signed by the server's master");
        }

        private static KeyStore bundle(String home) throws Exception
        {
            // Each bundle is opened with the csp_bundle_auth value from the security.properties of
            // the same home.
            return KeyStoreUtil.load(new File(home + "/data/security/security.csp"), auth(new File(home)).toCharArray(),
                    "TWKS", "TWJCEX");
        }
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        sm_server = tmp.newFolder("server");
        Result r = TetoolJobsTest.tetool(sm_server, "setup", "--passphrase", "P4ssphrase",
                "--server", "--hostname", "localhost", "--services-port", "" + AgentBootstrapTest.freePort(),
                "--http-port", "" + AgentBootstrapTest.freePort(), "--https-port", "" + AgentBootstrapTest.freePort());
        assertEquals(r.out, 0, r.status);
        // FIPS is switched on after setup and before the server is started.
        assertEquals(0, TetoolJobsTest.tetool(sm_server, "fips", "--enable").status);
        new File(sm_server, "lib/common").mkdirs();
        new JarOutputStream(new FileOutputStream(new File(sm_server, "lib/common/common.jar")), new Manifest()).close();
        sm_serverProc = AgentBootstrapTest.start(sm_server, "com.soltatra.space.bootstrap.ServerLauncher", "-Dtw.server=true");
        // Tests run only once the sideband is listening on HTTPS, the channel the agent uses to
        // ask for signing.
        sm_serverProc.await("Server: serving /sideband on HTTPS port");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        // sm_serverProc is null when startServer failed before the server was launched.
        if (sm_serverProc != null)
            sm_serverProc.stop();
    }

    /** An agent home in FIPS mode set up with the passphrase, pointing at the server's ports. */
    private static File agentHome(String name, String passphrase) throws Exception
    {
        File agent = tmp.newFolder(name);
        // The agent takes the server's services and HTTP ports from the config that setup wrote,
        // so both sides agree on them.
        Properties server = TetoolJobsTest.props(new File(sm_server, "data/config/server.properties"));
        Result r = TetoolJobsTest.tetool(agent, "setup", "--passphrase", passphrase,
                "--services-port", server.getProperty("tw.server.port"), "--local-port", "" + AgentBootstrapTest.freePort(),
                "--http-port", server.getProperty("webserver.http.port"));
        assertEquals(r.out, 0, r.status);
        try (FileWriter w = new FileWriter(new File(agent, "data/config/agent.properties"), true))
        {
            // The HTTPS port is appended to agent.properties, because the setup call above passes
            // only the services, local and HTTP ports. The single bootstrapable is appended with
            // it.
            w.write("\nspace.bootstrapables=alpha\nwebserver.https.port=" + server.getProperty("webserver.https.port") + "\n");
        }
        // As with the server, FIPS is enabled only after setup.
        assertEquals(0, TetoolJobsTest.tetool(agent, "fips", "--enable").status);
        return agent;
    }

    @Test
    public void agentSignedThroughSideband() throws Exception
    {
        File agent = agentHome("agent", "P4ssphrase");
        AgentBootstrapTest.Proc proc = AgentBootstrapTest.start(agent, "com.soltatra.space.bootstrap.BootstrapLauncher");
        try
        {
            proc.await("Requesting certificate signing from server.");
            proc.await("RMI mode: 3"); // FipsRmiSocketFactory
            proc.await("Bootstrapable run: alpha");
        }
        finally
        {
            proc.stop();
        }
        // CheckChain runs after the agent has stopped and reads the agent's stored bundle.
        Result r = TetoolJobsTest.tetool(agent, "run", CheckChain.class.getName(), agent.getPath(), sm_server.getPath());
        assertTrue(r.out, r.out.contains("chain signed by the server's master"));

        // On the second start the signed chain is already in the agent's bundle, and the assertion
        // below requires that no signing request appears in the output.
        proc = AgentBootstrapTest.start(agent, "com.soltatra.space.bootstrap.BootstrapLauncher");
        try
        {
            proc.await("Bootstrapable run: alpha");
            assertFalse(proc.seen("Requesting certificate signing"));
        }
        finally
        {
            proc.stop();
        }
    }

    @Test
    public void wrongPassphraseIsRefused() throws Exception
    {
        // This home is built the same way, but with a passphrase that differs from the server's
        // P4ssphrase.
        File agent = agentHome("wrong", "Wrong-Pass1");
        AgentBootstrapTest.Proc proc = AgentBootstrapTest.start(agent, "com.soltatra.space.bootstrap.BootstrapLauncher");
        try
        {
            proc.await("Requesting certificate signing from server.");
            // The sideband answers 403. Only the URL up to the port's colon is matched.
            proc.await("Server returned HTTP response code: 403 for URL: https://localhost:");
            proc.await("Bootstrap: Failed to contact server, retrying");
            // The server's own output must record the refusal too. sm_serverProc is shared, so
            // this await searches only lines after the last one found there.
            sm_serverProc.await("Server: sideband refused a certificate signing request");
            // No bootstrapable may have run by this point.
            assertFalse(proc.seen("Bootstrapable run"));
        }
        finally
        {
            proc.stop();
        }
    }

    /**
     * Reads the bundle password that setup stored in the home's security.properties.
     */
    static String auth(File home) throws Exception
    {
        return TetoolJobsTest.props(new File(home, "data/security/security.properties")).getProperty("tw.te.crypto.csp_bundle_auth");
    }
}
