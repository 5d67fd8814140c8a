/*
 * Exercises switching the cryptographic standards mode in two ways. Child JVMs run tetool with
 * setup --fips, fips, fipsagent, fipsenable and fipsmigrate, while FipsCommand and ConfigSetterEx
 * are also called directly in this JVM. Before each test, setHome makes a bare home with tmp and
 * data/security and points tw.home at it, which the in-process calls depend on; the rule restores
 * tw.home afterwards. The three key constants name the properties that enabling writes into a
 * security file and that reset removes.
 */
package com.soltatra.tools.tetool.crypto.fips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltatra.test.RestoreSystemProperty;
import com.soltatra.tools.tetool.config.TetoolJobsTest;
import com.soltatra.tools.tetool.config.TetoolJobsTest.Result;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FipsCommandTest
{
    static final String P = "Secret-1";
    /**
     * Holds "true" while the mode is on and is removed by any disable.
     */
    static final String FIPSMODE = "tw.te.crypto.fipsmode";
    /**
     * Kept when the mode is disabled and removed only by reset.
     */
    static final String AUTH = "tw.te.crypto.csp_bundle_auth";
    /**
     * Derived from the security file's name: security.properties gives security.csp.
     */
    static final String PATH = "tw.te.crypto.csp_bundle_path";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final RestoreSystemProperty twHome = new RestoreSystemProperty("tw.home");

    /**
     * Home built fresh for each test by setHome; the child processes are given their own homes
     * instead.
     */
    private File m_home;

    @Before
    public void setHome() throws Exception
    {
        m_home = tmp.newFolder("home");
        new File(m_home, "tmp").mkdirs();
        new File(m_home, "data/security").mkdirs();
        System.setProperty("tw.home", m_home.getPath());
    }

    @Test
    public void fipsOnAgentAndServerHomes() throws Exception
    {
        File agent = tmp.newFolder("agent");
        // setup --fips writes all three keys into the agent's security.properties.
        Result r = TetoolJobsTest.tetool(agent, "setup", "--passphrase", P, "--fips");
        assertEquals(r.out, 0, r.status);
        File sec = new File(agent, "data/security/security.properties");
        Properties p = TetoolJobsTest.props(sec);
        assertEquals("true", p.getProperty(FIPSMODE));
        assertEquals(44, p.getProperty(AUTH).length()); // 32 random bytes, Base64
        assertEquals("${tw.home}${/}data${/}security${/}security.csp", p.getProperty(PATH));

        // While the mode is on, setchannelpass refuses with status 1, and fips rejects --enable
        // and --disable given together.
        r = TetoolJobsTest.tetool(agent, "setchannelpass", P, "Secret-2");
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("disabled when in cryptographic standards mode"));
        assertEquals(1, TetoolJobsTest.tetool(agent, "fips", "--enable", "--disable").status);

        // An existing tmp/teagent.pid counts as a running agent, so disable refuses and prints
        // that file's path; the file is then deleted so later steps can run.
        File pid = new File(agent, "tmp/teagent.pid");
        assertTrue(pid.createNewFile());
        r = TetoolJobsTest.tetool(agent, "fips", "--disable");
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains(pid.getPath()));
        assertTrue(pid.delete());

        // fipsagent --disable removes only the mode key and leaves the auth value as setup wrote
        // it.
        assertEquals(0, TetoolJobsTest.tetool(agent, "fipsagent", "--disable").status);
        assertNull(TetoolJobsTest.props(sec).getProperty(FIPSMODE));
        assertEquals(p.getProperty(AUTH), TetoolJobsTest.props(sec).getProperty(AUTH));

        // fipsenable turns the mode back on and writes the hostname to java.rmi.server.hostname in
        // agent.properties.
        assertEquals(0, TetoolJobsTest.tetool(agent, "fipsenable", "--hostname", "agent-host").status);
        assertEquals("true", TetoolJobsTest.props(sec).getProperty(FIPSMODE));
        assertEquals("agent-host", TetoolJobsTest.props(new File(agent, "data/config/agent.properties")).getProperty("java.rmi.server.hostname"));
        assertEquals(0, TetoolJobsTest.tetool(agent, "fipsmigrate").status);

        File csp = new File(agent, "data/security/security.csp");
        assertTrue(csp.isFile()); // made by setchannelpass's check of FIPS mode
        // Reset removes all three keys and deletes the csp file.
        assertEquals(0, TetoolJobsTest.tetool(agent, "fips", "--reset").status);
        p = TetoolJobsTest.props(sec);
        assertNull(p.getProperty(FIPSMODE));
        assertNull(p.getProperty(AUTH));
        assertNull(p.getProperty(PATH));
        assertFalse(csp.exists());

        // a server home: its security file and the embedded agent's agent.security
        File server = tmp.newFolder("server");
        assertEquals(0, TetoolJobsTest.tetool(server, "setup", "--passphrase", P, "--server").status);
        // On a server install, enable with --authid writes the same auth into security.properties
        // and agent.security, and each file gets a csp path after its own name.
        r = TetoolJobsTest.tetool(server, "fips", "--enable", "--authid", "Server-Auth", "--hostname=server-host");
        assertEquals(r.out, 0, r.status);
        for (String name : new String[] { "security", "agent" })
        {
            // The names map to security.properties and agent.security.
            p = TetoolJobsTest.props(new File(server, "data/security/" + name + (name.equals("agent") ? ".security" : ".properties")));
            assertEquals("true", p.getProperty(FIPSMODE));
            assertEquals("Server-Auth", p.getProperty(AUTH));
            assertEquals("${tw.home}${/}data${/}security${/}" + name + ".csp", p.getProperty(PATH));
        }
        // Even on a server install, the hostname goes into agent.properties.
        assertEquals("server-host", TetoolJobsTest.props(new File(server, "data/config/agent.properties")).getProperty("java.rmi.server.hostname"));
    }

    @Test
    public void enableDisableResetEditTheSecurityFile() throws Exception
    {
        // The csp path follows the security file's base name, so java.security gives java.csp
        // under ${tw.home}.
        File sec = new File(m_home, "data/security/java.security");
        Files.write(sec.toPath(), "# kept\ntw.channel.cfg=x\n".getBytes(StandardCharsets.ISO_8859_1));
        FipsCommand cmd = new FipsCommand();
        // m_opts is set directly, since this test sits in the same package as FipsCommand.
        cmd.m_opts.authid = "auth-1";
        cmd.doEnableSecurity(sec.getPath());
        cmd.m_opts.authid = "auth-2";
        cmd.doEnableSecurity(sec.getPath());
        Properties p = TetoolJobsTest.props(sec);
        assertEquals("true", p.getProperty(FIPSMODE));
        assertEquals("auth-1", p.getProperty(AUTH)); // auth and path are kept once set
        assertEquals("${tw.home}${/}data${/}security${/}java.csp", p.getProperty(PATH));
        // The leading comment and the "\n" line end survive both enables.
        assertTrue(new String(Files.readAllBytes(sec.toPath()), StandardCharsets.ISO_8859_1).startsWith("# kept\n"));

        File csp = new File(m_home, "data/security/java.csp");
        assertTrue(csp.createNewFile());
        // A plain disable clears only the mode key and leaves the csp file in place.
        cmd.doDisableSecurity(sec.getPath());
        p = TetoolJobsTest.props(sec);
        assertNull(p.getProperty(FIPSMODE));
        assertEquals("auth-1", p.getProperty(AUTH));
        assertTrue(csp.exists());

        // With reset set, disable also removes the auth and path keys and deletes the csp file,
        // while unrelated keys such as tw.channel.cfg remain.
        cmd.m_opts.reset = true;
        cmd.doDisableSecurity(sec.getPath());
        p = TetoolJobsTest.props(sec);
        assertNull(p.getProperty(AUTH));
        assertNull(p.getProperty(PATH));
        assertEquals("x", p.getProperty("tw.channel.cfg"));
        assertFalse(csp.exists());
    }

    @Test
    public void pidfileRefuses() throws Exception
    {
        FipsCommand cmd = new FipsCommand();
        // With no pid files present, validateEnvironment must pass.
        cmd.validateEnvironment();
        for (String daemon : new String[] { "agent", "server" })
        {
            // Covers tmp/teagent.pid and then tmp/teserver.pid, deleting each one so the next
            // check sees only its own file.
            File pid = new File(m_home, "tmp/te" + daemon + ".pid");
            assertTrue(pid.createNewFile());
            try
            {
                cmd.validateEnvironment();
                fail(daemon);
            }
            catch (FipsCommand.FipsToolException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("TE " + daemon + " is currently running")
                    && e.getMessage().endsWith(pid.getPath()));
            }
            assertTrue(pid.delete());
        }
    }

    @Test
    public void configSetterExChoosesTheInstallFile() throws Exception
    {
        // true selects data/config/server.properties under tw.home, and isValid is false while
        // that file does not exist.
        ConfigSetterEx server = new ConfigSetterEx(true);
        assertEquals(new File(m_home, "data/config/server.properties"), server.getPropFile());
        assertFalse(server.isValid());

        // An anonymous subclass supplies configImplEx, which sets one key with setIfNeeded and
        // reports success.
        ConfigSetterEx agent = new ConfigSetterEx(false) {
            @Override
            protected boolean configImplEx()
            {
                setIfNeeded("java.rmi.server.hostname", "h");
                return true;
            }
        };
        File file = new File(m_home, "data/config/agent.properties");
        assertEquals(file, agent.getPropFile());
        assertFalse(agent.isValid());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "tw.server.port=9898\n".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(agent.isValid());
        // configAndSave writes the new key and keeps the existing tw.server.port value.
        assertTrue(agent.configAndSave());
        Properties p = TetoolJobsTest.props(file);
        assertEquals("9898", p.getProperty("tw.server.port"));
        assertEquals("h", p.getProperty("java.rmi.server.hostname"));
    }
}
