/*
 * Boots a server or agent process, either under the Java Service Wrapper or, on OS/400 where the
 * wrapper is not used, by calling start directly. main picks a WrapperListener implementation and
 * hands it to WrapperManager. start prints version and host details and runs the initServer hook.
 * On the agent it then spawns a BootstrapableStartupThread, which clears the tmp directory, polls
 * the server registry with growing back-off until a BootstrapableProvider answers, and runs each
 * returned Bootstrapable in order. stop interrupts and joins that thread, then shuts down the
 * launchables collected by startLaunchable; m_launchableThread and m_shutdown are shared between
 * the two threads under the instance lock.
 */
package com.soltatra.space.bootstrap;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;
import com.soltatra.kernel.bootstrap.Bootstrapable;
import com.soltatra.kernel.bootstrap.BootstrapableProvider;
import com.soltatra.kernel.bootstrap.RmiCodebaseProvider;
import com.soltatra.kernel.ext.rmi.RmiUtils;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.i5os.I5OSPrintStream;
import com.soltatra.kernel.rmi.RemoteUtils;
import com.soltatra.kernel.rmi.ServerRegistry;
import com.soltatra.kernel.util.ConstUtil;
import com.soltatra.kernel.util.Launchable;
import com.soltatra.kernel.util.PropertyDumper;
import com.soltatra.kernel.util.PropertyExpander;
import com.soltatra.space.kernel.SpaceKernelConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * TE server and agent bootstrapper, run as a Java Service Wrapper listener.
 * On the agent it contacts the server, fetches the configured bootstrapables
 * and runs them.
 */
public class BootstrapLauncher extends BootstrapAdmin implements WrapperListener
{
    /**
     * Class name of the listener that main instantiates; when unset, a server falls back to
     * WRAPPER_LISTENER_SERVER_DEFAULT and an agent to a plain BootstrapLauncher.
     */
    public static final String WRAPPER_LISTENER_CLASSNAME = System
            .getProperty("tw.space.bootstrap.launcher");

    private static final String WRAPPER_LISTENER_SERVER_DEFAULT = "com.soltatra.space.bootstrap.ServerLauncher";

    /**
     * Initializes an empty Launchable array.
     */
    protected Launchable[] m_launchables = new Launchable[0];

    /**
     * The thread which mainly deals with starting BootStrapables.
     */
    protected Thread m_launchableThread;

    /**
     * flag which signifies that BootstrapLauncher is shutting down.
     */
    protected boolean m_shutdown;

    /**
     * <code>true</code> if the JVM supports WrapperManager.
     */
    protected static boolean HAS_WRAPPER = !"OS/400".equals(System.getProperty("os.name"));

    /**
     * Cached version.
     */
    private static String sm_tripwireEnterpriseVersion = null;

    /**
     * Validation Pattern for the version string.
     */
    private static final Pattern TRIPWIRE_VERSION_VALIDATION_PATTERN = Pattern
            .compile("[\\w\\.\\-_]{1,255}");

    // ==========================================================================
    // Constants
    // ==========================================================================
    /**
     * Constants for controlling the back-off policy for locating the
     * bootstrapable provider service.
     */
    public static final long INITIAL_TIMEOUT = ConstUtil.getLong("tw.launcher.timeout.initial",
            5) * 1000;

    /**
     * Upper bound on the retry delay, 1800 s (30 minutes) by default; the multiplied timeout is
     * clamped to it.
     */
    public static final long MAXIMUM_TIMEOUT = ConstUtil.getLong("tw.launcher.timeout.max", 1800) * 1000;

    /**
     * Jitter range added to each retry sleep: nextInt(TIMEOUT_SALT) adds 0 to 4999 ms with the
     * default, so the configured value must be positive.
     */
    public static final int TIMEOUT_SALT = ConstUtil.getInt("tw.launcher.timeout.salt", 5) * 1000;

    /**
     * Growth factor per failed attempt; with the defaults the delay goes 5 s, 7.5 s, 11.25 s and
     * so on until it reaches the cap.
     */
    public static final double TIMEOUT_MULTIPLIER = ConstUtil.getDouble("tw.launcher.timeout.multiplier",
            1.5d);

    /**
     * Enables the launch, shutdown and bootstrap trace lines and the tmp cleanup messages; being
     * static final, it is read once when the class loads.
     */
    public static final boolean DEBUG = ConstUtil.getBoolean("tw.launcher.debug");

    private static final long ONE_MINUTE = 1000 * 60;

    /**
     * Constructor.
     */
    BootstrapLauncher()
    {
    }

    /**
     * Checks if this agent runs on Java 1.5+ JVM. The trick is to check for the
     * <code>java.lang.StringBuilder</code> class existence.
     *
     */
    private static boolean isJava15PlusJVM()
    {

        try
        {
            // Loading succeeds only when StringBuilder exists, which JVMs provide from 1.5 onward;
            // the result gates the reflective agent setup in start.
            Class.forName("java.lang.StringBuilder");

            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Wrapper call-back implementation. It:
     * <ul>
     * <li>prints version information</li>
     * <li>will initialize RMI Response Cache</li>
     * <li>call <code>initServer()</code></li>
     * </ul>
     *
     * @param args
     *            command line arguments to wrapper
     * @return exit code to return to OS
     */
    public Integer start(final String[] args)
    {
        // Read with Boolean.getBoolean, so the system property must be set to true, for example
        // with -Dtw.launcher.dumpsys=true.
        if (Boolean.getBoolean("tw.launcher.dumpsys"))
        {
            PropertyDumper.main(new String[0]);
        }

        System.out.println((SERVER ? "TE Server" : "TE Agent") + " version: " + getAppVersion());
        outputJavaVersion();

        // Locale and file encoding are printed only when the default language is not English.
        if (!Locale.getDefault().getLanguage().equals("en"))
        {
            System.out.println("Locale: " + Locale.getDefault());
            System.out.println("File Encoding : " + System.getProperty("file.encoding"));
        }

        try
        {
            // Placeholder kept in the startup line if the host cannot be resolved; that failure is
            // printed but does not abort startup.
            String name = "<unresolved>";

            try
            {
                name = InetAddress.getLocalHost().getCanonicalHostName();
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace(); // not mission critical
            }

            int port = RemoteUtils.getLocalServicePort();
            System.out.println("Starting up on " + name + ":" + port);

            // Property that turns on Tomcat access logs.
            System.setProperty("com.triwpire.tomcat.accesslog", "true");

            // customize Server specific stuff
            if (SERVER)
            {
                // Check RMI/SSL prerequisites.
                verifyRmiCryptoIsEnabled();
            }
            // The subclass hook runs after the server-only RMI/SSL check and before any agent
            // bootstrapping; an exception here ends start with -1.
            initServer();

            if (!SERVER)
            {
                // The response cache and the proxy selector are loaded by name and invoked
                // reflectively, so this class still loads when they are absent; each failure is
                // printed and startup continues.
                if (isJava15PlusJVM())
                {

                    try
                    {
                        Class cachemgrClazz = Class
                                .forName("com.soltatra.space.bootstrap.rmi.RMIResponseCache");
                        Method meth = cachemgrClazz.getMethod("initialize",
                                (java.lang.Class[]) null);
                        meth.invoke(null, (java.lang.Object[]) null);
                    }
                    catch (Exception e)
                    {
                        System.out.println("Unable to initialize RMIResponseCache");
                        e.printStackTrace();
                    }

                    try
                    {
                        Class twProxySelectorClazz = Class
                                .forName("com.soltatra.space.bootstrap.proxy.AgentProxySelector");
                        Method meth2 = twProxySelectorClazz.getMethod("initialize",
                                (java.lang.Class[]) null);
                        meth2.invoke(null, (java.lang.Object[]) null);
                    }
                    catch (Exception e)
                    {
                        System.out.println("Could not initialize proxy selector");
                        e.printStackTrace();
                    }
                }

                // Bootstrapping runs on its own thread so start can return while the agent keeps
                // retrying the server. The field is assigned before the thread starts so that stop
                // can see it and interrupt it.
                String keys = getBootstrapableKeys();
                Thread launchableThread = new BootstrapableStartupThread(keys);
                m_launchableThread = launchableThread;
                launchableThread.start();

                // waiting for BootstrapableStartupThread to start; it may already have finished
                // and cleared m_launchableThread
                while (launchableThread.getState() == Thread.State.NEW)
                {
                    // Polls once a second until the thread leaves NEW; RUNNABLE, BLOCKED and
                    // TERMINATED all end the wait.
                    Thread.sleep(1000);
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();

            // A non-null return tells the wrapper that startup failed, with -1 as the exit code.
            return new Integer(-1);
        }

        // A null return tells the wrapper that startup succeeded.
        return null;
    }

    /**
     * Prints one line with the Java version and a Java home. The home comes from TW_JAVA_HOME when
     * tw.server is set, otherwise from TW_AGENT_JAVA_HOME, and falls back to TW_HOME plus jre; for
     * example, TW_HOME=/opt/te gives "from the path: /opt/te/jre" on Unix. The line is skipped
     * when both values are unknown.
     */
    private void outputJavaVersion()
    {
        String lineOfOutput = "";
        String javaVersion = System.getProperty("java.version");
        if (javaVersion != null)
        {
            lineOfOutput = "Using Java version " + javaVersion;
        }

        String javaPath = null;
        if (Boolean.getBoolean("tw.server"))
        {
            javaPath = System.getenv("TW_JAVA_HOME");
        }
        else
        {
            javaPath = System.getenv("TW_AGENT_JAVA_HOME");
        }

        // If the Java home env var was not found, try using TW_HOME
        if(javaPath == null)
        {
            javaPath = System.getenv("TW_HOME");
            if(javaPath != null)
            {
                javaPath += File.separator + "jre";
            }
        }
        if (javaPath != null)
        {
            lineOfOutput += " from the path: " + javaPath;
        }
        if (!lineOfOutput.equals(""))
        {
            System.out.println(lineOfOutput);
        }
    }

    /**
     * Ad-hoc initialization hook for subclasses.
     *
     * @exception Exception
     *                if anything went wrong
     */
    protected void initServer() throws Exception
    {
        // Empty
    }

    /**
     * Stop call-back implementation which calls shutDownLaunchables.
     *
     * @param exitCode
     *            requested exit code
     * @return exit code to return to OS
     */
    public final int stop(final int exitCode)
    {
        // m_shutdown is set and the thread interrupted under the same lock that the startup thread
        // takes before deciding to restart, so a bootstrap failure after this point never turns
        // into a process restart.
        Thread launchableThread = null;

        synchronized (this)
        {
            m_shutdown = true;
            launchableThread = m_launchableThread;

            if (launchableThread != null)
            {
                launchableThread.interrupt();
            }
        }

        try
        {
            // join on thread if not null
            if (launchableThread != null)
            {
                // Joins with no timeout. The interrupt is noticed only by the back-off sleep in
                // getProvider and by testInterrupted between bootstrapables, so stop blocks until
                // the thread reaches one of those points or finishes.
                launchableThread.join();
            }

            shutdownLaunchables();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        // Without the wrapper, stop ends the JVM itself with the requested code.
        if (!HAS_WRAPPER)
        {
            System.exit(exitCode);
        }

        return exitCode;
    }

    /**
     * Implementation of WrapperListener interface which handles controlevents.
     */
    public final void controlEvent(final int event)
    {
        // A logoff is ignored only when running as a service; every other event, and a logoff in a
        // console session, stops the wrapper with exit code 0.
        if ((event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT)
                && WrapperManager.isLaunchedAsService())
        {
            // Never stop a service when the logoff event is received.
        }
        else
        {
            WrapperManager.stop(0);
        }
    }

    /**
     * Under the wrapper the JVM is restarted; without it, stop(0) shuts the launchables down and
     * exits.
     */
    public void shutdownJVM()
    {
        System.out.println("Restarting the process...");
        if (HAS_WRAPPER)
        {
            WrapperManager.restart();
        }
        else
        {
            stop(0);
        }
    }

    // ==========================================================================
    // Protected Methods
    // ==========================================================================

    protected String getBootstrapableKeys()
    {
        // the bootstrapables config value
        return BootstrapAdmin.getConfig().getProperty("space.bootstrapables");
    }

    /**
     * Loops until the registry returns a BootstrapableProvider; apart from success, the only way
     * out is an InterruptedException from the sleep. Each attempt re-validates RMI crypto and
     * rebuilds the codebase loader on the original context loader captured here, so repeated
     * attempts never nest loaders.
     */
    protected BootstrapableProvider getProvider() throws InterruptedException
    {
        System.out.println("Connecting to services at "
                + RemoteUtils.getServerHostname() + ":"
                + RemoteUtils.getServerServicePort());
        Random random = new Random();
        long timeout = INITIAL_TIMEOUT;
        // A full stack trace is printed only when it differs from the previous attempt's, so a run
        // of identical failures logs one short line each.
        String lastStackTrace = null;

        ClassLoader originalContextCL = Thread.currentThread()
                .getContextClassLoader();
        while (true)
        {

            String detailMsg = null;

            try
            {
                verifyRmiCryptoIsEnabled();
                setupRmiCodebase(originalContextCL);
                // Returns on the first attempt where crypto validation, the codebase provider and
                // the bootstrapable provider all succeed; any exception from them takes the retry
                // path below.
                return (BootstrapableProvider) ServerRegistry.getInstance()
                        .getService(BootstrapableProvider.class);
            }
            catch (Exception e)
            {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                pw.flush();
                String newStackTrace = sw.getBuffer().toString();
                if (!newStackTrace.equals(lastStackTrace))
                {
                    System.out.println(newStackTrace);
                    lastStackTrace = newStackTrace;
                }
                else
                {
                    System.out.println("Caught exception same as the last.");
                }

                // Walks the cause chain for a hint. An SSLHandshakeException ends the walk with a
                // passphrase or FIPS-mode hint. A plain SSLException may set a hint and continues
                // to its cause, so a deeper handshake exception overwrites that hint.
                Throwable err = e;
                while (err != null)
                {

                    if (err instanceof SSLHandshakeException)
                    {
                        String errMsg = err.getMessage();
                        if (errMsg
                                .indexOf("No trusted certificate found") >= 0)
                        {
                            detailMsg = "Bootstrap: The most probable cause is mismatched passphrases on the agent and server.";
                        }
                        else if (errMsg.indexOf("unknown certificate") >= 0)
                        {
                            detailMsg = "Bootstrap: The most probable cause is mismatched passphrases on the agent and server.";
                        }
                        else if (errMsg.indexOf("insufficient_security") >= 0)
                        {
                            detailMsg = "Bootstrap: The most probable cause is mismatched security mode on the agent (FIPS mode off) and server (FIPS mode on).";
                        }
                        else
                        {
                            detailMsg = "Bootstrap: Probable causes include mismatched passphrases on the agent and server, or the agent pointing to a remote port which does not belong to a TE Server.";
                        }
                        err = null;
                    }
                    else if (err instanceof SSLException)
                    {
                        String errMsg = err.getMessage();
                        if (errMsg
                                .indexOf("Received fatal alert: protocol_version") >= 0)
                        {
                            detailMsg = "Bootstrap: The most probable cause is mismatched security mode on the agent (FIPS mode off) and server (FIPS mode on).";
                        }
                        err = err.getCause();
                    }
                    else
                    {
                        err = err.getCause();
                    }
                }

                // Delays under a minute are shown in whole seconds and longer ones in truncated
                // minutes; for example, 7500 ms prints 7 second(s) and 90000 ms prints 1
                // minute(s).
                if (timeout < ONE_MINUTE)
                {
                    System.out.println("Bootstrap: Failed to contact server, retrying in approximately " + (timeout / 1000) + " second(s).");
                }
                else
                {
                    System.out.println("Bootstrap: Failed to contact server, retrying in approximately " + (timeout / ONE_MINUTE) + " minute(s).");
                }
                if (detailMsg != null)
                {
                    System.out.println(detailMsg);
                }
                // The actual sleep is the timeout plus 0 to TIMEOUT_SALT-1 ms of jitter; an
                // interrupt from stop throws here and ends the startup thread.
                Thread.sleep(timeout + random.nextInt(TIMEOUT_SALT));

                // Growth stops once the cap is reached: starting from 5 s the delays are 7.5,
                // 11.25 and 16.875 s, and so on until Math.min pins them at MAXIMUM_TIMEOUT.
                if (timeout < MAXIMUM_TIMEOUT)
                {
                    timeout = Math.min((long) (timeout * TIMEOUT_MULTIPLIER), MAXIMUM_TIMEOUT);
                }
            }
        }
    }

    /**
     * Fetches the server's codebase URLs, rewrites their address and port through RmiUtils, and
     * installs a URLClassLoader over them, parented by originalContextCL, as this thread's context
     * loader.
     */
    private void setupRmiCodebase(ClassLoader originalContextCL)
            throws RemoteException
    {
        RmiCodebaseProvider rmiCodebaseProvider = (RmiCodebaseProvider) ServerRegistry
                .getInstance().getService(RmiCodebaseProvider.class);

        URL rmiCodebaseUrls[] = rmiCodebaseProvider.getRmiCodebaseUrls();
        URL[] modifiedUrls = RmiUtils.overrideAddressAndPortInCodebaseUrls(rmiCodebaseUrls);
        // Only the first rewritten URL is printed.
        printCodebaseInformationFromUrlForTechSupport(modifiedUrls[0]);
        Thread.currentThread().setContextClassLoader(new URLClassLoader(
                modifiedUrls, originalContextCL));

    }

    private void printCodebaseInformationFromUrlForTechSupport(URL url)
    {
        // Printed to the logs to help locate the RMI codebase server
        System.out.println("RMI Codebase set to host '" + url.getHost() + "', port '" + url.getPort() + "'");
    }

    /**
     * Shuts launchables down in reverse of their start order; each failure is printed and the loop
     * moves on to the next.
     */
    protected void shutdownLaunchables()
    {
        // m_launchables will be null if shutdownLaunchables already occured.

        Launchable[] list = m_launchables;
        m_launchables = null;

        // at-- > 0 visits the indices length-1 down to 0; for three launchables that is 2, 1, 0.
        for (int at = list.length; at-- > 0;)
        {
            Launchable launchable = list[at];

            try
            {
                if (DEBUG)
                {
                    System.out.println("shutdown: "
                            + launchable.getClass().getName());
                }

                launchable.shutdown();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The launchable is recorded only after startup returns normally, so one whose startup throws
     * is never shut down later. Each addition copies the array one element longer under the lock,
     * so arrays already returned by getLaunchables are never modified.
     */
    public void startLaunchable(Launchable launchable) throws Exception
    {
        if (DEBUG)
        {
            System.out.println("launch: " + launchable.getClass().getName());
        }

        launchable.startup();

        synchronized (this)
        {
            // grow launchables array
            Launchable[] newArray = new Launchable[m_launchables.length + 1];
            System.arraycopy(m_launchables, 0, newArray, 0, m_launchables.length);
            newArray[m_launchables.length] = launchable;
            m_launchables = newArray;
        }
    }

    public Launchable[] getLaunchables()
    {
        return m_launchables;
    }

    /**
     * Called on the server from start and on the agent before each connection attempt; a failure
     * propagates, ending start with -1 or triggering a retry in getProvider.
     */
    private void verifyRmiCryptoIsEnabled()
    {
        // Validates the RMI-over-SSL setup; throws if it cannot be used.
        CypherModuleAdapter.validateRMISetup();

        System.out.println("RMI mode: " + SpaceKernelConfig.getInstance().getRmiMode());
    }

    // ==========================================================================
    // Public Static Methods
    // ==========================================================================

    /**
     * Entry-point for booting up a server or agent. Passes command line
     * arguments to start(String args[]).
     *
     * @param args
     *            command line arguments
     */
    public static void main(String[] args)
    {
        // The listener is chosen before the wrapper check, so a configured class is used in both
        // modes.
        WrapperListener launcher = getWrapperListenerImpl();

        if (HAS_WRAPPER)
        {
            WrapperManager.start(launcher, args);
        }
        else
        {
            try
            {
                // On OS/400, stdout and stderr share one I5OSPrintStream, optionally routed to the
                // message queue. If that setup throws, the error is appended to the file named by
                // tw.wrapper.logfile and startup continues on the old streams.
                if ("OS/400".equals(System.getProperty("os.name")))
                {
                    I5OSPrintStream i5osOut = new I5OSPrintStream(Boolean
                            .getBoolean("tw.wrapper.log_to_message_queue"));
                    System.setOut(i5osOut); // set stdout
                    System.setErr(i5osOut); // set stderr
                }
            }
            catch (Throwable t)
            {
                try
                {
                    PrintStream localOut = new PrintStream(new FileOutputStream(
                            System.getProperty("tw.wrapper.logfile"), true));
                    localOut.println("Error creating log streams:");
                    t.printStackTrace(localOut);
                    localOut.close();
                }
                catch (Throwable t2)
                {
                    // ignored
                }
            }

            // Without the wrapper, start runs on this thread and its return code is ignored.
            launcher.start(args);
        }
    }

    /**
     * Tries tw.space.bootstrap.launcher first, then ServerLauncher when SERVER is set. A
     * reflective failure is printed and, like an agent with no property, yields a plain
     * BootstrapLauncher.
     */
    private static WrapperListener getWrapperListenerImpl()
    {
        WrapperListener returnValue = null;
        try
        {
            String listenerName = WRAPPER_LISTENER_CLASSNAME;

            if (listenerName == null && SERVER)
            {
                listenerName = WRAPPER_LISTENER_SERVER_DEFAULT;
            }

            if (listenerName != null)
            {
                // newInstance needs an accessible no-argument constructor; a class that is not a
                // WrapperListener fails the cast and is caught below.
                Class clazz = Class.forName(listenerName);
                returnValue = (WrapperListener) clazz.newInstance();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // default agent return value
        if (returnValue == null)
        {
            returnValue = new BootstrapLauncher();
        }

        return returnValue;
    }

    // ==========================================================================
    // Protected Inner Classes
    // ==========================================================================
    protected class BootstrapableStartupThread extends Thread
    {
        private final String m_keys;

        public BootstrapableStartupThread(final String keys)
        {
            super("BootstrapLauncher");
            m_keys = keys;
        }

        /**
         * Prints the keys, deletes leftover .tmp files, blocks in getProvider until the server
         * answers, then runs each Bootstrapable in order. Any throwable restarts the process
         * unless m_shutdown is already set. Because stop sets m_shutdown before interrupting, its
         * interrupt ends this thread quietly.
         */
        public void run()
        {
            try
            {
                System.out.println("Bootstrap: " + m_keys);

                clearCrashedTempFile();

                BootstrapableProvider provider = getProvider();

                Bootstrapable[] strapables = provider.getBootstrapables(m_keys);

                for (int i = 0, N = strapables.length; i < N; i++)
                {
                    if (DEBUG)
                    {
                        System.out.println("Bootstrap: "
                                + strapables[i].getClass().getName());
                    }
                    // Interruption is checked only between bootstrapables; this loop does not
                    // check it while one is running.
                    testInterrupted();
                    strapables[i].run();
                }
            }
            catch (Throwable e)
            {
                // Only exit the process if shutdown did not begin yet.
                synchronized (BootstrapLauncher.this)
                {
                    if (!m_shutdown)
                    {
                        e.printStackTrace();
                        shutdownJVM(e);
                    }
                }
            }
            finally
            {
                synchronized (BootstrapLauncher.this)
                {
                    // Cleared under the lock, so stop either sees the thread and joins it or sees
                    // null and skips the join.
                    m_launchableThread = null;
                }
            }
        }

        /**
         * isInterrupted leaves the flag set, so a later interruptible call on this thread also
         * sees it.
         */
        private void testInterrupted() throws InterruptedException
        {
            if (isInterrupted())
            {
                throw new InterruptedException();
            }
        }

    }

    /**
     * Deletes each entry ending in .tmp directly inside ${tw.home}/tmp, without descending into
     * subdirectories. A missing or unreadable directory yields a null listing, which is treated as
     * empty.
     */
    private void clearCrashedTempFile()
    {
        if(DEBUG)
        {
            System.out.println("Starting cleanup of tmp directory ...");
        }
        File[] files = new File(PropertyExpander.expandString("${tw.home}${/}tmp")).listFiles();
        int count = files == null ? 0 : files.length;
        for(int i=0;i<count;i++)
        {
            File f = files[i];
            if(f.getName().endsWith(".tmp"))
            {
                // The outcome of the deletion is reported only in debug mode.
                if(f.delete())
                {
                    if(DEBUG)
                    {
                        System.out.println(f.getName() + " deleted from temp directory.");
                    }

                }
                else
                {
                    // Delete failures are only logged in debug mode
                    if(DEBUG)
                    {
                        System.out.println("Could not delete -- " + f.getName());
                    }
                }
            }
        }
        if(DEBUG)
        {
            System.out.println("Finished cleaning up tmp directory");
        }
    }

    /**
     * Method getAppVersion.
     *
     * @return Returns the version of the tripwire app.
     */
    public static synchronized String getAppVersion()
    {
        // Caches the first result, including "(Unknown)", for the life of the class; synchronized
        // so that concurrent first callers read the file only once.
        if (sm_tripwireEnterpriseVersion != null)
        {
            return sm_tripwireEnterpriseVersion;
        }

        sm_tripwireEnterpriseVersion = getVersionFromFile();

        return sm_tripwireEnterpriseVersion;
    }

    /**
     * Method getVersionFromFile.
     *
     * @return Returns the version string.
     */
    private static String getVersionFromFile()
    {
        // Reads the version key from the properties file ${tw.home}/data/version; a value that
        // fails validation, or an IOException, yields "(Unknown)".
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(
                    PropertyExpander.expandString("${tw.home}${/}data${/}version"));

            ResourceBundle bundle = new PropertyResourceBundle(inputStream);
            final String version = bundle.getString("version");

            if (isVersionStringValid(version))
            {
                return version;
            }
            else
            {
                return "(Unknown)";
            }
        }
        catch (final IOException e)
        {
            e.printStackTrace();

            return "(Unknown)";
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    // Closed in finally so the stream is released on success and on failure alike;
                    // a close error is only printed.
                    inputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method isVersionStringValid.
     *
     * @param version The version string to be validated.
     * @return boolean, true for valid, false for invalid.
     */
    private static boolean isVersionStringValid(final String version)
    {
        // Accepts 1 to 255 word characters, dots, hyphens or underscores; for example, 8.9.1-b12
        // passes and "8.9 beta" fails on the space.
        return version != null &&
                TRIPWIRE_VERSION_VALIDATION_PATTERN.matcher(version).matches();
    }
}
