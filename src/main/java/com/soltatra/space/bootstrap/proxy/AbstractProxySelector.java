/*
 * Base proxy selector that keeps the selector it replaced and gives subclasses shared checks for
 * their select logic. It decides whether a URI targets this machine or the server host, resolving
 * names through DNS where needed and treating an unresolvable host as a non-match. It also holds a
 * one-entry NO_PROXY list and a trace switch read once from a system property at class load.
 */
package com.soltatra.space.bootstrap.proxy;

import com.soltatra.kernel.rmi.RemoteUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractProxySelector extends ProxySelector
{
	public static final String TW_PROXY_HOST_PROP = "tw.proxy.host";
	public static final String TW_PROXY_PORT_PROP = "tw.proxy.port";
	public static final int DEFAULT_PROXY_PORT = 1080;
	
	private ProxySelector m_defaultSelector;
	private List<Proxy> m_noProxies = new ArrayList<Proxy>(1);
	
	/**
	 * Toggle proxy trace via the proxy trace property.
	 * 
	 */
	private static boolean TRACE = Boolean.getBoolean("tw.proxy.trace");

	public AbstractProxySelector(ProxySelector def)
	{
		setDefaultSelector(def);
		m_noProxies.add(Proxy.NO_PROXY);
	}
	
	public ProxySelector getDefaultSelector() { return m_defaultSelector; }
	protected void setDefaultSelector(ProxySelector defaultSelector) { m_defaultSelector = defaultSelector; }

	/**
	 * An unmodifiable view, so callers cannot change the shared list.
	 */
	public List<Proxy> getNoProxies() { return Collections.unmodifiableList(m_noProxies); }
	
	protected boolean isLocalHost(URI uri)
	{
		try
		{
			InetAddress host = InetAddress.getByName(uri.getHost());
			// True for loopback addresses and for the address this machine resolves to as its own
			// host name.
			return host.isLoopbackAddress() || InetAddress.getLocalHost().equals(host);
		}
		catch (UnknownHostException e)
		{
			if (isTrace())
				trace("Could not resolve host for " + uri + ": " + e.toString());
			
			return false;
		}
	}
	
	protected boolean isServerHost(URI uri)
	{
		return areSameHost(uri.getHost(), RemoteUtils.getServerHostname());
	}

	protected boolean areSameHost(String host0, String host1)
	{
		// A plain string match skips DNS; otherwise both names are resolved and compared, so a
		// host name and an IP literal for the same machine still match.
		if (host0.equals(host1))
			return true;
		
		try
		{
			InetAddress host0Addr = InetAddress.getByName(host0);
			InetAddress host1Addr = InetAddress.getByName(host1);
			return host0Addr.equals(host1Addr);
		}
		catch (UnknownHostException e)
		{
			return false;
		}
	}

	public void connectFailed(URI uri, SocketAddress socketAddress, IOException e)
	{
		// Logged even when tracing is off.
		trace("Connection failed to " + uri + " via " + socketAddress);
		e.printStackTrace(System.err);
	}

	protected static void trace(String message)
	{
		System.out.println("ProxySelector: " + message);
	}
	
	public static boolean isTrace()
	{
		return TRACE;
	}
}
