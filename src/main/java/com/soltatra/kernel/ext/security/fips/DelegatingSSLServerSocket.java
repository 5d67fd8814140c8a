/*
 * Stands in for an SSLServerSocket while forwarding binding, accepting, closing, TLS settings and
 * socket options to a wrapped instance, so that instance holds all real state.
 */
package com.soltatra.kernel.ext.security.fips;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;

import javax.net.ssl.SSLServerSocket;

/**
 * SSL server socket that forwards every call to a wrapped server socket.
 */
class DelegatingSSLServerSocket extends SSLServerSocket {
	/**
	 * Every overridden method reaches this socket. Any inherited method not overridden here acts
	 * on this wrapper's own base socket instead. There is no null check, so a null delegate fails
	 * on first use.
	 */
	private final SSLServerSocket m_delegate;

	public DelegatingSSLServerSocket(SSLServerSocket delegate) throws IOException {
		m_delegate = delegate;
	}

	public String[] getEnabledCipherSuites() {
		return m_delegate.getEnabledCipherSuites();
	}

	public void setEnabledCipherSuites(String[] suites) {
		m_delegate.setEnabledCipherSuites(suites);
	}

	public String[] getSupportedCipherSuites() {
		return m_delegate.getSupportedCipherSuites();
	}

	public String[] getSupportedProtocols() {
		return m_delegate.getSupportedProtocols();
	}

	public String[] getEnabledProtocols() {
		return m_delegate.getEnabledProtocols();
	}

	public void setEnabledProtocols(String[] protocols) {
		m_delegate.setEnabledProtocols(protocols);
	}

	public void setNeedClientAuth(boolean needClientAuth) {
		m_delegate.setNeedClientAuth(needClientAuth);
	}

	public boolean getNeedClientAuth() {
		return m_delegate.getNeedClientAuth();
	}

	public void setWantClientAuth(boolean wantClientAuth) {
		m_delegate.setWantClientAuth(wantClientAuth);
	}

	public boolean getWantClientAuth() {
		return m_delegate.getWantClientAuth();
	}

	public void setUseClientMode(boolean useClientMode) {
		m_delegate.setUseClientMode(useClientMode);
	}

	public boolean getUseClientMode() {
		return m_delegate.getUseClientMode();
	}

	public void setEnableSessionCreation(boolean flag) {
		m_delegate.setEnableSessionCreation(flag);
	}

	public boolean getEnableSessionCreation() {
		return m_delegate.getEnableSessionCreation();
	}

	public void bind(SocketAddress endpoint) throws IOException {
		m_delegate.bind(endpoint);
	}

	public void bind(SocketAddress endpoint, int backlog) throws IOException {
		m_delegate.bind(endpoint, backlog);
	}

	public InetAddress getInetAddress() {
		return m_delegate.getInetAddress();
	}

	public int getLocalPort() {
		return m_delegate.getLocalPort();
	}

	public SocketAddress getLocalSocketAddress() {
		return m_delegate.getLocalSocketAddress();
	}

	/**
	 * Accepted connections come straight from the delegate, so their TLS settings are the ones
	 * configured on it.
	 */
	public Socket accept() throws IOException {
		return m_delegate.accept();
	}

	public void close() throws IOException {
		m_delegate.close();
	}

	public ServerSocketChannel getChannel() {
		return m_delegate.getChannel();
	}

	public boolean isBound() {
		return m_delegate.isBound();
	}

	public boolean isClosed() {
		return m_delegate.isClosed();
	}

	public void setSoTimeout(int timeout) throws SocketException {
		m_delegate.setSoTimeout(timeout);		
	}

	public int getSoTimeout() throws IOException {
		return m_delegate.getSoTimeout();
	}

	public void setReuseAddress(boolean on) throws SocketException {
		m_delegate.setReuseAddress(on);		
	}

	public boolean getReuseAddress() throws SocketException {
		return m_delegate.getReuseAddress();
	}

	@Override
	public String toString() {
		// The delegate's text is returned, so logs show the wrapped socket's details rather than
		// the wrapper's.
		return m_delegate.toString();
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		m_delegate.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() throws SocketException {
		return m_delegate.getReceiveBufferSize();
	}
}
