/*
 * Decides which host an RMI client should connect to, and rewrites codebase URLs so they point at
 * the configured server host. Every setting is read once from system properties when the class
 * loads, so changing a property later has no effect here. overrideIncorrectRmiHost keeps a host
 * that resolves to the local interface and otherwise substitutes TW_SERVER_HOST. The codebase
 * methods swap each URL's scheme-and-authority prefix for TW_SERVER_HOST but keep that URL's own
 * port. Debug lines go to standard output only when tw.rmi.socketDebug is true.
 */
package com.soltatra.kernel.ext.rmi;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RmiUtils
{
	public static final String TW_SERVER_HOST = System.getProperty("tw.server.host", "localhost");
	public static final Integer RMI_CODEBASE_PORT = Integer.getInteger("webserver.http.port", 8080);
	/**
	 * Boolean.getBoolean is true only when the property equals "true" ignoring case, so an unset
	 * tw.server means the host may be overridden.
	 */
	private static final boolean IS_TE_SERVER = Boolean.getBoolean("tw.server");
	private static final boolean RMI_SOCKET_DEBUG_ENABLED = Boolean.getBoolean("tw.rmi.socketDebug");
	public static final Pattern HOSTNAME_AND_PORT_PATTERN = Pattern.compile("http://[^/]+/");

	private static boolean isLocalRmiRegistryAddress(final InetAddress localBoundInterfaceAddress, final String destination) throws UnknownHostException
	{
		final InetAddress destinationInetAddress;
		try
		{
			// A destination that cannot be resolved counts as non-local, so the caller substitutes
			// TW_SERVER_HOST.
			destinationInetAddress = InetAddress.getByName(destination);
		}
		catch (UnknownHostException e)
		{
			return false;
		}

		// With no bound interface the local host address is the reference; otherwise only the
		// exact bound interface address counts as local.
		if (localBoundInterfaceAddress == null)
		{
			return isLocalRmiRegistryAddressEqualTo(destinationInetAddress);
		}
		else
		{
			return localBoundInterfaceAddress.equals(destinationInetAddress);
		}
	}

	private static boolean isLocalRmiRegistryAddressEqualTo(final InetAddress destinationInetAddress) throws UnknownHostException
	{
		// Unlike the destination lookup, a failure here is not caught and reaches the caller of
		// overrideIncorrectRmiHost.
		final InetAddress localRmiRegistryAddress = InetAddress.getLocalHost();
		return destinationInetAddress.equals(localRmiRegistryAddress);
	}

	private static void logRmiSocketDebugMessage(final String message)
	{
		if (RMI_SOCKET_DEBUG_ENABLED)
		{
			System.out.println(message);
		}
	}

	/**
	 * Overrides the host used when setting up an RMI client socket with the tw.server.host value
	 * when not running as a TE server and the host is not a local address.
	 *
	 * @param boundInterfaceAddress bound interface address, or null to compare against the local host
	 * @param host                  host used when creating RMI client socket
	 * @return the tw.server.host value, or {@code host} if an override is not needed
	 * @throws UnknownHostException if the local host could not be resolved
	 */
	public static String overrideIncorrectRmiHost(final InetAddress boundInterfaceAddress, final String host) throws UnknownHostException
	{
		logRmiSocketDebugMessage("SSLSocketFactory#createSocket called with host=" + host);
		// The server check runs first and short-circuits, so a server never does the DNS lookup.
		if (IS_TE_SERVER || isLocalRmiRegistryAddress(boundInterfaceAddress, host))
		{
			return host;
		}
		else
		{
			logRmiSocketDebugMessage("SSLSocketFactory#createSocket parameter host=" +
					"" + host + " is not a local client address, using " +
					"tw.server.host value '" + TW_SERVER_HOST + "' instead");
			return TW_SERVER_HOST;
		}
	}

	/**
	 * Modifies the Codebase URLs with the tw.server.host address prefix.
	 *
	 * @see RmiUtils#HOSTNAME_AND_PORT_PATTERN
	 * @see RmiUtils#replaceCodebaseUrl(URL, String)
	 * @param codebaseUrls original codebase URLs
	 * @return modified codebase URLs with tw.server.host value and each original URL's port
	 */
	public static URL[] overrideAddressAndPortInCodebaseUrls(final URL[] codebaseUrls)
	{
		final URL[] modifiedCodebaseUrls = new URL[codebaseUrls.length];
		for (int i = 0; i < codebaseUrls.length; i++)
		{
			modifiedCodebaseUrls[i] = replaceCodebaseUrl(codebaseUrls[i], TW_SERVER_HOST);
		}

		return modifiedCodebaseUrls;
	}

	/**
	 * Replace the codebase address with the given desired address.
	 *
	 * @param originalUrl    original codebase URL
	 * @param desiredAddress desired codebase address
	 * @return new codebase URL with the modified address
	 */
	protected static URL replaceCodebaseUrl(final URL originalUrl, final String desiredAddress)
	{
		final String url = originalUrl.toString();
		final Matcher matcher = HOSTNAME_AND_PORT_PATTERN.matcher(url);

		final String newUrl = buildNewCodebaseUrlWithExistingPort(originalUrl, desiredAddress, matcher);
		logRmiSocketDebugMessage("Overriding codebase URL " + url + " with " + newUrl);
		try
		{
			return new URL(newUrl);
		}
		catch (MalformedURLException e)
		{
			// A host value that yields an unparsable URL surfaces as an unchecked exception rather
			// than falling back to the original URL.
			throw new RuntimeException("An error occurred while attempting to parse the RMI Codebase URLs. " +
					"Please verify the tw.server.host setting in the agent.properties file.", e);
		}
	}

	private static String buildNewCodebaseUrlWithExistingPort(final URL originalUrl, final String desiredAddress, final Matcher matcher)
	{
		final int port = originalUrl.getPort();
		final String newUrl = matcher.replaceAll("http://" + desiredAddress + ":" + port + "/");
		return newUrl;
	}
}
