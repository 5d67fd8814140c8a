/*
 * Creates an RMI registry inside this JVM and exposes it as a Registry that can be started and
 * stopped as a Launchable. Every Registry call is forwarded unchanged to the created registry. The
 * registry is unexported on close or shutdown, at most once, guarded by the closed flag. The
 * no-argument constructor takes its port from RemoteUtils configuration; the port constructor
 * treats 0 as "pick a free port".
 */
package com.soltatra.kernel.rmi;

import com.soltatra.kernel.util.Launchable;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class CloseableRegistry implements Registry, Launchable
{
	private final int m_port;
	private final Registry m_registry;
	private boolean m_closed;

    /**
     *
     * @see LocateRegistry#createRegistry(int port)
     */
    public CloseableRegistry() throws RemoteException
    {
		m_port = RemoteUtils.getLocalServicePort();
		m_registry = LocateRegistry.createRegistry(m_port);
		m_closed = false;
    }

    /**
	 * @see LocateRegistry#createRegistry(int port)
     */
    public CloseableRegistry(int port) throws IOException
    {
		// For port 0, getEphemeralPort binds a throwaway ServerSocket to 0, reads the port the
		// system assigned (say 51234), and closes it. The registry is then created on 51234, and
		// getPort reports that number rather than 0.
		m_port = (port == 0 ? getEphemeralPort() : port);
		m_registry = LocateRegistry.createRegistry(m_port);
		m_closed = false;
    }

    public void startup() throws Exception
    {
        // do nothing
    }

    public void shutdown() throws Exception
    {
        close();
    }

	public int getPort()
    {
      	return m_port;
    }

	public void bind(String name, Remote obj) throws AlreadyBoundException, RemoteException
    {
    	m_registry.bind(name, obj);
    }

	public void unbind(String name) throws RemoteException, NotBoundException, AccessException
    {
    	m_registry.unbind(name);
    }

	public void rebind(String name, Remote obj) throws RemoteException, AccessException
    {
    	m_registry.rebind(name, obj);
    }

	public String[] list() throws RemoteException, AccessException
    {
    	return m_registry.list();
    }

	public Remote lookup(String name) throws AccessException, NotBoundException, RemoteException
    {
		return m_registry.lookup(name);
    }

	public void close() throws IOException
    {
		// A second close or shutdown returns here instead of unexporting again, which would throw
		// NoSuchObjectException.
		if (m_closed)
        {
			return;
		}
    	m_closed = true;
    	// Passing true unexports the registry even if calls into it are still in progress.
    	UnicastRemoteObject.unexportObject(m_registry, true);
    }

    private static int getEphemeralPort() throws IOException
    {
		ServerSocket socket = new ServerSocket(0);
		int ephemeralPort = socket.getLocalPort();
		socket.close();
		return ephemeralPort;
	}
}
