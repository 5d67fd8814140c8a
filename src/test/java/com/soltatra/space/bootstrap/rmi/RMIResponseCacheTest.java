/*
 * Checks that RMIResponseCache, installed as the JVM-wide ResponseCache, stores a fetched jar
 * under data/rmicache of tw.home and serves it again while the server's MD5 header still matches.
 * A local HttpServer plays the server. It sets the cache path and MD5 headers on every response,
 * answers HEAD with headers only and counts the GETs in m_gets. The previous ResponseCache is put
 * back in a finally block.
 */
package com.soltatra.space.bootstrap.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltatra.test.RestoreSystemProperty;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RMIResponseCacheTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final RestoreSystemProperty twHome = new RestoreSystemProperty("tw.home");

    /**
     * m_gets counts the GET requests, which are full downloads. HEAD requests are not counted.
     */
    private final AtomicInteger m_gets = new AtomicInteger();

    @Test
    public void servesFromCacheWhileTheMd5HeaderMatches() throws Exception
    {
        final File jar = tmp.newFile("a.jar");
        Files.write(jar.toPath(), "first".getBytes());
        final File home = tmp.newFolder("home");

        // a server that names a cache path and the MD5 of what it serves, like the TE server
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/jars/common/", exchange -> {
            exchange.getResponseHeaders().set(RMIResponseCache.CACHEABLE_PATH_HEADER, "jars/common/a.jar");
            // The MD5 is recomputed from the file on every request, so rewriting the file changes
            // the header at once.
            exchange.getResponseHeaders().set(RMIResponseCache.CACHEABLE_MD5_HEADER, RMIResponseCache.calcMD5Hash(jar));
            if ("HEAD".equals(exchange.getRequestMethod()))
            {
                // A length of -1 sends no body, as a reply to HEAD needs.
                exchange.sendResponseHeaders(200, -1);
            }
            else
            {
                m_gets.incrementAndGet();
                byte[] body = Files.readAllBytes(jar.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The server was bound to port 0, so the URL uses the port it actually got.
        URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/jars/common/a.jar");

        ResponseCache previous = ResponseCache.getDefault();
        System.setProperty("tw.home", home.getPath());
        try
        {
            // setDefault applies to the whole JVM, so every URL read below goes through this
            // cache.
            ResponseCache.setDefault(new RMIResponseCache());
            assertEquals("first", read(url));                  // miss: fetched and stored
            assertEquals(1, m_gets.get());
            // The stored copy sits at the CACHEABLE_PATH_HEADER value, resolved under
            // data/rmicache of tw.home.
            assertTrue(new File(home, "data/rmicache/jars/common/a.jar").isFile());
            assertEquals("first", read(url));                  // hit: only the HEAD went out
            assertEquals(1, m_gets.get());

            Files.write(jar.toPath(), "second".getBytes());    // new MD5 on the server
            assertEquals("second", read(url));                 // miss again
            // One more GET brings the total to 2. The fourth read is a hit again and leaves the
            // count at 2.
            assertEquals(2, m_gets.get());
            assertEquals("second", read(url));
            assertEquals(2, m_gets.get());
        }
        finally
        {
            ResponseCache.setDefault(previous);
            server.stop(0);
        }
    }

    private static String read(URL url) throws Exception
    {
        try (InputStream in = url.openStream())
        {
            // readAllBytes reads to the end of the stream, and the bytes become a String in the
            // default charset, which is enough for these ASCII bodies.
            return new String(in.readAllBytes());
        }
    }
}
