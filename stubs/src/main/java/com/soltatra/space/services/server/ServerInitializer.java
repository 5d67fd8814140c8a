// Stand-in for the TE server, which is not in this source: ServerLauncher loads this class by
// name once the RMI registry is up. It registers the two services agents bootstrap from, serves
// the codebase jars of ${tw.home}/lib/common over HTTP and the sideband (SidebandHandler) over
// HTTP and, in FIPS mode, HTTPS; nothing more.
package com.soltatra.space.services.server;

import com.soltatra.kernel.bootstrap.Bootstrapable;
import com.soltatra.kernel.bootstrap.BootstrapableProvider;
import com.soltatra.kernel.bootstrap.RmiCodebaseProvider;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.rmi.RemoteUtils;
import com.soltatra.kernel.rmi.ServerRegistry;
import com.soltatra.kernel.util.PropertyExpander;
import com.soltatra.space.bootstrap.rmi.RMIResponseCache;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;

public class ServerInitializer implements Runnable
{
    private static final String JARS_PATH = "/jars/common/";
    private static final String SIDEBAND_PATH = "/sideband";

    public void run()
    {
        try
        {
            ServerRegistry.getInstance().register(RmiCodebaseProvider.class, new CodebaseProvider());
            ServerRegistry.getInstance().register(BootstrapableProvider.class, new KeyBootstrapableProvider());
            System.out.println("Server: services registered on port " + RemoteUtils.getLocalServicePort());

            int port = Integer.getInteger("webserver.http.port", 8080).intValue();
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(port), 0);
            httpServer.createContext(JARS_PATH, new JarHandler(
                    new File(PropertyExpander.expandString("${tw.home}${/}lib${/}common"))));
            httpServer.createContext(SIDEBAND_PATH, new SidebandHandler());
            httpServer.start();
            System.out.println("Server: serving " + JARS_PATH + " on HTTP port " + port);

            if (CypherModuleAdapter.isFipsModeEnabled())
            {
                // with the server's web_cert from its CSP bundle; agents send no certificate
                int httpsPort = Integer.getInteger("webserver.https.port", 443).intValue();
                HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(
                        CypherModuleAdapter.getCryptoModule().createHttpsContext(new TrustManager[0])));
                httpsServer.createContext(SIDEBAND_PATH, new SidebandHandler());
                httpsServer.start();
                System.out.println("Server: serving " + SIDEBAND_PATH + " on HTTPS port " + httpsPort);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Answers the URLs ServerLauncher put in java.rmi.server.codebase.
     */
    static class CodebaseProvider extends UnicastRemoteObject implements RmiCodebaseProvider
    {
        CodebaseProvider() throws RemoteException
        {
            super(RemoteUtils.getLocalServicePort());
        }

        public URL[] getRmiCodebaseUrls() throws RemoteException
        {
            List<URL> urls = new ArrayList<URL>();
            for (String url : System.getProperty("java.rmi.server.codebase", "").trim().split(" +"))
            {
                try
                {
                    if (url.length() > 0)
                        urls.add(new URL(url));
                }
                catch (MalformedURLException e)
                {
                    throw new RemoteException(e.getMessage(), e);
                }
            }
            return urls.toArray(new URL[urls.size()]);
        }
    }

    /**
     * One bootstrapable per key of the comma or space separated list.
     */
    static class KeyBootstrapableProvider extends UnicastRemoteObject implements BootstrapableProvider
    {
        KeyBootstrapableProvider() throws RemoteException
        {
            super(RemoteUtils.getLocalServicePort());
        }

        public Bootstrapable[] getBootstrapables(String keys) throws RemoteException
        {
            List<Bootstrapable> list = new ArrayList<Bootstrapable>();
            for (String key : (keys == null ? "" : keys).split("[,\\s]+"))
            {
                if (key.length() > 0)
                    list.add(new KeyBootstrapable(key));
            }
            System.out.println("Server: handing out bootstrapables " + list);
            return list.toArray(new Bootstrapable[list.size()]);
        }
    }

    /**
     * Runs on the agent and prints its key. Its thread stands for the agent service the key would
     * start: it keeps the agent running until the agent is stopped.
     */
    static class KeyBootstrapable implements Bootstrapable
    {
        private static final long serialVersionUID = 1L;

        private final String m_key;

        KeyBootstrapable(String key)
        {
            m_key = key;
        }

        public void run()
        {
            System.out.println("Bootstrapable run: " + m_key);
            new Thread("Service " + m_key)
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(Long.MAX_VALUE);
                    }
                    catch (InterruptedException e)
                    {
                        // stopped
                    }
                }
            }.start();
        }

        public String toString()
        {
            return m_key;
        }
    }

    /**
     * GET and HEAD of /jars/common/NAME, with the headers RMIResponseCache reads.
     */
    static class JarHandler implements HttpHandler
    {
        private final File m_dir;

        JarHandler(File dir)
        {
            m_dir = dir;
        }

        public void handle(HttpExchange exchange) throws IOException
        {
            String name = exchange.getRequestURI().getPath().substring(JARS_PATH.length());
            File file = new File(m_dir, name);
            if (name.indexOf('/') >= 0 || !file.isFile())
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }

            exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
            exchange.getResponseHeaders().set("Last-Modified", RMIResponseCache.convertTimeStamp(file.lastModified()));
            exchange.getResponseHeaders().set(RMIResponseCache.CACHEABLE_PATH_HEADER, "jars/common/" + name);
            exchange.getResponseHeaders().set(RMIResponseCache.CACHEABLE_MD5_HEADER, RMIResponseCache.calcMD5Hash(file));
            if ("HEAD".equals(exchange.getRequestMethod()))
            {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                exchange.sendResponseHeaders(200, -1);
            }
            else
            {
                exchange.sendResponseHeaders(200, file.length());
                OutputStream out = exchange.getResponseBody();
                Files.copy(file.toPath(), out);
                out.close();
            }
            exchange.close();
        }
    }
}
