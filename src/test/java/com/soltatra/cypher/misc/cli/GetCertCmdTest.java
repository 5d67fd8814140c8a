/*
 * Starts a TLS server on the loopback interface that presents a freshly generated certificate. It
 * runs GetCertCmd against that server with standard output captured, then decodes the printed PEM
 * and compares it with the server's certificate. The same finally that restores System.out also
 * closes the server socket, which ends the accept thread if it is still waiting.
 */
package com.soltatra.cypher.misc.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.PEMUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class GetCertCmdTest {

    @Test
    public void printsTheChainALocalTlsServerPresents() throws Exception {
        CypherUtil.validateProviderConfiguration();
        KeyPair kp = CertGenUtils.generateRSAKeyPair();
        X509Certificate serverCert = CertGenUtils.genCert(kp, "CN=localhost")[0];
        KeyStore ks = KeyStore.getInstance("pkcs12");
        ks.load(null, null);
        // The key is stored under "pw", which kmf.init must repeat to unlock it.
        ks.setKeyEntry("server", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { serverCert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pw".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server needs only its own
        // key.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks any free port, read back with getLocalPort; a backlog of 1 is enough for
        // the single connection.
        final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1,
                InetAddress.getLoopbackAddress());
        Thread accept = new Thread() {
            public void run() {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                    // Waits for the client to send or close, keeping the connection open while the
                    // client finishes its side of the handshake.
                    s.getInputStream().read();
                } catch (Exception e) {
                    // the client closes after the handshake
                }
            }
        };
        accept.start();

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        int rc;
        try {
            rc = new GetCertCmd().exec("getcert", new String[] { "localhost", "" + server.getLocalPort() });
        } finally {
            System.setOut(out);
            server.close();
        }
        assertEquals(0, rc);
        X509Certificate[] printed = PEMUtil.decodeX509CertificateArray(buf.toByteArray());
        assertEquals(1, printed.length);
        assertArrayEquals(serverCert.getEncoded(), printed[0].getEncoded());
    }

    @Test
    public void missingPortIsAnArgumentError() throws Exception {
        // With a host but no port, exec returns 1 instead of throwing.
        assertEquals(1, new GetCertCmd().exec("getcert", new String[] { "localhost" }));
    }
}
