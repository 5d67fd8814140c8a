/*
 * Each test starts child JVMs running Main with this test's class path, then checks the exit
 * status, the combined output and the files left in a temporary install. tetool and tetoolWith
 * build the command line, exec runs it and waits, and keystore, props, text and sec read back what
 * the tool wrote. Most tests run setup first, because later subcommands work on the keystores and
 * property files that setup creates. The public static helpers are also used by PropertiesFileTest
 * and FipsCommandTest.
 */
package com.soltatra.tools.tetool.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soltatra.cypher.misc.util.KeyStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tetool jobs, each run in its own JVM from Main, started as the README says.
 */
public class TetoolJobsTest
{
    /**
     * Passphrase given to setup and then used to open the keystores it writes; its eight
     * characters fall inside the 6 to 64 range the tool enforces.
     */
    static final String P = "Secret-1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Exit status and output (stdout and stderr) of a process. */
    public static class Result
    {
        public final int status;
        public final String out;

        Result(int status, String out)
        {
            this.status = status;
            this.out = out;
        }
    }

    /** Prints its arguments; the class that the run job runs. */
    public static class Echo
    {
        public static void main(String[] args)
        {
            System.out.println("echo: " + String.join(" ", args));
        }
    }

    /**
     * Same as tetoolWith with no extra JVM options.
     */
    public static Result tetool(File home, String... args) throws Exception
    {
        return tetoolWith(home, new ArrayList<String>(), args);
    }

    /**
     * Builds the command as java from the running JDK, then -Dtw.home, then
     * -Djava.security.properties naming the install's security.properties, then jvmOpts, then -cp,
     * Main and args. For example, tetool(home, "backup") ends with "-cp <class path> <Main>
     * backup". jvmOpts must go before -cp, or the child would see them as subcommand arguments.
     */
    public static Result tetoolWith(File home, List<String> jvmOpts, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Dtw.home=" + home);
        cmd.add("-Djava.security.properties=" + new File(home, "data/security/security.properties"));
        cmd.addAll(jvmOpts);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(Main.class.getName());
        cmd.addAll(Arrays.asList(args));
        return exec(cmd);
    }

    /**
     * Merging stderr into stdout leaves one stream to read; reading all of it before waitFor keeps
     * the child from stalling on a full pipe, since readAllBytes returns only when the child
     * closes its output.
     */
    static Result exec(List<String> cmd) throws Exception
    {
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = proc.getInputStream().readAllBytes();
        // Fails the test if the child has not exited within 120 seconds, before exitValue is
        // called.
        assertTrue("finished: " + cmd, proc.waitFor(120, TimeUnit.SECONDS));
        return new Result(proc.exitValue(), new String(out, StandardCharsets.UTF_8));
    }

    /**
     * Some tests call this only to show that a store still opens with a given passphrase, ignoring
     * the returned store.
     */
    static KeyStore keystore(File file, String pass)
    {
        return KeyStoreUtil.load(file, pass.toCharArray());
    }

    /**
     * Properties.load from a stream decodes ISO-8859-1, which matches the encoding
     * PropertiesFileTest writes.
     */
    public static Properties props(File file) throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
        return props;
    }

    static String text(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Path of a named file under the install's data/security folder.
     */
    static File sec(File home, String name)
    {
        return new File(home, "data/security/" + name);
    }

    @Test
    public void usageAndErrors() throws Exception
    {
        File home = tmp.newFolder("home");

        // With no subcommand the tool exits 1 and prints the usage list, in which backup must come
        // before setsitekey and setup must not appear with the two-tab indent even though it runs.
        Result r = tetool(home);
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("No subcommand specified!"));
        assertTrue(r.out, r.out.indexOf("\t\tbackup") < r.out.indexOf("\t\tsetsitekey"));
        assertFalse(r.out, r.out.contains("\t\tsetup"));

        r = tetool(home, "nosuch");
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("Usage: tetool subcommand") && r.out.contains("Unknown subcommand: nosuch"));

        // The -D option sets tw.securityAuditLog.enabled in the child JVM, and with it true the
        // import subcommand refuses to run.
        r = tetoolWith(home, Arrays.asList("-Dtw.securityAuditLog.enabled=true"), "import");
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("the 'import' subcommand is disabled"));

        // backup is a known subcommand whose class is not on the class path, so the whole output
        // is one error line; trim drops the trailing line break.
        r = tetool(home, "backup");
        assertEquals(1, r.status);
        assertEquals("Error: backup: class com.soltatra.tools.tetool.backup.Backup is not in this installation",
            r.out.trim());
    }

    @Test
    public void setupWritesAgentAndServerInstalls() throws Exception
    {
        File agent = tmp.newFolder("agent");
        // With only a passphrase, setup makes an agent install: it writes no tomcat.ks and
        // defaults tw.server.host to localhost.
        Result r = tetool(agent, "setup", "--passphrase", P);
        assertEquals(r.out, 0, r.status);
        for (String name : new String[] { "tmp", "data/security/security.properties", "data/config/agent.properties",
            "bin/agent.conf", "bin/wrapper-license.conf", "data/security/channel.cfg" })
            assertTrue(name, new File(agent, name).exists());
        assertTrue(keystore(sec(agent, "trust.ks"), P).containsAlias("tripmasterrsa"));
        assertNotNull(keystore(sec(agent, "channel.ks"), P).getKey("spacechannel", P.toCharArray()));
        // cacerts.ks opens with "changeit", not with the setup passphrase.
        assertTrue(keystore(sec(agent, "cacerts.ks"), "changeit").containsAlias("tripmaster"));
        assertFalse(sec(agent, "tomcat.ks").exists());
        assertEquals("localhost", props(new File(agent, "data/config/agent.properties")).getProperty("tw.server.host"));
        String conf = text(new File(agent, "bin/agent.conf"));
        assertTrue(conf, conf.contains("wrapper.java.mainclass=com.soltatra.space.bootstrap.BootstrapLauncher"));
        assertTrue(conf, conf.contains("-Djava.rmi.server.RMIClassLoaderSpi=com.soltatra.kernel.ext.rmi.TWRMIClassLoaderSpi"));

        File server = tmp.newFolder("server");
        File cfg = tmp.newFile("setup.cfg");
        // The config-file form gives the options as key=value lines; server=true makes this a
        // server install.
        Files.write(cfg.toPath(), ("passphrase=" + P + "\nserver=true\nhostname=localhost\n").getBytes(StandardCharsets.UTF_8));
        // -v makes the tool echo its settings as CONFIG: lines, including the channel hostname
        // taken from the file.
        r = tetool(server, "setup", "--config-file", cfg.getPath(), "-v");
        assertEquals(r.out, 0, r.status);
        assertTrue(r.out, r.out.contains("CONFIG: ") && r.out.contains("tw.channel.hostname=localhost"));
        Properties serverProps = props(new File(server, "data/config/server.properties"));
        assertEquals("localhost", serverProps.getProperty("tw.server.host"));
        // tomcat.ks opens with the passphrase stored in server.properties, not with P.
        String tomcatPass = serverProps.getProperty("webserver.keystore.passphrase");
        assertNotNull(keystore(sec(server, "tomcat.ks"), tomcatPass).getKey("tomcat", tomcatPass.toCharArray()));
        assertTrue(keystore(sec(server, "trust.ks"), P).containsAlias("tripmaster"));
        assertTrue(sec(server, "agent.security").isFile());
        assertTrue(text(new File(server, "bin/server.conf")).contains("-Dtw.server=true"));
    }

    @Test
    public void setchannelpassSetdatabasepassSetsitekey() throws Exception
    {
        File home = tmp.newFolder("home");
        assertEquals(0, tetool(home, "setup", "--passphrase", P).status);

        // Changes the channel passphrase and then changes it back, so the later steps can still
        // use P.
        assertEquals(0, tetool(home, "setchannelpass", P, "Secret-2").status);
        assertNotNull(keystore(sec(home, "channel.ks"), "Secret-2").getKey("spacechannel", "Secret-2".toCharArray()));
        assertEquals(0, tetool(home, "setchannelpass", "Secret-2", P).status);
        // trust.ks must still open with P after the round trip.
        keystore(sec(home, "trust.ks"), P);

        // The wrong old passphrase and the too-short new one are checked by output only, and
        // trust.ks must still open with P afterwards.
        assertTrue(tetool(home, "setchannelpass", "Wrong-1", "Secret-2").out.contains("Invalid Channel Passphrase!"));
        assertTrue(tetool(home, "setchannelpass", P, "abc").out.contains("ERROR: The passphrase must be between 6 and 64"));
        keystore(sec(home, "trust.ks"), P);

        // Sets the database passphrase to Database-1, which setsitekey then accepts through
        // --dbpass.
        assertEquals(0, tetool(home, "setdatabasepass", P, "Database-1").status);
        Result r = tetool(home, "setsitekey", "--dbpass", "Database-1", "Database-2");
        assertFalse(r.out, r.out.contains("Invalid"));
        // After setsitekey has run with Database-2, Database-1 is expected to be rejected as the
        // old database passphrase.
        assertTrue(tetool(home, "setdatabasepass", "-d", "Database-1", "Database-3").out.contains("Invalid Database Passphrase!"));
        assertTrue(tetool(home, "setsitekey", P, "abc").out.contains("ERROR: The passphrase must be between 6 and 64"));
    }

    @Test
    public void updatekeysRebuildsTheKeystores() throws Exception
    {
        File server = tmp.newFolder("server");
        assertEquals(0, tetool(server, "setup", "--passphrase", P, "--server", "--hostname", "localhost").status);
        // Both keystores are deleted so that updatekeys has to rebuild them from the passphrase.
        assertTrue(sec(server, "channel.ks").delete() && sec(server, "tomcat.ks").delete());
        Result r = tetool(server, "updatekeys", "--passphrase", P, "--server");
        assertEquals(r.out, 0, r.status);
        assertNotNull(keystore(sec(server, "channel.ks"), P).getKey("spacechannel", P.toCharArray()));
        String tomcatPass = props(new File(server, "data/config/server.properties")).getProperty("webserver.keystore.passphrase");
        assertTrue(keystore(sec(server, "tomcat.ks"), tomcatPass).containsAlias("tomcat"));

        File agent = tmp.newFolder("agent");
        assertEquals(0, tetool(agent, "setup", "--passphrase", P).status);
        assertTrue(sec(agent, "channel.ks").delete());
        r = tetool(agent, "updatekeys", "--passphrase", P);
        assertEquals(r.out, 0, r.status);
        assertNotNull(keystore(sec(agent, "channel.ks"), P).getKey("spacechannel", P.toCharArray()));

        // Without channel.cfg, updatekeys exits with status 1.
        assertTrue(sec(agent, "channel.cfg").delete());
        r = tetool(agent, "updatekeys", "--passphrase", P);
        assertEquals(r.out, 1, r.status);
    }

    @Test
    public void setupConfigFileForms() throws Exception
    {
        File home = tmp.newFolder("home");
        File cfg = tmp.newFile("setup.cfg");
        Files.write(cfg.toPath(), ("passphrase=" + P + "\n").getBytes(StandardCharsets.UTF_8));
        // The single-argument --config-file=path form is accepted as well as the two-argument
        // form.
        Result r = tetool(home, "setup", "--config-file=" + cfg.getPath());
        assertEquals(r.out, 0, r.status);
        assertTrue(sec(home, "channel.cfg").isFile());

        // A config file that does not exist fails setup with status 1.
        r = tetool(tmp.newFolder("missing"), "setup", "--config-file", new File(tmp.getRoot(), "nosuch.cfg").getPath());
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("Could not read config file"));
        // --config-file given as the last argument, with no file name after it, fails setup with
        // status 1.
        r = tetool(tmp.newFolder("last"), "setup", "--passphrase", P, "--config-file");
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("--config-file requires a file name"));
    }

    @Test
    public void runAndCypherThroughTetool() throws Exception
    {
        File home = tmp.newFolder("home");
        // The run job loads the named class from the class path and passes the remaining arguments
        // to its main, so Echo's line is the only output.
        Result r = tetool(home, "run", Echo.class.getName(), "a", "b");
        assertEquals(r.out, 0, r.status);
        assertEquals("echo: a b", r.out.trim());

        // Uses keytool from the same JDK to make a self-signed RSA certificate with an extended
        // key usage extension, then exports it as PEM.
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        File ks = new File(tmp.getRoot(), "eku.p12");
        File pem = new File(tmp.getRoot(), "eku.pem");
        assertEquals(0, exec(Arrays.asList(keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "EKU=serverAuth", "-keystore", ks.getPath(), "-storepass", "changeit")).status);
        assertEquals(0, exec(Arrays.asList(keytool, "-exportcert", "-rfc", "-alias", "s", "-keystore", ks.getPath(),
            "-storepass", "changeit", "-file", pem.getPath())).status);
        // The dumpcert output must show the extension's OID text and the marker string.
        r = tetool(home, "cypher", "dumpcert", pem.getPath());
        assertEquals(r.out, 0, r.status);
        assertTrue(r.out, r.out.contains("thing: 1.3.6.1.5.5.7.3.1") && r.out.contains("yeah!"));
    }
}
