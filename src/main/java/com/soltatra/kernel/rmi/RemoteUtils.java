/*
 * Resolves RMI registry locations from the bootstrap configuration: the local registry port, the
 * server host and the server port. Both ports are read once and cached in static fields; the host
 * name is looked up on every call. DEFAULT_PORT and the optional interface address come from
 * ConstUtil, with 9898 and null as fallbacks.
 */
package com.soltatra.kernel.rmi;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;
import com.soltatra.kernel.log.LogUtil;
import com.soltatra.kernel.util.ConstUtil;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

/**
 *
 * Utility class for RMI interaction.
 *
 */
public class RemoteUtils
{
    public static final int     DEFAULT_PORT      = ConstUtil.getInt("tw.services.port", 9898);
    public static final String  USER_SPECIFIED_RMI_HOST = ConstUtil.getString("tw.rpc.interfaceAddr", null);

    private static int sm_localPort;
    private static int sm_serverPort;

    public static Registry getLocalRegistry() throws RemoteException
    {
        // Without a configured interface address, the registry is located on the local host.
        if (USER_SPECIFIED_RMI_HOST == null)
        {
            return LocateRegistry.getRegistry(getLocalServicePort());
        }
        else
        {
            return LocateRegistry.getRegistry(USER_SPECIFIED_RMI_HOST, getLocalServicePort());
        }
    }
    
    public static Registry getServerRegistry() throws RemoteException
    {
        return LocateRegistry.getRegistry(getServerHostname(), getServerServicePort());
    }
    
    public static Registry getRemoteRegistry(String hostname, int port) throws RemoteException
    {
        return LocateRegistry.getRegistry(hostname, port);
    }

    public synchronized static int getLocalServicePort()
    {
        // Zero means "not yet read", so a port that resolves to 0 is looked up again on each call.
        if (sm_localPort == 0)
        {
            sm_localPort = getInt("tw.local.port", DEFAULT_PORT);
        }

        return sm_localPort;
    }
    
    public synchronized static int getServerServicePort()
    {
        if (sm_serverPort == 0)
        {
            sm_serverPort = getInt("tw.server.port", DEFAULT_PORT);
        }

        return sm_serverPort;
    }

    /**
     * Returns the host name or IP address of the server system.
     *
     * @return The host name or IP address as given in the configuration.  If
     *         nothing is given, we assume the server is on the same system.
     */
    public static String getServerHostname()
    {
        return getString("tw.server.host", "localhost");
    }

    private static String getString(String key, String def)
    {
        return getProperties().getProperty(key, def);
    }

    private static int getInt(String key, int def)
    {
        int retval = def;

        try
        {
            // A missing key yields null, and parseInt(null) throws NumberFormatException, as does
            // text like "abc". Either way the exception is only logged and the default is
            // returned, e.g. 9898.
            retval = Integer.parseInt(getProperties().getProperty(key));
        }
        catch (Exception e)
        {
            LogUtil.debug(e);
        }

        return retval;
    }

    private static Properties getProperties()
    {
        return BootstrapAdmin.getConfig();
    }
}
