/*
 * Checks AgentProxySelector's choice between the SOCKS proxy and a direct connection, which
 * depends on the tw.server.host entry of the shared BootstrapAdmin configuration. The test edits
 * that shared Properties object in place. It restores the old value, or removes the key if there
 * was none, in a finally block.
 */
package com.soltatra.space.bootstrap.proxy;

import static org.junit.Assert.assertEquals;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class AgentProxySelectorTest
{
    /**
     * Connections to the server host (tw.server.host of agent.properties) go through the SOCKS
     * proxy; those to this machine or to other hosts do not.
     */
    @Test
    public void serverHostThroughSocksOthersNot() throws Exception
    {
        Properties config = BootstrapAdmin.getConfig();
        String old = config.getProperty("tw.server.host");
        config.setProperty("tw.server.host", "te-server.invalid"); // resolves nowhere, so not local
        try
        {
            // The same unresolved address is given to the selector and used in the expected list,
            // so the equality checks below compare like with like.
            InetSocketAddress address = InetSocketAddress.createUnresolved("localhost", 1080);
            AgentProxySelector selector = new AgentProxySelector(null, address);
            List<Proxy> socks = Collections.singletonList(new Proxy(Proxy.Type.SOCKS, address));
            List<Proxy> direct = Collections.singletonList(Proxy.NO_PROXY);

            // A raw socket URI and an HTTPS URI to the server host both go through SOCKS, so only
            // the host decides, not the scheme or the port.
            assertEquals(socks, selector.select(new URI("socket://te-server.invalid:9898")));
            assertEquals(socks, selector.select(new URI("https://te-server.invalid:8443/sideband")));
            assertEquals(direct, selector.select(new URI("socket://other-host.invalid:9898")));
            // localhost is reached directly, even though the proxy address itself names localhost.
            assertEquals(direct, selector.select(new URI("socket://localhost:9898")));
        }
        finally
        {
            if (old == null)
                config.remove("tw.server.host");
            else
                config.setProperty("tw.server.host", old);
        }
    }
}
