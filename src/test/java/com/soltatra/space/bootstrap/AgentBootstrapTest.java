/*
 * Starts a server and an agent as child JVMs, with homes made once per class by tetool setup. It
 * checks from their output that the agent bootstraps from the server, or that it retries with
 * growing delays when no server runs. command builds the java command line and start launches it
 * with stderr merged into stdout. Proc collects the output lines on a daemon thread so that await
 * can wait for given lines in order. FipsAgentBootstrapTest also uses freePort, start and Proc.
 */
package com.soltatra.space.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltatra.tools.tetool.config.TetoolJobsTest;
import com.soltatra.tools.tetool.config.TetoolJobsTest.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server and an agent, each in its own JVM on localhost, with homes made by tetool setup.
 */
public class AgentBootstrapTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These home folders are set in setUpHomes and shared by every test of the class.
     */
    private static File sm_server;
    private static File sm_agent;

    @BeforeClass
    public static void setUpHomes() throws Exception
    {
        // The server's services port is given to both setups so the agent is configured to reach
        // the server there.
        String services = "" + freePort();
        String http = "" + freePort();
        sm_server = tmp.newFolder("server");
        sm_agent = tmp.newFolder("agent");
        Result r = TetoolJobsTest.tetool(sm_server, "setup", "--passphrase", "P4ssphrase",
                "--server", "--hostname", "localhost", "--services-port", services, "--http-port", http);
        assertEquals(r.out, 0, r.status);
        // The agent uses the same passphrase and services port as the server, plus a free local
        // port of its own.
        r = TetoolJobsTest.tetool(sm_agent, "setup", "--passphrase", "P4ssphrase",
                "--services-port", services, "--local-port", "" + freePort());
        assertEquals(r.out, 0, r.status);
        // Opening in append mode keeps what setup wrote and adds the two bootstrapables that the
        // first test waits for.
        try (FileWriter w = new FileWriter(new File(sm_agent, "data/config/agent.properties"), true))
        {
            w.write("\nspace.bootstrapables=alpha,beta\n");
        }
        // the codebase the server hands out: the jars of lib/common
        new File(sm_server, "lib/common").mkdirs();
        // An empty jar is enough to give lib/common a codebase to serve.
        new JarOutputStream(new FileOutputStream(new File(sm_server, "lib/common/common.jar")), new Manifest()).close();
    }

    @Test
    public void agentBootstrapsFromServerOverSslChannel() throws Exception
    {
        // -Dtw.server=true also makes command pick security.properties rather than agent.security.
        Proc server = start(sm_server, "com.soltatra.space.bootstrap.ServerLauncher", "-Dtw.server=true");
        try
        {
            // The agent is started only after the server reports that it serves the codebase, so
            // the agent's first contact can succeed.
            server.await("Server: serving /jars/common/");
            Proc agent = start(sm_agent, "com.soltatra.space.bootstrap.BootstrapLauncher");
            try
            {
                // These awaits must stay in this order, because each one searches only the lines
                // after the one the previous await found.
                agent.await("RMI Codebase set to host 'localhost'");
                agent.await("Bootstrapable run: alpha");
                agent.await("Bootstrapable run: beta");
            }
            finally
            {
                agent.stop();
            }
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * 1 s, doubled each time, capped at 2 s; the server is not running.
     */
    @Test
    public void agentRetriesWithBackOff() throws Exception
    {
        Proc agent = start(sm_agent, "com.soltatra.space.bootstrap.BootstrapLauncher",
                "-Dtw.launcher.timeout.initial=1", "-Dtw.launcher.timeout.multiplier=2",
                "-Dtw.launcher.timeout.max=2", "-Dtw.launcher.timeout.salt=1");
        try
        {
            List<String> figures = new ArrayList<String>();
            Pattern retry = Pattern.compile("retrying in approximately (\\d+ \\w+)");
            for (int i = 0; i < 3; i++)
            {
                // await returns the whole matching line. find must run before group so the pattern
                // is applied to that line.
                Matcher m = retry.matcher(agent.await("retrying in approximately"));
                m.find();
                figures.add(m.group(1));
            }
            // The expected delays are 1 s first, then 1×2 = 2 s, then 2×2 = 4 s cut down to the 2
            // s cap.
            assertTrue(figures.toString(), figures.equals(Arrays.asList("1 second", "2 second", "2 second")));
        }
        finally
        {
            agent.stop();
        }
    }

    /**
     * Binding port 0 lets the OS pick a free port. The socket is closed on return, so the port is
     * only likely, not certain, to still be free when a child binds it.
     */
    static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static List<String> command(File home, String main, String... args)
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Dtw.home=" + home);
        File agentSecurity = new File(home, "data/security/agent.security");
        // A server launch is recognised by the -Dtw.server=true flag among the arguments.
        boolean server = Arrays.asList(args).contains("-Dtw.server=true");
        // An agent home uses its agent.security file when setup created one. A server, or a home
        // without that file, uses security.properties.
        cmd.add("-Djava.security.properties=" + (agentSecurity.isFile() && !server
                ? agentSecurity : new File(home, "data/security/security.properties")));
        cmd.add("-Djava.rmi.server.RMIClassLoaderSpi=com.soltatra.kernel.ext.rmi.TWRMIClassLoaderSpi");
        cmd.add("-cp");
        // Children share this JVM's class path, so they find the same launcher and test classes.
        cmd.add(System.getProperty("java.class.path"));
        // Leading -D arguments are JVM options and go before the main class. The rest, from the
        // first argument that is not -D onward, go after it as program arguments. For example,
        // ("-Dtw.server=true", "x") gives "... -Dtw.server=true Main x".
        int i = 0;
        for (; i < args.length && args[i].startsWith("-D"); i++)
        {
            cmd.add(args[i]);
        }
        cmd.add(main);
        cmd.addAll(Arrays.asList(args).subList(i, args.length));
        return cmd;
    }

    static Proc start(File home, String main, String... args) throws Exception
    {
        // Merging stderr into stdout lets one reader thread see all of the child's output.
        return new Proc(new ProcessBuilder(command(home, main, args)).redirectErrorStream(true).start());
    }

    /** A launcher JVM whose output lines are collected. */
    static class Proc
    {
        private final Process m_process;
        private final List<String> m_lines = new ArrayList<String>();
        /**
         * m_next is the index of the first line await has not yet searched, and it only moves
         * forward.
         */
        private int m_next;

        Proc(Process process)
        {
            m_process = process;
            // The reader thread adds each line while holding the list's lock and wakes any waiting
            // await.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
                {
                    for (String line; (line = in.readLine()) != null;)
                    {
                        synchronized (m_lines)
                        {
                            m_lines.add(line);
                            m_lines.notifyAll();
                        }
                    }
                }
                catch (Exception e)
                {
                    // process gone
                }
            });
            // The thread is a daemon, so a reader blocked on a stuck process does not keep the
            // test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** The next line, after the last one found, that contains text; fails after 60 s. */
        String await(String text) throws Exception
        {
            // The 60 s deadline is fixed on entry, and each wait sleeps only for the time that
            // remains.
            long end = System.currentTimeMillis() + 60000;
            synchronized (m_lines)
            {
                while (true)
                {
                    // Lines before m_next were already searched. On a match, await returns that
                    // line and moves m_next past it, so the next await looks only at later lines.
                    for (; m_next < m_lines.size(); m_next++)
                    {
                        if (m_lines.get(m_next).contains(text))
                        {
                            return m_lines.get(m_next++);
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    // Once the deadline has passed, this assertion fails and prints all output
                    // collected so far.
                    assertTrue("no '" + text + "' in:\n" + String.join("\n", m_lines), left > 0);
                    // wait releases the lock so the reader can add lines. It returns on notifyAll
                    // or timeout, and the loop then searches the new lines again.
                    m_lines.wait(left);
                }
            }
        }

        /** Whether any line so far contains text. */
        boolean seen(String text)
        {
            synchronized (m_lines)
            {
                // Unlike await, seen looks at every line collected so far and leaves m_next
                // unchanged.
                return m_lines.stream().anyMatch(line -> line.contains(text));
            }
        }

        void stop() throws Exception
        {
            // waitFor after destroy makes sure the process has ended before a later test starts
            // another one on the same home.
            m_process.destroy();
            m_process.waitFor();
        }
    }
}
