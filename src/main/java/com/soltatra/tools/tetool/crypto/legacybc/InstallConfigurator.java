/*
 * Runs the setup command: it merges options from an optional config file into the argument list,
 * parses them into the inherited option fields, and then prepares the install. In order, it
 * validates the passphrase, creates the working directories, writes security property files that
 * are missing, extracts the wrapper licence, and, outside FIPS mode on a fresh install or
 * agent-only reinstall, configures keystores. Next it fills server.properties (server installs
 * only) and agent.properties through ConfigSetter, which layers defaults, the existing file and
 * new values. Finally it enables FIPS if that was requested.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.space.kernel.SpaceKernelConfig;
import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.editors.ServerConfEditor;
import com.soltatra.space.tools.config.editors.Version7Editor;
import com.soltatra.space.tools.config.res.ConfigResourceUtil;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfPropsUtil;
import com.soltatra.space.tools.config.util.ConfStreamUtil;
import com.soltatra.space.tools.config.util.ConfUtils;
import com.soltatra.tools.tetool.config.ConfiguratorOptions;
import com.soltatra.tools.tetool.crypto.fips.FipsCommand;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Configuration for installing TE configuration.  This will modify the configuration state of TE accordingly
 * workign in unison with TE + build scripts
 */
class InstallConfigurator extends ConfiguratorOptions {

	
	/** The default port for services. */
	private static final int DEFAULT_SERVICES_PORT = 9898;
	/** the resource name for <code>wrapper-license.conf</code>. */
	private static final String WRAPPER_LICENSE_RESOURCE = "wrapper-license.conf";
	/** the path for the <code>wrapper-license.conf</code> file. */
	private static final String WRAPPER_LICENSE_PATH = "${tw.home}${/}bin${/}wrapper-license.conf";


	/** The persistent tomcat passphrase, if used */
	private String m_tomcatPassphrase;


	/** List of deprecated settings. */
	private final List<String> m_deprecatedSettings = new ArrayList<String>();
	
	
	/** Default constructor. */
	public InstallConfigurator() {
		// Sets the hostname to the local FQDN from the kernel configuration when the configurator
		// is created.
		m_hostname = SpaceKernelConfig.getInstance().getLocalFqdn();
		m_deprecatedSettings.add(".@tw.home");
		
	}
	
	/**
	 * @param configfile the config file
	 * @param args the argument list we're building up
	 */
	private void parseConfigFile(final String configfile, final List<String> args) throws IOException {
		try {
			final Properties fileprops = ConfigUtils.fileToProperties(configfile);
			final Iterator iter = fileprops.keySet().iterator();
			while (iter.hasNext()) {
				// Each key with a non-blank value becomes a "--key=value" option appended after
				// the command-line arguments, for example "http-port=8080" becomes
				// "--http-port=8080"; keys come out in Properties hash order.
				final String key = (String) iter.next();
				final String val = fileprops.getProperty(key);
				if (val.trim().length() > 0) {
					args.add("--" + key + "=" + val);
				}
			}
		} catch (IOException e) {
			// Wraps the failure with the file name and keeps the original exception as its cause.
			throw new IOException("Could not read config file " + configfile, e);
		}
	}
	
	/**
	 * Special writing for the security properties.
	 * 
	 * @throws IOException if original could not be read or new file could not be written.
	 */
	private void writeSecProps(final String resname) throws IOException {
		writeSecProps(resname, null);
	}	

	/**
	 * Special writing for the security properties.
	 * 
	 * @throws IOException if original could not be read or new file could not be written.
	 */
	private void writeSecProps(final String resname, String destname) throws IOException {
		if (destname == null) {
			// With no destination name, the output file has the same name as the resource.
			destname = resname;
		}
		final String secdir = "${tw.home}${/}data${/}security${/}";
		    	
		final File outFile = new File(ConfPropsUtil.expand(secdir + destname));
		// An existing file is left untouched, so reruns keep any edits made to it.
		if (outFile.isFile()) {
			return;
		}

		// create the file
		final Properties twSecProps = new Properties();
		// The resource name is resolved relative to ConfigResourceUtil's package.
		ConfPropsUtil.loadURLInto(ConfigResourceUtil.class.getResource(resname), twSecProps);

		// store the file
		ConfPropsUtil.storeIntoFile(outFile, twSecProps);
	}
	
	/*
	 * @see com.soltatra.tools.tetool.config.SimpleCommand#run(java.lang.String, java.lang.String[])
	 */
	@Override
	public void run(final String cmd, final String[] args) throws Exception {
		
		final List<String> newArgs = new ArrayList<String>();
		String configfile = null;
		for (int i=0; i<args.length; i++) {
			// Both "--config-file=path" and "--config-file path" are accepted, and the last one
			// given wins; every other argument is passed on in its original order.
			if (args[i].startsWith("--config-file=")) {
				configfile = args[i].substring("--config-file=".length());
			} else if (args[i].equals("--config-file")) {
				if (++i == args.length) {
					// "--config-file" as the final argument has no file name after it.
					throw new IOException("--config-file requires a file name");
				}
				configfile = args[i];
			} else {
				newArgs.add(args[i]);
			}
		}
		if (configfile != null) {
			parseConfigFile(configfile, newArgs);
		}
		parseArgs(cmd, newArgs.toArray(new String[0]));

		if (m_updateKeys) {
			// update-keys, (old) CLI option is no longer supported so just fail with a warning message.
			System.out.println("'tetool setup --update-keys' is no longer supported.  Instead please use 'tetool updatekeys'.");
			// Returns before any file or directory is touched.
			return;
		}

		validateOptions();
		validateDirs();
		// Runs after validateDirs because it writes into data/security, which that call creates.
		writeSecProps("security.properties");

		// A new passphrase is made on every run; it is written to server.properties only when the
		// key is missing or the keystore step reports that it used it.
		m_tomcatPassphrase = CryptoUtils.generatePassphrase();

		String dbpass = null;
		if (isDatabaseHostSet()) {
			// The database password is passed on only when a real database host was given.
			dbpass = m_dbPass;
		}
		extractWrapperLicense();
		boolean usedNewTomcatPassphrase = false;
		if (!CypherModuleAdapter.isFipsModeEnabled()) {
			// skip if re-installing a server
			if (m_updateKeys || !isReinstall() || isUpgradeOfAgent()) {
				final KeystoreConfigurator keyconf = new KeystoreConfigurator(
						m_passphrase, m_hostname, m_server);
				
				usedNewTomcatPassphrase = keyconf.configure(m_tomcatPassphrase.toCharArray());
				KeystoreConfigurator.generateConfigs(m_timeout, dbpass, m_passphrase, m_verbose, m_hostname);
			}
		}

		// A final copy is needed because the anonymous ConfigSetter below captures it.
		final boolean shouldUpdateTomcatPassphrase = usedNewTomcatPassphrase;

		if (m_server) {
			writeSecProps("agent.security");
			final Properties origServerProps = new Properties();
			if (isUpgradeVersionSet()) {
				InputStream origServerIstream = null;
				try {
					origServerIstream = new FileInputStream(ConfFileUtil.getFile("${tw.home}/data/config/server.properties"));
					origServerProps.load(origServerIstream);
				} finally {
					if (origServerIstream != null) {
						try {origServerIstream.close();} catch (Exception ignore) {}
					}
				}
			}
			final ServerConfEditor ed = new ServerConfEditor();
			new ConfigSetter("server.properties", ed.getPropertiesFile()) {
				@Override
				public void configProps() {
					// With override false, these values only fill keys that are missing, so
					// existing ports and addresses survive a reinstall.
					setIfNeeded("tw.rpc.interfaceAddr" , m_ipAddr, false);
					setIfNeeded("webserver.http.port", m_httpPort, false);
					setIfNeeded("webserver.https.port", m_httpsPort, false);
					// Uses the overriding form, so the property is set to an empty string on every
					// run.
					setIfNeeded("space.bootstrapables", "");  // disable the space bootstrapable property
					setIfNeeded("tw.local.port", m_localPort, false);
					setIfNeeded("tw.server.port", m_serverPort, false);
					// Overwritten only when the keystore step used the new passphrase; otherwise
					// an existing value is kept and the new one only fills a missing key.
					setIfNeeded("webserver.keystore.passphrase", m_tomcatPassphrase, shouldUpdateTomcatPassphrase);

					if (!isUpgradeVersionSet()) {
						// upgrading should not change these values
						setIfNeeded("java.rmi.server.hostname", m_hostname, false);
						setIfNeeded("tw.server.host", m_hostname, false);
						setIfNeeded("webserver.hostname", m_hostname, false);
					}

					if (m_verbose) {
						System.out.println("Accepting Directories = " + wasAcceptingDirectoriesInStartPoints() );
					}
					// if the upgrade scenario, set to true only if acceptingdirs was set to true in start points
					if (wasAcceptingDirectoriesInStartPoints() ) {
						setIfNeeded("tw.filter.accept.directories", "true" , false);
					}

					if (isDatabaseHostSet() && !isUpgradeVersionSet()) {
						// only set if the database host is set, upgrade does not need to set these
						setIfNeeded("tw.database.host", m_dbHost);
						setIfNeeded("tw.database.path", m_dbPath);
						setIfNeeded("tw.database.port", m_dbPort);
						setIfNeeded("tw.database.user", m_dbUser);
						// All values starting with "sqlserver" are stored as type "sqlserver";
						// "sqlserver2000" also turns on useReadpast, while "sqlserver2005" sets
						// only the type. A null type is skipped by setIfNeeded.
						if (m_dbType != null && m_dbType.startsWith("sqlserver")) {
							setIfNeeded("tw.database.type", "sqlserver");
							if (m_dbType.endsWith("2000")) {
								setIfNeeded("tw.database.tds.useReadpast", "true");
							}
						} else {
							setIfNeeded("tw.database.type", m_dbType);
						}	
						setIfNeeded("tw.database.service", m_dbService);
					}
				}
			}.config();
			ed.commit();
		}

		final Version7Editor ed = new Version7Editor() {
			@Override
			protected Properties getReplacementProps() {
				final Properties retval = super.getReplacementProps();
				if (m_server) {
					retval.setProperty("", "");
				}
				return retval;
			}
		};

		// On a server install with no server host given, but with a hostname and IP address known,
		// the agent points at the local hostname; otherwise m_serverHost is used, and a null value
		// leaves the key alone.
		final String serverHostName = (m_serverHost == null && m_server && m_hostname != null && m_ipAddr != null) ? m_hostname : m_serverHost;
		new ConfigSetter("agent.properties", ed.getPropertiesFile()) {
			@Override
			public void configProps() {
				setIfNeeded("tw.server.host", serverHostName);
				setIfNeeded("tw.server.port", m_serverPort);
				// The generator port is written only when data/agent/eg.data exists.
				if (isEventGeneratorInstalled()) {
					setIfNeeded("tw.agent.generator.port", m_rtmPort);
				}
				int localPort = m_localPort;
				if (m_server) {
					if (localPort == UNSET_INT_OPT) {
						localPort = DEFAULT_SERVICES_PORT;
					}
					// On a server, the agent takes the port after the server's local port: unset
					// gives 9898 + 1 = 9899, and 9000 gives 9001. On an agent-only install an
					// unset port is not written.
					localPort++;
				}
				setIfNeeded("tw.local.port", localPort);
				setIfNeeded("tw.proxy.host", m_proxyHost);
				setIfNeeded("tw.proxy.port", m_proxyPort);
				setIfNeeded("webserver.http.port", m_httpPort, false);
			}
		}.config();
		ed.commit();

		// FipsCommand runs only when FIPS was requested and is not already active.
		if ((!CypherModuleAdapter.isFipsModeEnabled()) && m_fips) {
			new FipsCommand().exec("fips", new String[] {"--enable"});
		}
	}

	/**
	 * Extract the wrapper-license.conf
	 * 
	 * @throws IOException if there was a problem extracting the jar
	 */
	private void extractWrapperLicense() throws IOException {
		final List<String> lines = ConfUtils.extractToList(WRAPPER_LICENSE_RESOURCE);
		final File licenseFile = ConfFileUtil.getFile(WRAPPER_LICENSE_PATH);
		// The licence file is rewritten from the bundled resource on every run.
		ConfFileUtil.writeToFile(licenseFile, lines);
	}
	

	/**
	 * @return true if this is a reinstall, or an upgrade
	 * 
	 */
	private boolean isReinstall() {
		// The presence of data/security/channel.cfg is what marks a reinstall or upgrade.
		return ConfFileUtil.getFile("${tw.home}/data/security/channel.cfg").isFile();
	}

	public boolean isEventGeneratorInstalled() {
		return ConfFileUtil.getFile("${tw.home}/data/agent/eg.data").isFile();
	}

	/**
	 * @return true if this is an upgrade, or a reinstall of an agent without server installed.
	 */
	private boolean isUpgradeOfAgent() {
		return isReinstall() && !m_server;
	}

	/**
	 * @return true if the database host was set
	 */
	private boolean isDatabaseHostSet() {
		// A blank value or "undefined" in any case counts as not set.
		return (m_dbHost != null && m_dbHost.trim().length() >= 1 && !"undefined".equalsIgnoreCase(m_dbHost));
	}
	
	/**
	 * @return true if the upgrade version is set in the options
	 */
	private boolean isUpgradeVersionSet() {
		return (m_upgradeVersion != null && m_upgradeVersion.trim().length() >= 1 && !"undefined".equalsIgnoreCase(m_upgradeVersion));
	}

	/**
	 * @throws Exception if no service passphrase was given
	 * 
	 */
	private void validateOptions() throws Exception {
		// Any non-empty passphrase passes; null or zero length falls through to the exception.
		if (m_passphrase != null && m_passphrase.length >= 1) {
			return;
		}
		throw new Exception("service passphrase must be specified");
	}
	
	/**
	 * @throws IOException if failed to validate config directories
	 */
	private void validateDirs() throws IOException {
		final File twhome = ConfFileUtil.getTWHome();
		ensureDirectoryExists(new File(twhome, "tmp"));
		ensureDirectoryExists(new File(twhome, "data/log"));
		ensureDirectoryExists(new File(twhome, "data/security"));
		ensureDirectoryExists(new File(twhome, "data/agent"));
		ensureDirectoryExists(new File(twhome, "data/config"));
		if (m_server) {
			ensureDirectoryExists(new File(twhome, "data/scripts"));
		}
	}
	
	/**
	 * Ensure the given directory exists.
	 * 
	 * @param dir
	 *            abstract path to directory
	 * @throws IOException if failed to validate config directories
	 */
	private void ensureDirectoryExists(final File dir) throws IOException {
		if (m_verbose) {
			System.out.print("Ensuring \"" + dir + "\" exists ... ");
		}
		// The result of mkdirs is not relied on; the check below also catches an existing
		// non-directory file at the path.
		dir.mkdirs();
		if (dir.exists() && dir.isDirectory()) {
			if (m_verbose) {
				System.out.println("done.");
			}
			return;
		}
		if (m_verbose) {
			System.out.println("failed.");
		}
		throw new IOException("Failed to create/validate folder at " + dir.getAbsolutePath()); 
	}
	
	/**
	 * Set up the conf file this way.
	 */
	private class ConfigSetter {
		/**
		 * Resources load relative to ConfigResourceUtil unless the second constructor supplies
		 * another class.
		 */
		private Class m_resloader = ConfigResourceUtil.class;
		private String m_propsName;
		protected File m_file;
		/**
		 * Replaced by the caller's PropertiesFile in the third constructor, which is how edits
		 * reach an editor.
		 */
		protected PropertiesFile m_props = new PropertiesFile();
		
		public ConfigSetter(final String propsName) {
			m_file = ConfFileUtil.getFile("${tw.home}/data/config/" + propsName);
			m_propsName = propsName;
		}
		
		public ConfigSetter(final String propsName, final Class resloader) {
			m_file = ConfFileUtil.getFile("${tw.home}/data/config/" + propsName);
			m_propsName = propsName;
			m_resloader = resloader;
		}

		public ConfigSetter(final String propsName, final PropertiesFile props) {
			m_file = ConfFileUtil.getFile("${tw.home}/data/config/" + propsName);
			m_propsName = propsName;
			m_props = props;
		}

		public PropertiesFile config() throws IOException {
			// First load the res
			loadResourceInto(m_propsName, m_resloader, false);
			// Then load the file
			if (m_file.isFile()) {
				loadFileInto(m_file);
			} else {
				//Now actually load comments.
				loadResourceInto(m_propsName, m_resloader, true);
			}
			// Subclass values are applied last, after defaults and file values, so setIfNeeded
			// sees what is already present.
			configProps();
			return m_props;
		}
		
		public void loadFileInto(final File file) throws IOException {
			m_props.load(file);
		}
		
		public void loadResourceInto(final String resource, final Class resloader, final boolean comments) throws IOException {
			if (comments) {
				BufferedReader in = null;
				try {
					in = new BufferedReader(new InputStreamReader(resloader
							.getResourceAsStream(resource)));
					m_props.load(in);
				} finally {
					ConfStreamUtil.close(in);
				}
			} else {
				BufferedInputStream in = null;
				try {
					in = new BufferedInputStream(resloader
							.getResourceAsStream(resource));
					m_props.loadSansComments(in);
				} finally {
					ConfStreamUtil.close(in);
				}
			}
		}
		
		protected void unset(final String key) {
			m_props.remove(key);
		}
		

		protected void setIfNeeded(final String key, final int val) {
			setIfNeeded(key, val, true);
		}
		
		protected void setIfNeeded(final String key, final int val, final boolean override) {
			// UNSET_INT_OPT marks an option that was never given, and such a value is never
			// written.
			if (val == UNSET_INT_OPT) return;
			setIfNeeded(key, "" + val, override);
		}

		protected void setIfNeeded(final String key, final String val) {
			setIfNeeded(key, val, true);
		}

		protected void setIfNeeded(final String key, final String val, final boolean override) {
			if (val == null) return;
			// A null value is never written; with override false, a key that already has a value
			// keeps it.
			if (override || m_props.get(key) == null) {
				m_props.put(key, val);
			}
		}
		
		/**
		 * The default does nothing; subclasses override it to set values.
		 */
		public void configProps() {
		}
	}

	/**
	 * @return true if upgrading from a version whose major number is below 8,
	 * other than a 7.7 version; false otherwise, including when not upgrading
	 */
	private boolean wasAcceptingDirectoriesInStartPoints() {
		if (isUpgradeVersionSet()) {
			String scratch = m_upgradeVersion.trim();
			int dotPosition = scratch.indexOf('.');
			if (dotPosition == -1) {
				return false;
			}
			// Only the text before the first dot is parsed: "7.5.1" gives major 7 and returns
			// true, "7.7.2" returns false, "8.0" returns false, and "7" with no dot returns false.
			scratch = scratch.substring(0, dotPosition);
			try {
				int majorVersion = Integer.parseInt(scratch);
				if (majorVersion >= 8) {
					return false;
				} else {
					// Any version string starting "7.7" counts as 7.7.
					if (m_upgradeVersion.trim().startsWith("7.7")) {
						return false;
					} else {
						return true;
					}
				}
			} catch (Exception e) {
				// A non-numeric major part such as "v7.1" prints the stack trace and is treated as
				// false.
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}
}
