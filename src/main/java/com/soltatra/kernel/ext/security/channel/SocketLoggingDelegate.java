/*
 * Wraps an existing Socket and logs each overridden call through SocketLogEmitter while delegating
 * it to the wrapped socket m_socket. Every record carries an identifier fixed in the constructor,
 * and the input and output streams handed out are wrapped in logging delegates that share it, so
 * socket and stream records can be matched. Setters, connect, bind, shutdown and close log first
 * and then delegate, so their record appears even if the call throws; getters delegate first and
 * log the value returned. Only methods overridden here reach m_socket; this code never connects
 * the Socket it extends.
 */
package com.soltatra.kernel.ext.security.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * This class wraps sockets and echos all socket activity to the log
 */
public class SocketLoggingDelegate extends Socket
{

    /**
     * Every record is sent as the identifier, a comma, then the event text, which usually holds
     * the method name and its argument or result.
     */
    private void record(String str)
    {
        SocketLogEmitter.getInstance().record(m_identifier + "," + str);
    }
    /**
     * Construct delegate that wrapps an existing socket
     * @param s socket to wrap
     */
    public SocketLoggingDelegate(Socket s)
    {
        // m_socket must be assigned before the identifier below reads it; a null s fails here with
        // a NullPointerException.
        m_socket = s;
        // Built once from the wrapped socket's hash code, remote port and remote address; for a
        // socket not yet connected getPort gives 0 and getInetAddress null, e.g.
        // "socket$12345:0:null", and a later connect does not update it.
        m_identifier = "socket$" + m_socket.hashCode() + ":" +m_socket.getPort()
                + ":" + m_socket.getInetAddress();
        // Logs the wrapping itself, so each delegate's records begin with a "new" entry.
        record("new");
    }

    /**
     * Records before closing, so the "close" entry is written even if the wrapped close throws.
     */
    @Override
    public void close() throws IOException
    {
        record("close");
        m_socket.close();
    }

    @Override
    public int getLocalPort(){
        int port = m_socket.getLocalPort();
        record("getLocalPort," + port);
        return port;
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException{
        record("connect," + endpoint + "::" + timeout);
        m_socket.connect(endpoint, timeout);
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException{
        record("connect," + endpoint);
        m_socket.connect(endpoint);
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException{
        record("bind,"+ bindpoint);
        m_socket.bind(bindpoint);
    }

    @Override
    public SocketChannel getChannel(){
        SocketChannel channel = m_socket.getChannel();
        record("getChannel," + channel);
        return channel;
    }

    @Override
    public SocketAddress getRemoteSocketAddress(){
        SocketAddress addr = m_socket.getRemoteSocketAddress();
        record("getRemoteSocketAddress, " + addr);
        return addr;
    }

    @Override
    public SocketAddress getLocalSocketAddress(){
        SocketAddress addr = m_socket.getLocalSocketAddress();
        record("getLocalSocketAddress," + addr);
        return addr;
    }

    @Override
    public InetAddress getLocalAddress(){
        InetAddress addr = m_socket.getLocalAddress();
        record("getLocalAddress," + addr);
        return addr;
    }
    @Override
    public InetAddress getInetAddress()
    {
        InetAddress addr = m_socket.getInetAddress();
        record("getInetAddress,"+ addr);
        return addr;
    }

    /**
     * Forwarded without a record, so putting this delegate into a string or log message does not
     * add entries of its own.
     */
    @Override
    public String toString()
    {
        return m_socket.toString();
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // The logging stream is created on the first call and the same instance is returned
        // afterwards, while the "getOutputStream" record is still written on every call; if the
        // wrapped getOutputStream throws, nothing is cached and nothing is recorded.
        if (m_outputStream == null)
        {
            // Passing m_identifier lets the stream delegate tag its records with the same socket
            // identity.
            m_outputStream = new OutputStreamLoggingDelegate(m_identifier,
                        m_socket.getOutputStream());
        }

        record("getOutputStream");

        return m_outputStream;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // Mirrors getOutputStream: one InputStreamLoggingDelegate is created lazily and reused,
        // and each call is recorded.
        if (m_inputStream == null)
        {
            m_inputStream = new InputStreamLoggingDelegate(m_identifier,
                        m_socket.getInputStream());
        }

        record("getInputStream");

        return m_inputStream;
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException
    {
        record("setSoLinger," + on + ":" + linger);
        m_socket.setSoLinger(on, linger);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException
    {
        record("setTcpNoDelay," + on);
        m_socket.setTcpNoDelay(on);

    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException
    {
        record("setReuseAddress," + on);
        m_socket.setReuseAddress(on);

    }

    @Override
    public void setOOBInline(boolean on) throws SocketException
    {
        record("setOOBInline," + on);
        m_socket.setOOBInline(on);

    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException
    {
        record("setKeepAlive," + on);
        m_socket.setKeepAlive(on);
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException
    {
        record("setTrafficClass,"+ tc);
        m_socket.setTrafficClass(tc);

    }

    /**
     * These methods are synchronized on the delegate itself, not on m_socket, so they serialize
     * only calls made through this wrapper.
     */
    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException
    {
        record("setSoTimeout,"+ timeout);
        m_socket.setSoTimeout(timeout);

    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException
    {
        record("setSendBufferSize,"+ size);
        m_socket.setSendBufferSize(size);

    }

    @Override
    public synchronized void setReceiveBufferSize(int size)
            throws SocketException
    {
        record("setReceiveBufferSize,"+ size);
        m_socket.setReceiveBufferSize(size);

    }

    @Override
    public void sendUrgentData(int data) throws IOException
    {
        record("sendUrgentData,"+ data);
        m_socket.sendUrgentData(data);

    }

    @Override
    public boolean isOutputShutdown()
    {
        boolean isshut = m_socket.isOutputShutdown();
        record("isOutputShutdown,"+ isshut);
        return isshut;
    }

    @Override
    public boolean isInputShutdown()
    {
        boolean isshut = m_socket.isInputShutdown();
        record("isInputShutdown,"+ isshut);
        return isshut;
    }

    @Override
    public boolean isConnected()
    {
        boolean con = m_socket.isConnected();
        record("isConnected," + con);
        return con;
    }

    @Override
    public boolean isClosed()
    {
        boolean closed = m_socket.isClosed();
        record("isClosed," + closed);
        return closed;
    }

    @Override
    public boolean isBound()
    {
        boolean isb = m_socket.isBound();
        record("isBounbd," +isb);
        return isb;
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException
    {
        boolean tcp = m_socket.getTcpNoDelay();
        record("getTcpNoDelay," + tcp);
        return tcp;
    }

    @Override
    public boolean getReuseAddress() throws SocketException
    {
        boolean reuseAddress = m_socket.getReuseAddress();
        record("getReuseAddress,"+ reuseAddress);
        return reuseAddress;
    }

    @Override
    public boolean getOOBInline() throws SocketException
    {
        boolean inline = m_socket.getOOBInline();
        record("getOOBInline,"+ inline);
        return inline;
    }

    @Override
    public boolean getKeepAlive() throws SocketException
    {
        boolean keep = m_socket.getKeepAlive();
        record("getKeepAlive,"+ keep);
        return keep;
    }

    @Override
    public void shutdownOutput() throws IOException
    {
        record("shutdownOutput");
        m_socket.shutdownOutput();
    }

    @Override
    public void shutdownInput() throws IOException
    {
        record("shutdownInput");
        m_socket.shutdownInput();
    }

    @Override
    public int getTrafficClass() throws SocketException
    {
        int tc = m_socket.getTrafficClass();
        record("getTrafficClass,"+ tc );
        return tc;
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException
    {
        int so = m_socket.getSoTimeout();
        record("getSoTimeout,"+ so );
        return so;
    }

    @Override
    public int getSoLinger() throws SocketException
    {
        int sl =  m_socket.getSoLinger();
        record("getSoLinger,"+ sl);
        return sl;
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException
    {
        int sb = m_socket.getSendBufferSize();
        record("getSendBufferSize,"+ sb);
        return sb;
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException
    {
        int rb = m_socket.getReceiveBufferSize();
        record("getReceiveBufferSize,"+ rb);
        return rb;
    }

    @Override
    public int getPort()
    {
        int port = m_socket.getPort();
        record("getPort," + port);
        return port;
}

    /**
     * Cached stream delegates, null until the first getOutputStream or getInputStream call.
     */
    private OutputStream m_outputStream;
    private InputStream m_inputStream;
    /**
     * Set once in the constructor and placed in front of every record.
     */
    private String m_identifier;


    /**
     * The wrapped socket that receives every overridden call; it is package-private, so code in
     * this package can use it directly without any record.
     */
    Socket m_socket;
}
