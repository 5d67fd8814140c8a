// Stand-in for the TE server's sideband, which is not in this source: the server's answer to
// CypherToolkit.createPingRequest (form field ping, over HTTP) and to the agent's certificate
// signing request of CypherToolkitImpl.requestRmiCertAutoSign (form field csr, over HTTPS).
package com.soltatra.space.services.server;

import com.soltatra.cypher.misc.util.PEMUtil;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.ext.security.fips.CypherToolkitImpl;
import com.soltatra.kernel.ext.security.fips.TeFipsConstants;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

class SidebandHandler implements HttpHandler
{
    public void handle(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String ping = field(body, "ping");
        String csr = field(body, "csr");
        try
        {
            if (ping != null)
            {
                // what CypherModuleAdapter.getRmiMode of an agent reads
                Properties pong = new Properties();
                pong.setProperty(TeFipsConstants.LEGACY_RMI_ENABLED,
                        String.valueOf(CypherModuleAdapter.isLegacyRmiEnabled()));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                pong.store(out, "pong");
                reply(exchange, 200, out.toByteArray());
            }
            else if (csr != null && exchange instanceof HttpsExchange)
            {
                // the agent's Authorization hash, built from this server's services passphrase
                // and the form value as sent
                String expected = "Basic " + CypherToolkitImpl.createAuthHash(csr);
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
                {
                    System.out.println("Server: sideband refused a certificate signing request from "
                            + exchange.getRemoteAddress() + ": wrong authorization");
                    reply(exchange, 403, "Certificate signing refused: wrong authorization\n".getBytes());
                    return;
                }
                byte[] pem = PEMUtil.encode(CypherModuleAdapter.getCryptoModule().generateCSResponse(
                        URLDecoder.decode(csr, "UTF-8").getBytes(StandardCharsets.ISO_8859_1)));
                System.out.println("Server: sideband signed a certificate for " + exchange.getRemoteAddress());
                reply(exchange, 200, pem);
            }
            else
            {
                reply(exchange, 400, new byte[0]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    /** The raw (still URL-encoded) value of a form field, or null. */
    private static String field(String body, String name)
    {
        for (String pair : body.split("&"))
        {
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException
    {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0)
        {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
        exchange.close();
    }
}
