/*
 * Checks a TLS peer by reading the common name from the first certificate of the session. It then
 * tests whether that name is among the names and addresses the requested hostname resolves to.
 * Resolution is recursive: each host name, address and canonical name found is resolved again, and
 * a loopback result pulls in every local interface address. Result sets are cached per hostname in
 * a static map shared by all instances and guarded by synchronizing on it.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.fips.asn1.x509.X509NameTokenizer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier for the sideband. Accepts the peer when the common name
 * of its certificate is one of the names or addresses the hostname resolves to.
 */
class FipsHostnameVerifier 
    implements HostnameVerifier
{
    private static final Logger LOG = Logger.getLogger(FipsHostnameVerifier.class.getName()); 
    /**
     * The cache is keyed by the hostname passed to verify; entries are only ever added, never
     * removed, by the code here.
     */
    private static final Map<String, Set<String>> sm_resolved;
    static {
        sm_resolved = new HashMap<String, Set<String>>();
    }
    
    public boolean verify(String hostname, SSLSession session)
    {
        try {
            String cn = getCN(session.getPeerCertificates());
            // Peers whose common name is missing or blank are rejected before any lookup.
            if (cn == null || cn.trim().length() < 1) {
                return false;
            }
            Set<String> legals;
            // The lock is held across DNS lookups, so concurrent verifications wait for a slow
            // resolution instead of repeating it.
            synchronized (sm_resolved) {
                legals = sm_resolved.get(hostname);
                if (legals == null) {
                    legals = new HashSet<String>();
                    resolveAddresses(legals, hostname);
                    // a name that did not resolve is looked up again next time
                    if (legals.size() > 1) {
                        sm_resolved.put(hostname, legals);
                    }
                }
            }
            return legals.contains(cn);
        }
        catch (SSLPeerUnverifiedException e) {
            // SSLPeerUnverifiedException is an IOException subtype; both are logged and end in
            // rejection.
            LOG.log(Level.WARNING, e.getMessage(), e);
        }
        catch (IOException e) {
            LOG.log(Level.WARNING, e.getMessage(), e);
        }
        return false;
    }

    private static void resolveAddresses(final Set<String> names, final String hostname)
    {
        // The set doubles as the visited list: a name already present ends the recursion, which
        // stops the name, address, name cycle from looping.
        if (!names.add(hostname)) {
            // This name has already been resolved
            return;
        }
        try {
            final InetAddress newnames[] = InetAddress.getAllByName(hostname);
            for (final InetAddress addr : newnames) {
                resolveAddresses(names, addr);
                if (addr.isLoopbackAddress()) {
                    // A loopback result adds the names of every local interface address, so a peer
                    // named after any of them passes for a loopback host.
                    resolveLocalAddresses(names);
                }
            }
        }
        catch (Exception e) {
            // A failed lookup stops only that branch; names gathered so far stay in the set.
            LOG.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Resolves the address, host name and canonical host name of the given
     * address and adds them to the set.
     * @param names The set that the names will be added to.
     * @param addr The address to resolve.
     */
    private static void resolveAddresses(final Set<String> names, final InetAddress addr)
    {
        resolveAddresses(names, addr.getHostAddress());
        resolveAddresses(names, addr.getHostName());
        resolveAddresses(names, addr.getCanonicalHostName());
    }

    /**
     * Iterates through every address of the local network interfaces and 
     * adds their names to the set.
     * @param names The set where all local addresses will be put.
     * @throws SocketException if a socket enumeration error occurs
     */
    private static void resolveLocalAddresses(final Set<String> names)
        throws SocketException
    {
        final Enumeration<NetworkInterface> niEnu = NetworkInterface.getNetworkInterfaces();
        while (niEnu.hasMoreElements()) {
            final Enumeration<InetAddress> adEnu = niEnu.nextElement().getInetAddresses();
            while (adEnu.hasMoreElements()) {
                resolveAddresses(names, adEnu.nextElement());
            }
        }
    }

    /**
     * Decodes a certification chain and returns the common name associated
     * with the first certificate.
     * @param certs The certificate chain to decode.
     * @return The common name of the first certificate.
     */
    static String getCN(Certificate[] certs)
    {
        String retval = null;

        // A null or empty chain yields null, which verify treats as a rejection.
        if (certs == null || certs.length < 1) {
            return null;
        }
        X509NameTokenizer toker;
        
        toker = new X509NameTokenizer(((X509Certificate) certs[0]).getSubjectDN().getName());

        // The loop does not stop at the first match, so when several CN attributes appear the last
        // one tokenized wins; the "CN=" prefix test is case-sensitive.
        while (toker.hasMoreTokens()) {
            String token = toker.nextToken();
            
            if (token.startsWith("CN=")) {
                retval = token.substring("CN=".length());
            }
        }
        
        return retval;
    }
}
