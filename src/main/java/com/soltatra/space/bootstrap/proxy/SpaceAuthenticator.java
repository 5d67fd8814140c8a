/*
 * Supplies SOCKS5 credentials for proxy connections: a username from a system property and a
 * password formed as the Base64 text of a SHA-256 digest. The digest input is the SOCKS password
 * property when it is set, and otherwise the channel passphrase from the channel configuration
 * file. Both fields are computed when install builds the instance, so configuration errors surface
 * from install.
 */
package com.soltatra.space.bootstrap.proxy;

import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.kernel.util.PropertyExpander;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.util.Base64;

public class SpaceAuthenticator extends Authenticator
{
	private final String m_socksUser = System.getProperty("java.net.socks.username", "tripwire");
	private final char[] m_socksPassword = encodeSocksPassword();
	
	public static void install() throws IOException, NoSuchAlgorithmException
	{
		Authenticator.setDefault(new SpaceAuthenticator());
	}
	
	/**
	 * Declares the checked exceptions thrown by the password field's initializer.
	 */
	private SpaceAuthenticator() throws IOException, NoSuchAlgorithmException
	{}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// Any other requesting protocol gets null, meaning no credentials are offered.
		if ("SOCKS5".equals(getRequestingProtocol()))
			return new PasswordAuthentication(m_socksUser, m_socksPassword);
		else
			return null;
	}

	private static char[] encodeSocksPassword() throws IOException, NoSuchAlgorithmException
	{
		// The passphrase is loaded even when the SOCKS password property is set, so a missing
		// passphrase makes install fail in both cases.
		String servicesPassword = getServicesPassword();
		String socksPassword = System.getProperty("java.net.socks.password");
		if (socksPassword == null)
			socksPassword = servicesPassword;
		
		// getBytes uses the platform default charset, and the 32-byte digest encodes to 44 Base64
		// characters.
		byte[] hash = hash(socksPassword.getBytes());
		String base64 = Base64.getEncoder().encodeToString(hash);
		
		return base64.toCharArray();
	}

	private static String getServicesPassword() throws IOException
	{
		String cfgPath = ChannelConfiguration.getConfigurationPath();
		// When the channel configuration reports no path, the default file under the home
		// directory is used.
		if (cfgPath == null)
			cfgPath = PropertyExpander.expandString("${tw.home}/data/security/channel.cfg");

		ChannelConfiguration.load(cfgPath);
		String undefined = "undefined";
		String passphrase = ChannelConfiguration.getValue("tw.channel.passphrase", undefined);
		
		// The sentinel default tells a missing passphrase key apart from a real value.
		if (undefined.equals(passphrase))
			throw new IOException("Could not load services passphrase");
			
		return passphrase;
	}

	private static byte[] hash(byte[] data) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(data);
		return digest.digest();
	}
}
