/*
 * Resolves configuration values by key and turns them into typed results with defaults. SECPROPS
 * checks security properties and then system properties, while SYSPROPS checks system properties
 * alone. The CSP bundle path and password are read through SECPROPS, and each comes back null when
 * its key is unset.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.kernel.ext.security.SystemPropertiesUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;

class TeFipsSettings
{
	static final PropertyResolver SECPROPS = new SecPropGetter();
	
	static final PropertyResolver SYSPROPS = new PropertyResolver();
	
	private TeFipsSettings() {};
	
	static File getCSPBundleFile()
	{
		final String rawBundlePath = SECPROPS.getProperty(TeFipsConstants.CSP_BUNDLE_PATH_KEY, null);
		if (null == rawBundlePath)
		{
			return null;
		}
		else
		{
			// The configured path is expanded first, and a relative result is then resolved
			// against the working directory by getAbsoluteFile.
			final File retval = new File(SystemPropertiesUtil.expandProperty(rawBundlePath));
			return retval.getAbsoluteFile();
		}
	}
	
	static char [] getCSPBundlePass()
	{
		final String retval = SECPROPS.getProperty(TeFipsConstants.CSP_BUNDLE_PASS_KEY, null);
		return (null == retval) ? null : retval.toCharArray();
	}
	
	static class PropertyResolver
	{
		public String getProperty(String key)
		{
			return getProperty(key, null);
		}
		
		public String getProperty(String key, String def)
		{
			String retval = getPropertyImpl(key);
			if (retval == null)
			{
				retval = def;
			}
			return retval;
		}

		/**
		 * A present value that is not a valid int, such as 12a, falls back to def.
		 */
		public int getInt(String prop, int def)
		{
			int value = def;
			try
			{
				final String propVal = getPropertyImpl(prop);
				if (null != propVal)
				{
					value = Integer.parseInt(propVal);
				}
			}
			catch(NumberFormatException e)
			{
			}
			return value;
		}

		/**
		 * Any present value other than true, in any case, gives false rather than the default.
		 * Only an absent key returns def.
		 */
		public boolean getBoolean(String prop, boolean def)
		{
			boolean retval = def;
			final String propVal = getPropertyImpl(prop);
			if (null != propVal)
			{
				retval = "true".equalsIgnoreCase(propVal);
			}
			return retval;
		}
		
		protected String getPropertyImpl(String key)
		{
			return System.getProperty(key);
		}
	}
	
	static class SecPropGetter extends PropertyResolver
	{
		protected String getPropertyImpl(final String key)
		{
			// Runs in a privileged block, so the read is checked against this class's permissions
			// rather than the caller's. An empty security property is returned as is and does not
			// fall through to the system property.
			return (String)AccessController.doPrivileged(
				new PrivilegedAction()
				{
					public Object run()
					{
						Object retval = Security.getProperty(key);
						if (null == retval)
						{
							retval = System.getProperty(key);
						}
						return retval;
					}
				});
		}
	}
}
