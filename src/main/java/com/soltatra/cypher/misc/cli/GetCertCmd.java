/*
 * Connects over TLS to the host and port given as the first two arguments, completes the
 * handshake, and prints the server's certificate chain as PEM text on standard output. Any
 * connection, parse or handshake failure is reported on standard error with status 1. The socket
 * is closed on every path. SocketEater is a separate thread that copies everything read from a
 * socket to standard output until end of stream, then closes its reader and the socket.
 */
package com.soltatra.cypher.misc.cli;

import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.PEMUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class GetCertCmd extends Command {

    @Override
    public int exec(String cmd, String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("You must specify the host and port!");
            return 1;
        }
        // accept whatever chain the server presents: the point is to see it
        TrustManager acceptAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLSocket socket = null;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { acceptAll }, null);
            // A non-numeric port makes Integer.parseInt throw NumberFormatException. The catch
            // below turns that into the error message and status 1.
            socket = (SSLSocket) context.getSocketFactory().createSocket(args[0], Integer.parseInt(args[1]));
            // The handshake is started explicitly so that the session holds the peer certificates
            // before they are read.
            socket.startHandshake();
            // The session returns a Certificate[], while the chain is needed typed as an
            // X509Certificate[].
            X509Certificate[] chain = CypherUtil.convertArrayType(X509Certificate.class,
                    socket.getSession().getPeerCertificates());
            // PEM output is ASCII text, so the encoded bytes are decoded as US-ASCII and printed
            // without an added newline.
            System.out.print(new String(PEMUtil.encode(chain), "US-ASCII"));
            return 0;
        } catch (Exception e) {
            System.err.println("Unable to get the certificate chain of " + args[0] + ":" + args[1] + ": " + e);
            return 1;
        } finally {
            if (socket != null) {
                // Runs on both return paths. An exception from close itself would propagate out of
                // exec.
                socket.close();
            }
        }
    }

    public static class SocketEater extends Thread {

        /**
         * Owned by this thread and closed when run finishes, whether reading ended normally or
         * with an exception.
         */
        private Socket m_socket;

        public SocketEater(Socket ss) {
            m_socket = ss;
        }

        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(
                        m_socket.getInputStream()));
                int achar = -1;
                // Reads one character at a time until read returns -1 at end of stream, echoing
                // each character immediately.
                while ((achar = reader.read()) >= 0) {
                    System.out.print((char) achar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Close failures are swallowed so that the socket close below still runs.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        // eat this
                    }
                }
                if (m_socket != null) {
                    try {
                        m_socket.close();
                    } catch (Exception e) {
                        // eat this too
                    }
                }
            }
        }
    }
}
