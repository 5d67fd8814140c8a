package com.soltatra.kernel.ext.security.fips;

import com.soltatra.kernel.ext.security.TripwireSecurityManager;

import java.io.File;
import java.util.Properties;

public abstract class CypherModuleAdapter 
{
	private static CryptoModule sm_instance = null;
	
	private static final Properties sm_pong = new Properties();
	
	CypherModuleAdapter()
	{
		validateProviders();
	}
	
	/**
	 * Gets the crypto module.
	 *
	 * @return the crypto module
	 */
	public static synchronized CryptoModule getCryptoModule()
	{
		// sm_instance stays null while the bundle path or password is unset, so each call looks
		// them up again until both are present.
		if (null == sm_instance)
		{
			final char [] csppass = TeFipsSettings.getCSPBundlePass();
			final File cspfile = TeFipsSettings.getCSPBundleFile();
			sm_instance = createCryptoModule(csppass, cspfile);
		}
		return sm_instance;
	}
	
	public static CryptoModule createCryptoModule(char [] csppass, File cspfile)
	{
		CryptoModule retval = null;
		if ((null != cspfile) && (null != csppass))
		{
			retval = CypherToolkit.getInstance().createCryptoModule(csppass, cspfile);
		}
		return retval;
	}
	
	public static void validateProviders()
	{
		CypherToolkit.getInstance().validateProviders();
	}
	
	/**
	 * Returns 1 when legacy RMI is allowed locally or FIPS mode is off. Returns 2 on a client
	 * whose server still reports legacy RMI enabled. Otherwise returns 3, FIPS only.
	 */
	public static int getRmiMode()
	{
		if (Boolean.getBoolean(TeFipsConstants.LEGACY_RMI_ENABLED))
		{
			// legacy accepted
			return 1;
		}
		else if (!CypherModuleAdapter.isFipsModeEnabled())
		{
			// The system is in pre-FIPS mode
			return 1;
		}
		
		// FIPS only
		int retval = 3;
		
		// Only clients ask the server; a server stays at 3 at this point.
		if (!TripwireSecurityManager.SERVER)
		{
			// If this process is not a server then we need to determine if the server is in a mode which accepts legacy connections.
			// Note that this check will only occur if the fips mode is enabled.
			validatePong();
			final String legacyrmi = sm_pong.getProperty(TeFipsConstants.LEGACY_RMI_ENABLED);
			if (Boolean.valueOf(legacyrmi).booleanValue())
			{
				// The server to which we are connecting still accepts legacy connections.
				retval = 2;
			}
		}
		
		return retval;
	}
	
	public static boolean isLegacyRmiEnabled()
	{
		// Modes 1 and 2 both accept legacy connections.
		return getRmiMode() < 3;
	}
	
	public static boolean isLegacyHttpsEnabled()
	{
		return TeFipsSettings.SECPROPS.getBoolean(TeFipsConstants.LEGACY_HTTPS_ENABLED, true) || !isFipsModeEnabled();
	}
	
	public static boolean isLegacySiteKeyEnabled()
	{
		return Boolean.getBoolean(TeFipsConstants.LEGACY_SITEKEY_ENABLED) || !isFipsModeEnabled();
	}
	
	public static boolean isFipsModeEnabled()
	{
		// FIPS mode needs both the setting and a crypto module built from the bundle file and
		// password.
		return TeFipsSettings.SECPROPS.getBoolean(TeFipsConstants.FIPS_MODE_KEY, false) && ( null != getCryptoModule());
	}
	
	public static String generateRandomString(int length)
	{
		return CypherToolkit.getInstance().generateRandomString(length);
	}
	
	public static void validateRMISetup()
	{
		CypherToolkit.getInstance().validateRMISetup();
	}
	
	private static void validatePong()
	{
		// On a server, or with automatic signing off, sm_pong stays empty, so getRmiMode returns 3
		// on a FIPS client.
		if (TripwireSecurityManager.SERVER || !TeFipsConstants.USE_AUTOMATIC_CERTIFICATE_SIGNING)
			return;
		
		synchronized (sm_pong)
		{
			// The reply is fetched once and then reused. A failed or empty reply leaves sm_pong
			// empty, so the next call asks again.
			if (sm_pong.isEmpty())
			{
				Properties ping = new Properties();
				ping.setProperty("foo", "bar");
				final Properties pong = CypherToolkit.getInstance().createPingRequest(ping, false);
				if (null != pong)
				{
					sm_pong.putAll(pong);
				}
			}
		}
	}
}
