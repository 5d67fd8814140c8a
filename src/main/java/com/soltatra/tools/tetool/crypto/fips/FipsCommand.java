/*
 * Implements the tetool commands that turn the TE crypto FIPS mode on or off by editing security
 * properties files. exec maps the fipsenable and fipsmigrate command names to the --enable and
 * --migration flags and parses all options into m_opts. It refuses to run while a server or agent
 * pidfile exists, then takes the enable or disable path. Enabling writes an auth id, a CSP bundle
 * path and the fipsmode flag into the main security file and any sibling agent.security file, then
 * sets the agent RMI hostname. Disabling removes these keys, and with --reset it also deletes the
 * bundle file.
 */
package com.soltatra.tools.tetool.crypto.fips;

import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.space.kernel.SpaceKernelConfig;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.tools.tetool.config.Command;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class FipsCommand extends Command
{

	/**
	 * Parsed options shared by exec and every later step; the anonymous setters read it when their
	 * configImpl runs.
	 */
	protected FipsToolOpts m_opts = new FipsToolOpts();

	static {
		// Runs once when the class is loaded, before any command instance exists.
		CypherModuleAdapter.validateProviders();
	}

	public FipsCommand()
	{
		// generate an auth string right off the bat.
		// we'll be lazy and just allocate on every construction.
		m_opts.authid = CypherModuleAdapter.generateRandomString(32);
	}

	@Override
	public int exec(String cmd, String[] args) throws Exception
	{
		if ("fipsenable".equals(cmd)) {
			// The flag is appended after the user's arguments, so the command behaves as if the
			// user had typed that flag.
			ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));
			argList.add("--enable");
			args = argList.toArray(new String[argList.size()]);
		} else if ("fipsmigrate".equals(cmd)) {
			ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));
			argList.add("--migration");
			args = argList.toArray(new String[argList.size()]);
		}

		m_opts.parseArgs(cmd, args);

		// --reset also sets disable, so combining it with --enable is rejected here as well.
		if (m_opts.enable && m_opts.disable)
			throw new IllegalArgumentException("Arguments 'enable' and 'disable' conflict");

		// usage ends the process with status 1, so nothing after this runs when help was asked for
		// or getopt reported a bad option.
		if (m_opts.showusage) {
			usage(cmd);
		}

		// A FipsToolException already carries a message for the user, so only that text is
		// printed; other exceptions get a stack trace. In both cases the command returns 1 without
		// touching any file.
		try {
			validateEnvironment();
		} catch (FipsToolException e) {
			System.err.println(e.getMessage());
			return 1; // consider the command to have failed
		} catch (Exception e) {
			e.printStackTrace();
			return 1; // consider the command to have failed
		}

		return doSomething();
	}

	protected int doSomething() throws Exception
	{
		// With neither flag set, for example with only --migration, nothing is changed and 0 is
		// returned.
		if (m_opts.disable) {
			return doDisable();
		}
		if (m_opts.enable)
			return doEnable();

		return 0;
	}

	protected void validateEnvironment()
	{
		// don't allow this to execute if the TE Server is running.
		checkServerRunning(true);

		// of course, if the agent is running, we won't allow this.
		checkAgentRunning(true);

	}

	protected int doDisable() throws Exception
	{
		// Both the main security file and a separate agent.security file are edited; when
		// getEmbeddedAgentSecurityFile returns null, that second call does nothing.
		doDisableSecurity("${java.security.properties}");
		doDisableSecurity(getEmbeddedAgentSecurityFile());

		return 0;
	}

	protected int doDisableSecurity(String path) throws Exception
	{
		if (path == null)
			return 0; // no error.
		new ConfigSetter(path) {
			@Override
			protected boolean configImpl()
			{
				unset("tw.te.crypto.fipsmode");

				if (m_opts.reset) {
					unset("tw.te.crypto.csp_bundle_auth");
					// The bundle path is read before its key is removed, because destroy needs it
					// to find the file.
					String csppath = getProperty("tw.te.crypto.csp_bundle_path");
					destroy(csppath);
					unset("tw.te.crypto.csp_bundle_path");
				}
				return true;
			}
		}.configAndSave();
		return 0;
	}

	protected int doEnable() throws Exception
	{
		doEnableSecurity("${java.security.properties}");
		doEnableSecurity(getEmbeddedAgentSecurityFile());

		// sets the rmi hostname, but only if it's not already been set.
		doEnableAgent(m_opts.hostname);

		return 0;
	}

	protected void doEnableAgent(final String hostname) throws Exception
	{
		ConfigSetterEx agentHandler = new ConfigSetterEx(false) {
			@Override
			protected boolean configImplEx()
			{
				setIfNeeded("java.rmi.server.hostname", hostname, false);
				return true;
			}
		};

		// When the agent handler is not valid, nothing is loaded or saved.
		if (agentHandler.isValid()) {
			agentHandler.configAndSave();
		}
	}

	protected ConfigSetter doEnableSecurity(String path) throws IOException
	{
		if (path == null)
			return null; // no error.
		ConfigSetter setter = new ConfigSetter(path) {
			@Override
			protected boolean configImpl()
			{
				// The bundle is named after the security file up to its first dot: java.security
				// gives ${tw.home}${/}data${/}security${/}java.csp, and agent.security gives
				// agent.csp.
				String csppath = m_file.getName();
				int dotIdx = csppath.indexOf('.');
				if (dotIdx >= 0)
					csppath = csppath.substring(0, dotIdx);

				csppath = "${tw.home}${/}data${/}security${/}" + csppath + ".csp";
				// Auth id and bundle path use override false, so values already present from an
				// earlier enable are kept; fipsmode is set to "true" whatever it held before.
				setIfNeeded("tw.te.crypto.csp_bundle_auth", m_opts.authid, false);
				setIfNeeded("tw.te.crypto.csp_bundle_path", csppath, false);
				setIfNeeded("tw.te.crypto.fipsmode", "true");

				return true;
			}
		};
		setter.configAndSave();

		return setter;
	}

	private void destroy(String filepath)
	{
		// Null, empty or blank paths and paths that are not regular files are ignored; a file that
		// cannot be deleted now is scheduled for deletion when the JVM exits.
		if ((filepath == null) || (filepath.trim().length() < 1))
			return;
		File destroyee = ConfFileUtil.getFile(filepath);
		if (!destroyee.isFile())
			return;
		if (!destroyee.delete()) {
			destroyee.deleteOnExit();
		}
	}

	private void usage(String cmd)
	{

		System.err.println(
				"Usage: tetool " + cmd
				+ "\n\t[--disable]"
				+ "\n\t[--enable]"
				+ "\n\t[--authid <authid>]"
				+ "\n\t[--hostname <hostname>]"
				+ "\n\t[--no-hostname]"
				+ "\n\t[--migration]"
				+ "\n\t[--no-migration]"
				+ "\n\t[--agent-validation]"
				+ "\n\t[--no-agent-validation]"
				+ "\n\t[--agent-report]"

		);
		System.exit(1);
	}

	protected static class FipsToolOpts
	{
		public boolean disable;
		public boolean enable;
		public boolean reset;
		public String hostname;

		public String authid;

		public boolean migration;
		public boolean no_migration;

		public boolean agentValidation;
		public boolean no_agentValidation;
		public boolean agentReport;

		public boolean showusage;

		/**
		 * @return the index into argv of the first non-option argument, or -3
		 *         on an unrecognized option.
		 */
		public int parseArgs(String exename, String[] argv)
		{
			List<LongOpt> optList = new ArrayList<LongOpt>();

			// mode flags
			addOpt(optList, "disable", LongOpt.NO_ARGUMENT, 'd');
			addOpt(optList, "enable", LongOpt.NO_ARGUMENT, 'e');
			addOpt(optList, "reset", LongOpt.NO_ARGUMENT, 'r');

			// params
			addOpt(optList, "authid", LongOpt.REQUIRED_ARGUMENT, 'p');
			addOpt(optList, "hostname", LongOpt.OPTIONAL_ARGUMENT, HOSTNAME_OPT);
			addOpt(optList, "no-hostname", LongOpt.NO_ARGUMENT, NO_HOSTNAME_OPT);

			// agent migration-related flags
			addOpt(optList, "migration", LongOpt.NO_ARGUMENT, 'm');
			addOpt(optList, "no-migration", LongOpt.NO_ARGUMENT, NO_MIGRATION_OPT);

			// agent integrity validation flags
			addOpt(optList, "agent-validation", LongOpt.NO_ARGUMENT, AGENT_SCAN_OPT);
			addOpt(optList, "no-agent-validation", LongOpt.NO_ARGUMENT, NO_AGENT_SCAN_OPT);
			addOpt(optList, "agent-report", LongOpt.NO_ARGUMENT, AGENT_REPORT_OPT);

			addOpt(optList, "?", LongOpt.NO_ARGUMENT, USAGE_OPT);
			addOpt(optList, "help", LongOpt.NO_ARGUMENT, USAGE_OPT);
			addOpt(optList, "usage", LongOpt.NO_ARGUMENT, USAGE_OPT);

			LongOpt[] longOptsArr = optList.toArray(new LongOpt[optList.size()]);
			// The leading "+" stops scanning at the first non-option argument instead of permuting
			// arguments. -p is the only short option and takes an argument; the other options are
			// reached through their long names.
			Getopt getopt = new Getopt(exename, argv, "+p:", longOptsArr);
			// With opterr on, getopt prints its own message for a bad option, which then arrives
			// here as '?'.
			getopt.setOpterr(true);

			int c;
			while ((c = getopt.getopt()) != -1) {
				switch (c) {
				case 'd':
					disable = true;
					break;
				// --enable falls through and also sets migration, so enabling always implies
				// migration.
				case 'e':
					enable = true;
					//$FALL-THROUGH$
				case 'm':
					migration = true;
					break;
				case 'p':
					authid = getopt.getOptarg();
					break;
				case 'r':
					// a reset is performed as part of disabling
					reset = true;
					disable = true;
					break;

				case NO_MIGRATION_OPT:
					no_migration = true;
					break;

				case AGENT_SCAN_OPT:
					agentValidation = true;
					break;
				case NO_AGENT_SCAN_OPT:
					no_agentValidation = true;
					break;
				case AGENT_REPORT_OPT:
					agentReport = true;
					break;

				case HOSTNAME_OPT:
					// With no value given, the local FQDN is used; if both hostname options
					// appear, the last one wins. getopt takes an optional argument only as
					// --hostname=h, so a following non-option argument is taken here.
					hostname = getopt.getOptarg();
					if (hostname == null && getopt.getOptind() < argv.length && !argv[getopt.getOptind()].startsWith("-")) {
						hostname = argv[getopt.getOptind()];
						getopt.setOptind(getopt.getOptind() + 1);
					}
					if (hostname == null) {
						SpaceKernelConfig kconfig = SpaceKernelConfig.getInstance();
						hostname = kconfig.getLocalFqdn();
					}
					break;
				case NO_HOSTNAME_OPT:
					hostname = null;
					break;

				case USAGE_OPT:
				case '?':
					showusage = true;
					break;

				default:
					// Reached only for a code with no case above; parsing stops at once and
					// returns -3, leaving the later arguments unread.
					return -3;
				}
			}
			// An index of 0 is taken to mean that nothing was parsed, and usage is turned on.
			if (0 == getopt.getOptind()) {
				showusage = true;
			}
			return getopt.getOptind();
		}

		/**
		 * Long-only options use codes from 1000 upward, above any character used as a short
		 * option, so they never clash with 'd', 'e' or 'p'.
		 */
		private static final int HOSTNAME_OPT = 1000;
		private static final int NO_HOSTNAME_OPT = 1001;
		private static final int NO_MIGRATION_OPT = 1002;
		private static final int AGENT_SCAN_OPT = 1003;
		private static final int NO_AGENT_SCAN_OPT = 1004;
		private static final int AGENT_REPORT_OPT = 1005;
		private static final int USAGE_OPT = 1006;

	}

	/**
	 * Unchecked exception whose message is meant for the user; when validation throws one, exec
	 * prints only its message.
	 */
	public static class FipsToolException extends RuntimeException
	{

		public FipsToolException()
		{
			super();
		}

		public FipsToolException(String message)
		{
			super(message);
		}

		public FipsToolException(String message, Throwable cause)
		{
			super(message, cause);
		}

		public FipsToolException(Throwable cause)
		{
			super(cause);
		}

	}

	public static void addOpt(List<LongOpt> optList, String longopt, int reqOpt, int shortopt)
	{
		// With a null flag buffer, getopt returns shortopt itself for this option, and that value
		// is what the switch in parseArgs matches on.
		optList.add(new LongOpt(longopt, reqOpt, null, shortopt));
	}

	static boolean checkAgentRunning()
	{
		return checkAgentRunning(false);
	}

	static boolean checkAgentRunning(boolean throwOnFailure)
	{
		return checkRunning("agent", throwOnFailure);
	}

	static boolean checkServerRunning()
	{
		return checkServerRunning(false);
	}

	static boolean checkServerRunning(boolean throwOnFailure)
	{
		return checkRunning("server", throwOnFailure);
	}

	static boolean checkRunning(String daemonname, boolean throwOnFailure)
	{
		// A running daemon is detected only through its pidfile, tmp/teserver.pid or
		// tmp/teagent.pid under the tw.home path. A leftover pidfile from a stopped service is
		// therefore also reported as running.
		File pidfile = ConfFileUtil.getFile("${tw.home}/tmp/te" + daemonname + ".pid");
		if (!pidfile.isFile())
			return false;

		StringBuffer msgbuf = new StringBuffer();
		msgbuf.append("ERROR: We've detected the TE " + daemonname + " is currently running!\n\n");
		msgbuf.append("Please stop the service and try executing the command again. ");
		msgbuf.append("If you believe the service is actually stopped, you can ");
		msgbuf.append("manually delete the leftover pidfile in order to allow this ");
		msgbuf.append("command to complete: ").append(pidfile.getAbsolutePath());

		// With throwOnFailure the message travels in the exception; otherwise it is printed and
		// true is returned.
		if (throwOnFailure) {
			throw new FipsToolException(msgbuf.toString());
		}
		System.err.println("");
		System.err.println(msgbuf.toString());
		return true;
	}

	public static void loadInto(Properties props, File file)
	{
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			is = new BufferedInputStream(is);
			// Any IOException, including one for a missing file, is rethrown unchecked; a failure
			// while closing the stream is ignored.
			props.load(is);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public static void saveFrom(Properties props, File file)
	{
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			os = new BufferedOutputStream(os);
			// The file is overwritten with no header comment, and any IOException is rethrown as a
			// RuntimeException.
			props.store(os, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public static String getEmbeddedAgentSecurityFile()
	{
		File secFile = ConfFileUtil.getFile("${java.security.properties}");
		// Returns null when the main security file is itself agent.security, so that file is not
		// edited twice. Otherwise it looks for agent.security beside it:
		// /opt/te/conf/java.security leads to /opt/te/conf/agent.security, which is returned only
		// if it is a regular file.
		if (secFile.getName().equals("agent.security"))
			return null;
		File parent = secFile.getParentFile();
		File embeddedFile = new File(parent, "agent.security");
		if (!embeddedFile.isFile())
			return null;
		return embeddedFile.getAbsolutePath();
	}
}
