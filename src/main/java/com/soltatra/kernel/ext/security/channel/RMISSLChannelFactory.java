/*
 * Builds TLS sockets for Java RMI and installs itself as the JVM-wide RMI socket factory. Client
 * and server sockets each get an SSLContext built from the channel configuration's keystore,
 * truststore and passphrase. Client contexts are cached per port in a static map, and the server
 * context is built once per instance. Every socket then gets a timeout, a cipher-suite list and a
 * protocol list; both lists are computed once, from the first socket's supported values and system
 * properties, and reused for all later sockets. Server sockets require client certificates, and
 * either kind is wrapped in a logging delegate when socket logging is on.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.kernel.ext.rmi.RmiUtils;
import com.soltatra.kernel.ext.security.SystemPropertiesUtil;
import com.soltatra.kernel.ext.security.TripwireSecurityManager;
import com.soltatra.kernel.ext.security.channel.exception.ChannelFactoryAlreadyInstalledException;
import com.soltatra.kernel.ext.security.channel.exception.CredentialAccessorException;
import com.soltatra.kernel.ext.security.crypto.SpaceSecureRandom;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class RMISSLChannelFactory extends RMISocketFactory
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String INTERFACE_ADDR_PROPERTY =
		"tw.rpc.interfaceAddr";

	/**
	 * Null when tw.rpc.interfaceAddr is unset or cannot be resolved; server sockets then bind to
	 * every local address, and createSocket passes the null on to
	 * RmiUtils.overrideIncorrectRmiHost.
	 */
	public static final InetAddress sm_boundInterfaceAddr;

	public static final String RMI_PROTOCOLS_PROPERTY = "tw.rmi.protocols";
	public static final String RMI_CIPHERS_PROPERTY = "tw.rmi.ciphers";
	public static final String RMI_ACCEPT_CIPHERS_PROPERTY = "tw.rmi.acceptCiphers";
	public static final String SOCKET_LOG_PROPERTY = "tw.socket.log.enabled";

	// old authentication is allowed when the master keystore file exists
	public static final boolean OLD_AUTH_ALLOWED = 
			new File(SystemPropertiesUtil.expandProperty(
					"${tw.home}${/}data${/}security${/}master.ks")).isFile(); 

	/**
	 * Passed to setSessionTimeout on both session contexts, which counts in seconds, so by default
	 * TLS sessions stay cached for 20 seconds.
	 */
	private static final int RMI_SSL_SESSION_CACHE_TIMEOUT = Integer.getInteger(
		"tw.rpc.ssl.session.cache.timeout", 20);

	/**
	 * The cipher and protocol lists start null and are filled lazily by the adjust methods under
	 * the class lock; once set they are never recomputed, so property changes after the first
	 * socket have no effect.
	 */
	private static String[] sm_ciphers;
	private static final boolean socketLoggingEnabled;
	private static String[] sm_acceptCiphers;
	private static String[] sm_protocols;
	private static int sm_nHashCode;

	/**
	 * -1 means the value has not yet been read from the channel configuration; see
	 * getDefaultBacklog and getDefaultSocketTimeout.
	 */
	private static int m_socketTimeout;
	private static int m_backlog;

	/**
	 * Static, so every factory instance shares these per-port client contexts, keyed by the boxed
	 * port number.
	 */
	private static HashMap m_contextMap;

	static
	{
		InetAddress ifaceAddr = null;

		String ifAddrStr = System.getProperty(INTERFACE_ADDR_PROPERTY);
		if (ifAddrStr != null)
		{
			try
			{
				// resolve the configured interface address
				ifaceAddr = InetAddress.getByName(ifAddrStr);
			}
			catch (IOException ioe)
			{
				System.err.println(
					"Could not bind to specific interface for server socket: "
						+ ifAddrStr);
				ioe.printStackTrace();
			}
		}

		sm_boundInterfaceAddr = ifaceAddr;
		sm_ciphers = null;
		sm_acceptCiphers = null;
		socketLoggingEnabled = Boolean.getBoolean(SOCKET_LOG_PROPERTY);
		sm_protocols = null;
		// Fixed per class so that every instance has the same hash, which matches equals treating
		// all instances of the class as equal.
		sm_nHashCode = RMISSLChannelFactory.class.hashCode();
		m_socketTimeout = -1;
		m_backlog = -1;
		m_contextMap = new HashMap();
	}

	/**
	 * Transient, so a deserialized factory starts with no server context and builds one on first
	 * use.
	 */
	private transient SSLContext m_serverContext;


	/**
	 * Reloads the channel configuration on every call, then builds a context whose key managers
	 * come from the keystore and whose trust managers come from the truststore, both opened with
	 * the same passphrase. Any failure, such as a missing file or a wrong passphrase, is printed
	 * and rethrown as an IOException that carries only the original exception's text.
	 */
	private SSLContext createSSLContext()
		throws IOException
	{
		try
		{
            ChannelConfiguration.load(ChannelConfiguration.getConfigurationPath());

			// Context protocol, TLSv1 by default
			SSLContext context = SSLContext.getInstance(ChannelConfiguration.getValue(
				ChannelConstants.ChannelContextProp, ChannelConstants.ChannelContextDefault));

			char[] passphrase = ChannelConfiguration.getValue(
				ChannelConstants.ChannelPassphraseProp, "notfound")
				.toCharArray();

			// Initialize the keystore

			// private and public keys.
			KeyStore keystore = loadChannelKeyStore(
				ChannelConstants.ChannelStoreURLProp, 
				ChannelConstants.ChannelKeyStoreDefault, 
				passphrase);

			KeyManagerFactory kmf = 
				KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			kmf.init(keystore, passphrase);

			// trusted peer certificates.

			KeyStore truststore = loadChannelKeyStore(
				ChannelConstants.TrustStoreURLProp,
				ChannelConstants.ChannelTrustStoreDefault, 
				passphrase);

			TrustManagerFactory tmf =
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			tmf.init(truststore);

			// SpaceSecureRandom supplies the randomness for handshakes instead of the provider
			// default.
			context.init(
				kmf.getKeyManagers(), 
				tmf.getTrustManagers(), 
				SpaceSecureRandom.getInstance());

			context.getClientSessionContext().setSessionTimeout(
				RMI_SSL_SESSION_CACHE_TIMEOUT);

			context.getServerSessionContext().setSessionTimeout(
				RMI_SSL_SESSION_CACHE_TIMEOUT);

			return context;
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw new IOException(e.toString());
		}
	}

	/**
	 * prop names the configuration key that holds the file path, and def is the fallback path; the
	 * store type is the JVM default, and the stream is closed even when load throws.
	 */
	private static KeyStore loadChannelKeyStore(String prop, String def, char[] passphrase)
		throws GeneralSecurityException, IOException
	{
		File file = new File(ChannelConfiguration.getValue(prop, def));
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(file))
		{
			keystore.load(in, passphrase);
		}
		return keystore;
	}

	// There is a maximum of one context per port.
	private synchronized SSLContext getClientSSLContext(int port)
		throws IOException
	{
		// The first call for a port builds and stores the context, and later calls for that port
		// reuse it, so configuration changes after that point never reach ports already seen.
		Integer contextKey = new Integer(port);

		SSLContext context = (SSLContext) m_contextMap.get(contextKey);

		if (context == null)
		{
			context = createSSLContext();

			m_contextMap.put(contextKey, context);
		}

		return context;
	}

	private synchronized SSLContext getServerSSLContext()
		throws IOException
	{
		// There is only one server context per factory instance.
		if (m_serverContext == null)
		{
			m_serverContext = createSSLContext();
		}

		return m_serverContext;
	}

	public Socket createSocket(String host, int port)
		throws IOException
	{
		// The bound interface address and the requested host go to RmiUtils before connecting, and
		// the socket connects to whatever host it returns.
		host = RmiUtils.overrideIncorrectRmiHost(sm_boundInterfaceAddr, host);

		SSLContext context = getClientSSLContext(port);

		SSLSocket sslSocket =
			(SSLSocket)context.getSocketFactory().createSocket(host, port);

		// Reads on the client socket block at most this many milliseconds; a value of 0 means no
		// limit.
		sslSocket.setSoTimeout(getDefaultSocketTimeout());

		adjustCipherSuites(sslSocket);

		adjustProtocols(sslSocket);

		// Allow new session creation.

		sslSocket.setEnableSessionCreation(true);

		// TRACE adds a listener that prints the negotiated session and protocol after each
		// handshake.
		if (ChannelConstants.TRACE)
		{
			sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {

					public void handshakeCompleted(HandshakeCompletedEvent event)
					{
						System.out.println(Thread.currentThread().getName() +
								": SSL Handshake completed " +
								event.getSession().toString() + " " +
								event.getSession().getProtocol());
				}});
		}

		// RMI receives the logging wrapper, so every later call on the socket passes through it.
		if (socketLoggingEnabled)
		{
			return new SocketLoggingDelegate(sslSocket);
		}
		else
		{
			return sslSocket;
		}
	}

	private static void traceCipherSuites(String[] ciphers)
	{
		if (ChannelConstants.TRACE)
		{
			for (int x = 0; x < ciphers.length; x++)
			{
				System.out.println("Cipher Suite: " + ciphers[x]);
			}
		}
	}

	/**
	 * The first client socket's supported suites fix sm_ciphers for all later client sockets;
	 * server sockets keep a separate list in sm_acceptCiphers, driven by tw.rmi.acceptCiphers.
	 */
	private static synchronized void adjustCipherSuites(SSLSocket socket)
	{
		if (sm_ciphers == null)
		{
			sm_ciphers = getCiphers(
				socket.getSupportedCipherSuites(), RMI_CIPHERS_PROPERTY);

		}

		socket.setEnabledCipherSuites(sm_ciphers);

		traceCipherSuites(sm_ciphers);
	}

	private static synchronized void adjustCipherSuites(SSLServerSocket socket)
	{
		if (sm_acceptCiphers == null)
		{
			sm_acceptCiphers = getCiphers(socket.getSupportedCipherSuites(),
					RMI_ACCEPT_CIPHERS_PROPERTY);
		}
		socket.setEnabledCipherSuites(sm_acceptCiphers);
		traceCipherSuites(sm_acceptCiphers);
	}

	/**
	 * Returns array of cipher suites, which contains only cipher suites
	 * contained in both customCipherArray and supportedCipherArray.
	 * @param supportedCipherArray
	 * @param customCipherArray
	 * @return String[]
	 *
	 */
	static String[] getCiphersCustom(
			String[] supportedCipherArray, String[] customCipherArray)
	{
		// Names are compared exactly, so a space after a comma in the property keeps that suite
		// out. HashSet drops duplicates and leaves the order unspecified. For supported {A, B, C}
		// and custom {B, D} the result is {B}; with no overlap it is an empty array.
		Set<String> supportedCiphers = new HashSet<String>(Arrays.asList(supportedCipherArray));
		Set<String> customCiphers = new HashSet<String>(Arrays.asList(customCipherArray));
		supportedCiphers.retainAll(customCiphers);
		return supportedCiphers.toArray(new String[0]);
	}

	private static String[] getCiphers(
										String[] ciphers, 
										String customCipherProperty)
	{
		// The property wins outright; only when it is absent does the old-auth check choose
		// between the two built-in filters.
		String customCipherSuites = System.getProperty(customCipherProperty);
		
		if (customCipherSuites != null)
		{
			return getCiphersCustom(ciphers, customCipherSuites.split(","));
		}
		
		if (oldAuthEnabled())
		{
			return getCiphersOld(ciphers);
		}
		else
		{
			return getCiphersNew(ciphers);
		}
	}

	private static boolean oldAuthEnabled()
	{
		// Old mode needs both tw.server set to true and the master keystore file present when the
		// class was loaded.
		return Boolean.getBoolean("tw.server") && OLD_AUTH_ALLOWED;  
	}

	static String[] getCiphersNew(String[] ciphers)
	{
		ArrayList retval = new ArrayList(ciphers.length);

		for (int i = 0, N = ciphers.length; i < N; i++)
		{
			// indexOf greater than zero requires the text to appear after the first character. So
			// TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 and TLS_DHE_DSS_WITH_AES_128_CBC_SHA pass,
			// TLS_RSA_WITH_AES_128_CBC_SHA does not, and the renegotiation signalling suite is
			// kept by its exact name.
			if (ciphers[i].indexOf("ECDSA_WITH_AES") > 0 
					|| ciphers[i].indexOf("DSS_WITH_AES") > 0
					|| ciphers[i].equals("TLS_EMPTY_RENEGOTIATION_INFO_SCSV") )
			{
				retval.add(ciphers[i]);
			}
		}

		return (String[])retval.toArray(new String[retval.size()]);
	}

	private static String[] getCiphersOld(String[] ciphers)
	{
		ArrayList retval = new ArrayList(ciphers.length);

		for (int i = 0, N = ciphers.length; i < N; i++)
		{
			// The first pass drops anonymous and NULL suites; the iterator pass below then removes
			// EXPORT, single-DES and TLS_EC suites. SSL_RSA_WITH_3DES_EDE_CBC_SHA survives because
			// it contains WITH_3DES rather than WITH_DES, while SSL_RSA_WITH_DES_CBC_SHA and
			// TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA are removed.
			if (ciphers[i].indexOf("anon") < 0 && ciphers[i].indexOf("NULL") < 0)
			{
				retval.add(ciphers[i]);
			}
		}

		ListIterator iter = retval.listIterator();
		while(iter.hasNext())
		{
			String cipher = (String)iter.next();

			/* Remove Export */
			if (cipher.indexOf("EXPORT") > -1)
			{
				iter.remove();
			}
			/* Remove DES */
			else if (cipher.indexOf("WITH_DES") > -1)
			{
				iter.remove();
			}
			/* Remove ECDH etc */
			else if (cipher.startsWith("TLS_EC")) 
			{
				iter.remove();
			}
		}

		return (String[])retval.toArray(new String[retval.size()]);
	}

	public ServerSocket createServerSocket(int port)
		throws IOException
	{
		// All server sockets from one instance share this context, unlike client sockets, whose
		// contexts are keyed by port.
		SSLContext context = getServerSSLContext();

		// Bind to the configured interface address when one is set,
		// otherwise to any address.

		SSLServerSocket serverSocket =
			(SSLServerSocket) (sm_boundInterfaceAddr != null ?
							   context.getServerSocketFactory().
							   createServerSocket(port, getDefaultBacklog(), sm_boundInterfaceAddr)
							   :
							   context.getServerSocketFactory().
							   createServerSocket(port, getDefaultBacklog() ));

		// On a server socket this timeout limits how long accept blocks.
		serverSocket.setSoTimeout(getDefaultSocketTimeout());
		
		adjustCipherSuites(serverSocket);

		adjustProtocols(serverSocket);

		// Clients must present a certificate that the server's truststore accepts, so each
		// client's keystore needs its own key entry.
		serverSocket.setNeedClientAuth(true);

		// Allow new session creation.

		serverSocket.setEnableSessionCreation(true);

		if (socketLoggingEnabled)
		{
			return new ServerSocketLoggingDelegate(serverSocket);
		}
		else
		{
			return serverSocket;
		}
	}

	private static void traceProtocols()
	{
		if (ChannelConstants.TRACE)
		{
			for (int x = 0; x < sm_protocols.length; x++)
			{
				System.out.println("Protocol: " + sm_protocols[x]);
			}
		}
	}

	private static synchronized void adjustProtocols(SSLSocket socket)
	{
		// sm_protocols is shared by client and server sockets, so whichever kind is created first
		// supplies the supported list it is filtered from.
		if (sm_protocols == null)
		{
			sm_protocols = getProtocols(socket.getSupportedProtocols());
		}

		socket.setEnabledProtocols(sm_protocols);

		traceProtocols();
	}

	private static synchronized void adjustProtocols(SSLServerSocket socket)
	{
		if (sm_protocols == null)
		{
			sm_protocols = getProtocols(socket.getSupportedProtocols());
		}

		socket.setEnabledProtocols(sm_protocols);

		traceProtocols();
	}

	public static String[] getProtocols(String[] protocols)
	{
		String customProtocolProps = System.getProperty(RMI_PROTOCOLS_PROPERTY);
		if (customProtocolProps != null)
		{
			// The property value is used as given, split on commas, with no check against what the
			// socket supports.
			return customProtocolProps.split(",");
		}

		ArrayList retval = new ArrayList(protocols.length);
		// Matching is by prefix. For supported SSLv3, TLSv1, TLSv1.2 and SSLv2Hello outside old
		// mode, the result is TLSv1, TLSv1.2 and SSLv2Hello; in old mode SSLv3 is kept as well.
		for (int i = 0, N = protocols.length; i < N; i++)
		{
			// Keep TLS and SSLv2Hello; other SSL versions only
			// in old auth mode
			if (protocols[i].indexOf("TLS") == 0 || 
					protocols[i].indexOf("SSLv2Hello") == 0 ||
					allowedProtocolsForOldAuthMode(protocols[i]))
			{
				retval.add(protocols[i]);
			}
		}
		return (String[])retval.toArray(new String[retval.size()]);
	}
	
	private static boolean allowedProtocolsForOldAuthMode(String protocol)
	{
		return oldAuthEnabled() && 
				protocol.indexOf("SSLv") == 0; 
	}

	public static synchronized int getDefaultBacklog()
	{
		// A configured value of -1 cannot be told apart from unset, so it would be read again on
		// every call.
		if (m_backlog == -1)
		{
			m_backlog = ChannelConfiguration.getValueAsInt(
				ChannelConstants.ChannelBacklogProp, 
				ChannelConstants.ChannelBacklogDefault);
		}

            return m_backlog;
	}

	public synchronized int getDefaultSocketTimeout()
	{
		if (m_socketTimeout == -1)
		{
			m_socketTimeout = ChannelConfiguration.getValueAsInt(
				ChannelConstants.ClientTimeoutProp, 
				ChannelConstants.ChannelTimeoutDefault);
		}

		return m_socketTimeout;
	}

	/**
	 * Requires the security manager check to pass and no RMI socket factory to be set yet, since
	 * RMISocketFactory accepts only one per JVM. The configuration is loaded only when pp is
	 * non-null, and pp is not otherwise used here. When legacy RMI is disabled nothing is
	 * installed and no error is raised, so later checkInstalled calls try again.
	 */
	public synchronized static void install(String cfgpath, char[] pp)
		throws IOException, CredentialAccessorException,
                       ChannelFactoryAlreadyInstalledException
	{
		TripwireSecurityManager.checkInstalled();

		if (RMISocketFactory.getSocketFactory() != null)
		{
			throw new ChannelFactoryAlreadyInstalledException();
		}

		// load the channel configuration when a pass phrase is given
		if (pp != null)
		{
                    ChannelConfiguration.load(cfgpath);
		}

		// if the SSLChannel is needed then install
		if (CypherModuleAdapter.isLegacyRmiEnabled()) 
		{
			// install the rmifactory -- automatically sets factory
			RMISocketFactory.setSocketFactory(new RMISSLChannelFactory());
		}
	}

	public static void checkInstalled()
	{
        TripwireSecurityManager.checkInstalled();

        if (ChannelConfiguration.isAutoConfig())
        {
            try
            {
                // Any other factory, or none at all, triggers install; when a different factory is
                // already set, install throws and control reaches the catch below.
                RMISocketFactory existing = RMISocketFactory.getSocketFactory();
                if (!(existing instanceof RMISSLChannelFactory))
                {
                    install(ChannelConfiguration.getConfigurationPath(), null);
                }
            }
            catch (Throwable e)
            {
                System.err.println(
                    "ERROR: Unable to init secure channel. " +
                    e.getLocalizedMessage());
                e.printStackTrace();
                // Any failure, including a different factory already being installed, ends the JVM
                // with status -1.
                System.exit(-1);
            }
        }
	}

	/**
	 * All instances of exactly this class compare equal, so separately created factories are
	 * interchangeable wherever equality is checked; subclass instances never equal base-class
	 * ones.
	 */
	public boolean equals(Object that)
	{
		return (this == that ||
				(that != null && this.getClass() == that.getClass()));
	}

	public final int hashCode()
	{
		return sm_nHashCode;
	}
}
