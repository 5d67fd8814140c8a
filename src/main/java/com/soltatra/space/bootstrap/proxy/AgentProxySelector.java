/*
 * Routes connections bound for the server host through a SOCKS proxy when a proxy host property is
 * set, and leaves every other URI to the selector that was installed before. initialize installs
 * the SOCKS credential provider first, then replaces the JVM-wide default selector with one that
 * wraps the old default.
 */
package com.soltatra.space.bootstrap.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class AgentProxySelector extends AbstractProxySelector
{
	protected ArrayList<Proxy> m_proxies = new ArrayList<Proxy>(1);

	public AgentProxySelector(ProxySelector def, InetSocketAddress proxyAddress)
	{
		super(def);
		m_proxies.add(new Proxy(Proxy.Type.SOCKS, proxyAddress));
	}

	public static void initialize() throws IOException, GeneralSecurityException
	{
		String teProxyHost = System.getProperty(TW_PROXY_HOST_PROP);
		if (teProxyHost != null)
		{
			SpaceAuthenticator.install();
			
			// The port falls back to 1080 when the property is absent or not a number.
			Integer teProxyPort = Integer.getInteger(TW_PROXY_PORT_PROP, DEFAULT_PROXY_PORT);
			InetSocketAddress teProxyAddress = new InetSocketAddress(teProxyHost, teProxyPort);
			// The old default is read before it is replaced, so select can still delegate to it.
			ProxySelector.setDefault(new AgentProxySelector(ProxySelector.getDefault(), teProxyAddress));
			System.out.println("Communicating with server via SOCKS proxy " + teProxyHost + ":" + teProxyPort);
		}
		else
		{
			trace("No SOCKS proxy configured");
		}
	}

	protected boolean uriShouldBeProxied(URI uri)
	{
		// Only need to proxy calls that are not local but are to the Space server
		return !isLocalHost(uri) && isServerHost(uri);
	}
	
	public List<Proxy> select(URI uri)
	{
		// For example, a URI whose host resolves to the remote server gets the SOCKS proxy; a URI
		// to this machine goes to the wrapped default selector, or gets NO_PROXY when there is
		// none.
		if (uriShouldBeProxied(uri))
		{
			if (isTrace())
				trace("Selected proxy for: " + uri);
			
			return m_proxies;
		}
		else if (getDefaultSelector() != null)
		{
			if (isTrace())
				trace("Delegating to default selector for: " + uri);
			
			return getDefaultSelector().select(uri);
		}
		else
		{
			if (isTrace())
				trace("Selected NO proxy for: " + uri);	

			return getNoProxies();
		}
	}
}
