/*
 * Eagerly created singleton. It reports the version from the package's data resource bundle, the
 * server flag, the local host name, and the RMI mode computed by CypherModuleAdapter.
 */
package com.soltatra.space.kernel;

import com.soltatra.kernel.ext.security.TripwireSecurityManager;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.ext.security.fips.TeFipsConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ResourceBundle;

public class SpaceKernelConfig 
{
	private static final String PACKAGE_PREFIX = SpaceKernelConfig.class.getPackage().getName();
	/**
	 * Declared after PACKAGE_PREFIX so the constructor sees it initialized. Swapping the two would
	 * make the bundle name start with null.
	 */
	private static SpaceKernelConfig sm_instance = new SpaceKernelConfig();

	private final ResourceBundle m_bundle;

	public static SpaceKernelConfig getInstance()
	{
		return sm_instance;
	}

	private SpaceKernelConfig()
	{
		m_bundle = ResourceBundle.getBundle(PACKAGE_PREFIX + ".data");
	}

	public String getVersion()
	{
		return m_bundle.getString("version");
	}

	public boolean isInServerMode()
	{
		return TripwireSecurityManager.SERVER;
	}

	/**
	 * Tries java.rmi.server.hostname first and returns it verbatim. Otherwise it resolves the
	 * bound interface setting to its canonical name, or failing that the local host's canonical
	 * name. If resolution fails, the configured interface string is kept, or localhost is used
	 * when none was set.
	 */
	public String getLocalFqdn()
	{
		return (String)AccessController.doPrivileged(
			new PrivilegedAction()
			{
				public Object run()
				{
					String retval = System.getProperty("java.rmi.server.hostname");
					if (null != retval)
					{
						return retval;
					}

					retval = System.getProperty(TeFipsConstants.RMI_BOUND_INTERFACE_KEY);
					try
					{
						if (null == retval)
						{
							retval = InetAddress.getLocalHost().getCanonicalHostName();
						}
						else
						{
							retval = InetAddress.getByName(retval).getCanonicalHostName();
						}
					}
					catch (UnknownHostException e)
					{
						// Ignore and fall through to setting retval to "localhost"
					}
					if (null == retval)
					{
						retval = "localhost";
					}
					return retval;
				}
			});
	}
	
	public int getRmiMode()
	{
		return CypherModuleAdapter.getRmiMode();
	}
}
