/*
 * Singleton that hands out remote services by interface, backed by the server's RMI registry under
 * the interface's class name. getService first checks the cache. A cache entry is either a Remote
 * stored strongly by register, or a dynamic proxy held through a WeakReference. On a miss it
 * builds a proxy whose SmartHandler looks up the real stub, retrying the lookup. When a call
 * through the proxy fails, the handler looks the stub up again and repeats the call once for
 * stale-connection errors. In testing mode (Dbg.TESTING) the RMI registry is never touched and
 * only explicitly registered services resolve.
 */
package com.soltatra.kernel.rmi;

import com.soltatra.kernel.util.Dbg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.UnmarshalException;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

public class ServerRegistry
{
    /**
     * Setting the system property tw.registry.noCache to true makes every getService call build a
     * proxy and do a fresh registry lookup.
     */
    private static final boolean   NO_CACHE          = Boolean.getBoolean("tw.registry.noCache");
    private static final ServerRegistry   sm_instance = new ServerRegistry();

    public static ServerRegistry getInstance()
    {
        return sm_instance;
    }

    private ServerRegistry()
    {
    }

    /**
     * Keyed by interface Class; values are a Remote from register or a WeakReference to a proxy.
     * Access is guarded by the synchronized instance methods.
     */
    private Map    m_serviceByInterface = new HashMap();
    /**
     * Shared by all callers and filled lazily by getRegistry.
     */
    private static Registry sm_registry;


    @SuppressWarnings("unchecked")
    public synchronized Object getService(Class type) throws RemoteException
    {
        try
        {
            Object serviceRef = m_serviceByInterface.get(type);
            if (serviceRef != null)
            {
                // the value could be of type Reference (indirected
                // through a WeakReference) or a direct reference to a
                // Remote object.  if the value is a Remote object,
                // just return it.
                if (serviceRef instanceof Remote)
                {
                    return serviceRef;
                }

                // If the proxy has been garbage collected, get returns null and a new proxy is
                // built below.
                Object service = ((Reference)serviceRef).get();
                if (service != null)
                {
                    return service;
                }
            }

            // In testing mode, services must be registered explicitly.
            if(Dbg.TESTING)
            {
                throw new NotBoundException("Service not bound: " + type.getName());
            }

            SmartHandler handler = new SmartHandler(type);
            // The lookup runs before the proxy exists, so a missing or unreachable service fails
            // here as a RemoteException rather than on the first method call.
            handler.reloadWrapped();
            Object service = Proxy.newProxyInstance(type.getClassLoader(),
                                                    new Class[] { type },
                                                    handler);
            if (!NO_CACHE)
            {
                // cache the proxy weakly so it can be collected when unused
                m_serviceByInterface.put(type, new WeakReference(service));
            }

            return service;
        }
        catch (RemoteException e)
        {
            // RemoteException is a good and proper exception, rethrow it
            throw e;
        }
        catch (Exception e)
        {
            // All bets are off when it comes to other exceptions please wrap them. 
            throw new RemoteException(e.getMessage(), e);
        }
    }
    
    @SuppressWarnings("unchecked")
    public synchronized void register(Class type, Remote service) throws RemoteException
    {
        if (!Dbg.TESTING)
        {
            try
            {
                // rebind replaces any existing binding under the same name instead of failing.
                getRegistry().rebind(type.getName(), service);
            }
            catch (UnknownHostException e)
            {
                throw new RuntimeException (
                        "The value of tw.server.host is set to a hostname "
                            + "that cannot be resolved: "
                            + RemoteUtils.getServerHostname(),
                        e);
            }
        }    
        // The service is cached strongly, so later getService calls return this object itself
        // rather than a proxy.
        m_serviceByInterface.put(type, service);
    }
    
    @SuppressWarnings("unchecked")
    public synchronized void unregister(Class type) throws RemoteException
    {
        if (!Dbg.TESTING)
        {
            try
            {
                // If unbind throws any RemoteException other than NotBoundException, the local
                // cache entry below is left in place.
                getRegistry().unbind(type.getName());
            }
            catch (NotBoundException e)
            {
                // no big deal, just means it was never registered anywhere
            }
        }    
        m_serviceByInterface.remove(type);
    }

    private static synchronized Registry getRegistry() throws RemoteException
    {
        // The first registry located is kept for the JVM's lifetime, so later changes to the
        // server host or port are not picked up.
        if (sm_registry == null)
        {
            sm_registry = RemoteUtils.getServerRegistry();
        }

        return sm_registry;
    }

    private static class SmartHandler implements InvocationHandler
    {
        @SuppressWarnings("unchecked")
        private Class  m_type;
        /**
         * Current stub from the registry, replaced by reloadWrapped; writes and reads are
         * synchronized on the handler.
         */
        private Object m_wrapped;

        @SuppressWarnings("unchecked")
        public SmartHandler(Class type) throws RemoteException
        {
            m_type = type;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            return invokeMethod(method, args, true);
        }

        private Object invokeMethod(Method method, Object[] args, boolean retry) throws Throwable
        {
            try
            {
                Object wrapped;
                synchronized (this)
                {
                    // Only the field read is locked, so a slow remote call does not block another
                    // thread's reloadWrapped.
                    wrapped = m_wrapped;
                }

                return method.invoke(wrapped, args);
            }
            catch (Throwable e)
            {
                Throwable realThrowable = e;

                // Method.invoke wraps the target's exception in InvocationTargetException.
                // Unwrapping it lets callers see the remote method's own exception.
                if (e instanceof InvocationTargetException && e.getCause() != null)
                {
                    realThrowable = e.getCause();
                }

                // The stub is reloaded after any first-attempt failure, even one that is not
                // retried, so the next call uses a fresh lookup. A RemoteException from the reload
                // replaces the original error.
                if (retry)
                {
                    reloadWrapped();
                }

                if (retry && shouldRetryOn(realThrowable))
                {
                    // Passing false caps each call at two invocations.
                    return invokeMethod(method, args, false);
                }
                else
                {
                    throw realThrowable;
                }
            }
        }
        
        private synchronized void reloadWrapped() throws RemoteException
        {
            try
            {
                // Attempts run for i = 0 to 3: up to four lookups with three 500 ms pauses, about
                // 1.5 s, before the last exception is thrown.
                for (int i = 0; true; i++)
                {
                    try
                    {
                        m_wrapped = getWrapped();
                        break;
                    }
                    catch (RemoteException e)
                    {
                        if (i == 3)
                        {
                            throw e;
                        }
                        Thread.sleep(500);
                   }
                   catch (RuntimeException e)
                   {
                       if (i == 3)
                       {
                           throw e;
                       }
                       Thread.sleep(500);
                   }
                }
            }
            catch (InterruptedException e)
            {
                System.err.println("ServerRegistry: Thread interrupted, "
                                   + "could not get wrapped object of type "
                                   + m_type);
                
                // Restores the interrupt flag. m_wrapped keeps whatever value it held before, so
                // the caller gets the failure rather than a proxy without a target.
                Thread.currentThread().interrupt();
                throw new RemoteException("Thread interrupted while getting " + m_type, e);
            }
        }

        private Remote getWrapped() throws RemoteException
        {
            try
            {
                return getRegistry().lookup(m_type.getName());
            }
            catch (Exception e)
            {
                // Wrapping NotBoundException and other failures as RemoteException makes
                // reloadWrapped retry them as well.
                throw new RemoteException(e.getMessage(), e);
            }
        }

        private boolean shouldRetryOn(Throwable e)
        {
            if (e instanceof UnmarshalException)
            {
                // An UnmarshalException is retried only when its message contains "return header"
                // and its printed stack trace contains "releaseOutputStream".
                if (e.getMessage().indexOf("return header") == -1)
                {
                    return false;
                }

                StringWriter swriter = new StringWriter();
                PrintWriter pwriter = new PrintWriter(swriter);
                e.printStackTrace(pwriter);
                return swriter.getBuffer().indexOf("releaseOutputStream") != -1;
            }

            // NoSuchObjectException means the remote object no longer exists in the server JVM, so
            // a fresh lookup can succeed.
            return e instanceof NoSuchObjectException || 
                   e instanceof MarshalException;
        }
    }
}
