/*
 * Remote lookup that returns start-up tasks for a keys string; every call may fail with
 * RemoteException.
 */
package com.soltatra.kernel.bootstrap;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Server service, bound under this interface's name, that hands out the bootstrapables named by
 * the agent's space.bootstrapables.
 */
public interface BootstrapableProvider extends Remote
{
    public Bootstrapable[] getBootstrapables(String keys) throws RemoteException;
}
