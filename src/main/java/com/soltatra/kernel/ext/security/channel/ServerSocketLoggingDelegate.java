/*
 * Wraps an existing server socket so that every forwarded call is written to the SocketLogEmitter
 * singleton as it reaches the wrapped socket. Each record is prefixed with an identifier built
 * once from the wrapped socket's hash, port and address. Accepted connections are returned wrapped
 * in SocketLoggingDelegate so their traffic is logged under their own names. Only the overridden
 * methods reach the wrapped socket; inherited ones act on this object's own unbound ServerSocket
 * state.
 */
package com.soltatra.kernel.ext.security.channel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;

/**
 *
 * Socket Delegate object that logs all server socket methods
 */
public class ServerSocketLoggingDelegate extends ServerSocket
{
    private ServerSocket m_serverSocket;
    private String m_identifier;

    private void record( String string )
    {
        SocketLogEmitter.getInstance().record(m_identifier + "," + string);
    }

    public ServerSocketLoggingDelegate( ServerSocket serverSocket )
        throws IOException
    {
        m_serverSocket = serverSocket;
        // The identifier must not contain a comma, because the emitter splits records on commas
        // and takes the second field as the socket's name. Port and address are read straight from
        // the wrapped socket, which keeps those reads out of the log.
        m_identifier = "serverSocket$" + serverSocket.hashCode() + ":" +
            serverSocket.getLocalPort() + ":" +
            serverSocket.getInetAddress();
        // This new record must be the first one logged for the identifier, because in summary mode
        // the emitter discards records for names it has not first seen with new.
        record(SocketLogEmitter.New);
    }

	public int getLocalPort()
	{
        int port = m_serverSocket.getLocalPort();

        record(SocketLogEmitter.GetLocalPort + "," + port);

		return port;
	}

    public synchronized int getReceiveBufferSize()
        throws SocketException
    {
        int bufferSize = m_serverSocket.getReceiveBufferSize();
        record("getReceiveBufferSize," + bufferSize);
        return bufferSize;
    }

    public synchronized int getSoTimeout()
        throws IOException
    {
        int soTimeout = m_serverSocket.getSoTimeout();
        record(SocketLogEmitter.GetSoTimeout + "," + soTimeout);
        return soTimeout;
    }

    public void close()
        throws IOException
    {
        // Recorded before closing so the close line is written even if close throws; in summary
        // mode it triggers the per-socket summary.
        record(SocketLogEmitter.Close);
        m_serverSocket.close();
    }

    public boolean getReuseAddress()
        throws SocketException
    {
        boolean reuseAddress = m_serverSocket.getReuseAddress();
        record("getReuseAddress, " + reuseAddress);
        return reuseAddress;
    }

    public boolean isBound()
    {
        boolean bound = m_serverSocket.isBound();
        record("isBound," + bound);
        return bound;
    }

    public boolean isClosed()
    {
        boolean closed = m_serverSocket.isClosed();
        record("isClosed," + closed);
        return closed;
    }

    public synchronized void setReceiveBufferSize(int size)
        throws SocketException
    {
        record("setReceiveBufferSize," + size);
        m_serverSocket.setReceiveBufferSize(size);
    }

    public synchronized void setSoTimeout(int timeout)
        throws SocketException
    {
        record("setSoTimeout," + timeout);
        m_serverSocket.setSoTimeout(timeout);
    }

    public void setReuseAddress(boolean on)
        throws SocketException
    {
        record("setReuseAddress," + on);
        m_serverSocket.setReuseAddress(on);
    }

    public String toString()
    {
        return m_serverSocket.toString();
    }

    public InetAddress getInetAddress()
    {
        InetAddress inetAddress = m_serverSocket.getInetAddress();
        record("getInetAddress," + inetAddress);
        return inetAddress;
    }

    public Socket accept()
        throws IOException
    {
        Socket socket = m_serverSocket.accept();
        // The accepted socket is logged under this server socket's name and then wrapped, so its
        // own records begin under its own identifier.
        record(SocketLogEmitter.Accept + ",socket$" + socket.hashCode() + ":"
            + socket.getPort() + ":" + socket.getInetAddress());
        return new SocketLoggingDelegate(socket);
    }

    public SocketAddress getLocalSocketAddress()
    {
        SocketAddress localSocketAddress = m_serverSocket.getLocalSocketAddress();
        record("getLocalSocketAddress," + localSocketAddress);
        return localSocketAddress;
    }

    public void bind(SocketAddress endpoint)
        throws IOException
    {
        record("bind");
        m_serverSocket.bind(endpoint);
    }

    public void bind(SocketAddress endpoint, int backlog)
        throws IOException
    {
        record("bind");
        m_serverSocket.bind(endpoint, backlog);
    }

    public ServerSocketChannel getChannel()
    {
        ServerSocketChannel serversocketChannel = m_serverSocket.getChannel();
        record("getChannel," + serversocketChannel);
        return serversocketChannel;
    }
}
