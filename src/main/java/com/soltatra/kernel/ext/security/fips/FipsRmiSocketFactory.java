/*
 * Supplies RMI with TLS client and server sockets, built from SSL contexts that the crypto module
 * creates for the RMI client and RMI server key aliases. All instances share static, synchronized
 * state: client factories cached per port, one server factory, and timeout and backlog settings
 * read on first use. When hostname validation is on, outbound sockets complete their handshake and
 * are checked before being returned. Accepted inbound sockets instead get a listener that closes
 * them on a mismatch. The bound interface is resolved once, at class load, from a system property.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.kernel.ext.rmi.RmiUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class FipsRmiSocketFactory extends RMISocketFactory implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(FipsRmiSocketFactory.class.getName());
    /**
     * Whether to perform checking of hostname (if inbound or outbound)
     */
    private static final boolean HOSTNAME_CHECK = TeFipsSettings.SECPROPS.getBoolean(
            "tw.te.rmi.hostname_validation", false);
    /**
     * Whether to check the peer hostname against the certificate on outbound connections.
     */
    private static final boolean OUTBOUND_HOSTNAME_CHECK = HOSTNAME_CHECK && TeFipsSettings.SECPROPS.getBoolean(
            "tw.te.rmi.outbound_hostname_validation", true);
    /**
     * Like the outbound flag, this takes effect only when the master flag is true; both sub-flags
     * default to true, so enabling the master flag alone turns on checks in both directions.
     */
    public static final boolean INBOUND_HOSTNAME_CHECK = HOSTNAME_CHECK && TeFipsSettings.SECPROPS.getBoolean(
            "tw.te.rmi.inbound_hostname_validation", true);
    /**
     * Built on the first server socket request and then shared by every instance; guarded by the
     * synchronized getter.
     */
    private static SSLServerSocketFactory sm_serverSocketFactory = null;
    /**
     * Keyed by the port passed to createSocket; each distinct port gets its own factory, from a
     * newly built context, on first use.
     */
    private static final HashMap<Integer, SSLSocketFactory> sm_socketFactories = new HashMap<Integer, SSLSocketFactory>();
    public final static InetAddress RMI_BOUND_INTERFACE_ADDR;
    /**
     * -1 marks "not yet read"; a configured value of -1 looks the same as unset, so it is read
     * again on every call.
     */
    public static int sm_defaultSocketTimeout = -1; // lazy-load
    public static int sm_defaultSocketBacklog = -1; // lazy-load

    static {
        InetAddress ifaceAddr = null;
        String ifStr = System.getProperty(TeFipsConstants.RMI_BOUND_INTERFACE_KEY);
        if (ifStr != null) {
            try {
                // A name that fails to resolve is only logged and leaves the address null, so
                // server sockets then bind to all local addresses instead of class loading
                // failing.
                ifaceAddr = InetAddress.getByName(ifStr);
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, "Could not bind to specified interface for server socket: " + ifStr, ioe);
            }
        }
        RMI_BOUND_INTERFACE_ADDR = ifaceAddr;
    }

    public FipsRmiSocketFactory() {
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        host = RmiUtils.overrideIncorrectRmiHost(RMI_BOUND_INTERFACE_ADDR, host);

        SSLSocket retval = (SSLSocket) getSocketFac(port).createSocket(host, port);
        // The default timeout of 0 lets reads block with no limit.
        retval.setSoTimeout(getDefaultSocketTimeout());
        retval.setEnableSessionCreation(true);
        // The handshake is completed and the peer name checked against the certificate before the
        // socket is handed out; the listener closes the socket on a mismatch.
        if (OUTBOUND_HOSTNAME_CHECK) {
            retval.startHandshake();
            // The listener is called directly here rather than registered, so the check runs on
            // this thread before the closed state is tested.
            new HostnameHandshakeListener().handshakeCompleted(new HandshakeCompletedEvent(retval, retval.getSession()));
            if (retval.isClosed()) {
                throw new SSLPeerUnverifiedException("SSL cert-hostname mismatch: " + host);
            }
        }

        return retval;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        int backlog = getDefaultSocketBacklog();
        InetAddress boundIface = getBoundRmiInterface();

        final SSLServerSocketFactory sfac = getServerSocketFac();
        // With no bound interface, the two-argument form binds to all local addresses.
        SSLServerSocket retval = (SSLServerSocket) (boundIface != null ? sfac.createServerSocket(port, backlog,
                boundIface) : sfac.createServerSocket(port, backlog));

        if (INBOUND_HOSTNAME_CHECK) {
            // The wrapper only intercepts accept; the listener runs once each accepted socket's
            // handshake completes and closes it on a mismatch, so accept itself returns sockets
            // not yet checked.
            retval = new DelegatingSSLServerSocket(retval) {
                @Override
                public Socket accept() throws IOException {
                    SSLSocket s = (SSLSocket) super.accept();
                    s.addHandshakeCompletedListener(new HostnameHandshakeListener());
                    return s;
                }
            };
        }

        // These settings go to the returned object, which is the wrapper when inbound checks are
        // on.
        retval.setSoTimeout(getDefaultSocketTimeout());
        // Clients must present a certificate; outbound sockets from this class use the RMI client
        // key alias for it.
        retval.setNeedClientAuth(true);
        retval.setEnableSessionCreation(true);
        return retval;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Instances hold no state, so any two objects of exactly this class are equal and subclass
        // instances are not; hashCode matches this by hashing the class.
        return this.getClass().equals(obj.getClass());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /**
     * Synchronized on the class because the plain HashMap is shared by all instances.
     */
    private synchronized static SSLSocketFactory getSocketFac(final int port) throws IOException {
        SSLSocketFactory retval;
        retval = sm_socketFactories.get(port);
        if (retval == null) {
            final CryptoModule adapter = CypherModuleAdapter.getCryptoModule();
            SSLContext ctx = createSslContext(adapter);
            retval = ctx.getSocketFactory();
            sm_socketFactories.put(port, retval);
        }
        return retval;
    }

    private static SSLContext createSslContext(final CryptoModule adapter) {
        String[] keyAliases = { SpaceKeyPairId.RMI_CLIENT.getAlias() };
        return getSslContext(adapter, keyAliases);
    }

    private static SSLContext getSslContext(final CryptoModule adapter, String[] keyAliases) {
        // External certificates use only the given key aliases; otherwise the master alias is
        // passed as a second alias array.
        if (TeFipsConstants.USE_EXTERNAL_CERTIFICATES) {
            return adapter.createSSLContext(keyAliases);
        } else {
            return adapter.createSSLContext(keyAliases, new String[] { SpaceKeyPairId.MASTER.getAlias() });
        }
    }

    private synchronized static SSLServerSocketFactory getServerSocketFac() throws IOException {
        if (sm_serverSocketFactory == null) {
            final CryptoModule adapter = CypherModuleAdapter.getCryptoModule();

            String[] keyAliases = { SpaceKeyPairId.RMI_SERVER.getAlias() };
            SSLContext ctx = getSslContext(adapter, keyAliases);
            sm_serverSocketFactory = ctx.getServerSocketFactory();
        }
        return sm_serverSocketFactory;
    }

    private synchronized static int getDefaultSocketBacklog() {
        if (sm_defaultSocketBacklog == -1) {
            sm_defaultSocketBacklog = TeFipsSettings.SECPROPS
                    .getInt("tw.channel.backlog", 50);
        }
        return sm_defaultSocketBacklog;
    }

    private synchronized static int getDefaultSocketTimeout() {
        if (sm_defaultSocketTimeout == -1) {
            sm_defaultSocketTimeout = TeFipsSettings.SECPROPS
                    .getInt("tw.channel.timeout", 0);
        }
        return sm_defaultSocketTimeout;
    }

    private static InetAddress getBoundRmiInterface() {
        return RMI_BOUND_INTERFACE_ADDR;
    }

    private static class HostnameHandshakeListener implements HandshakeCompletedListener {

        private final HostnameVerifier m_verifier;

        public HostnameHandshakeListener() {
            this(new FipsHostnameVerifier());
        }

        public HostnameHandshakeListener(HostnameVerifier verifier) {
            m_verifier = verifier;
        }

        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            // Starts false, so every exception path below also ends with the socket closed.
            boolean verified = false;
            try {
                final SSLSession session = event.getSession();
                final SSLSocket socket = event.getSocket();
                // A null peer host becomes the string "null" and is verified as such.
                final String hostname = String.valueOf(session.getPeerHost());
                verified = m_verifier.verify(hostname, session);

                if (!verified) {
                    final String isClient = socket.getUseClientMode() ? "client" : "server";
                    // Used only for the log message; an unverified peer makes this throw, which
                    // the catch below handles.
                    final Certificate[] peerChain = session.getPeerCertificates();
                    final String cn = FipsHostnameVerifier.getCN(peerChain);
                    LOG.log(Level.WARNING, "SSL cert-hostname mismatch ({0}): hostname={1} ; CN={2}", new Object[] {
                            isClient, hostname, cn });
                }
            } catch (SSLPeerUnverifiedException e) {
                // SSLPeerUnverifiedException is a subtype of IOException, so it has to be caught
                // first; both branches only log.
                LOG.log(Level.WARNING, e.getMessage(), e);
            } catch (IOException e) {
                LOG.log(Level.WARNING, e.getMessage(), e);
            }
            if (!verified) {
                try {
                    // Closing is how failure is reported: createSocket tests isClosed right after
                    // calling this.
                    event.getSocket().close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

    }
}
