/*
 * Remote call returning the URLs of codebase jars; like any RMI method it can throw
 * RemoteException.
 */
package com.soltatra.kernel.bootstrap;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Server service, bound under this interface's name, that tells agents where the server's codebase
 * jars are served.
 */
public interface RmiCodebaseProvider extends Remote
{
    public URL[] getRmiCodebaseUrls() throws RemoteException;
}
