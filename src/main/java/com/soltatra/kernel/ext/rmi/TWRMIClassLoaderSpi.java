/*
 * Routes RMI class loading through a delegate provider after rewriting every http codebase URL so
 * that its host becomes TW_SERVER_HOST. getClassLoader, loadClass and loadProxyClass all pass the
 * codebase through replaceHostInCodebaseUrls first. getClassAnnotation forwards unchanged, so only
 * incoming codebases are rewritten. The delegate is one static volatile field shared by all
 * instances and defaults to the JDK's default provider. In a space-separated codebase, every URL
 * receives the port of the first one.
 */
package com.soltatra.kernel.ext.rmi;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClassLoaderSpi;
import java.util.regex.Matcher;

/**
 * Custom RMIClassLoaderSpi implementation that replaces the host in codebase URLs
 * with tw.server.host, keeping the port of the first codebase URL.
 */
public class TWRMIClassLoaderSpi extends RMIClassLoaderSpi {
    /**
     * setDelegate swaps the provider for every instance at once, and volatile makes the new value
     * visible to other threads on their next call.
     */
    private static volatile RMIClassLoaderSpi sm_delegate = RMIClassLoader.getDefaultProviderInstance();

    private final StationCodebaseUrlModifier m_urlModifier = new StationCodebaseUrlModifier();

    public TWRMIClassLoaderSpi() {
    }

    public static void setDelegate(RMIClassLoaderSpi delegate) {
        sm_delegate = delegate;
    }

    public static RMIClassLoaderSpi getDelegate() {
        return sm_delegate;
    }

    @Override
    public ClassLoader getClassLoader(String codebase) throws MalformedURLException {
        codebase = replaceHostInCodebaseUrls(codebase);

        return sm_delegate.getClassLoader(codebase);
    }

    @Override
    public String getClassAnnotation(Class cl) {
        return sm_delegate.getClassAnnotation(cl);
    }

    @Override
    public Class loadClass(String codebase, String name, ClassLoader defaultLoader) throws MalformedURLException, ClassNotFoundException {
        codebase = replaceHostInCodebaseUrls(codebase);

        return sm_delegate.loadClass(codebase, name, defaultLoader);
    }

    @Override
    public Class loadProxyClass(String codebase, String[] interfaces, ClassLoader defaultLoader) throws MalformedURLException, ClassNotFoundException {
        codebase = replaceHostInCodebaseUrls(codebase);

        return sm_delegate.loadProxyClass(codebase, interfaces, defaultLoader);
    }

    private String replaceHostInCodebaseUrls(final String concatenatedCodebaseUrls) {
        // A null codebase is forwarded as null, so the delegate applies its own handling for a
        // missing codebase.
        if (concatenatedCodebaseUrls == null) {
            return concatenatedCodebaseUrls;
        }
        return m_urlModifier.replaceCodebaseAddressWithTwServerHostValue(concatenatedCodebaseUrls);
    }

    private class StationCodebaseUrlModifier {
        /**
         * Computed once when the modifier is built, which happens once per provider instance.
         */
        private final String m_replacementHost = getActualCodebaseAddress();

        public StationCodebaseUrlModifier() {
        }

        private String getActualCodebaseAddress() {
            final String address = RmiUtils.TW_SERVER_HOST;
            // Example: "::1" becomes "[::1]", which lets a URL tell address colons from the port
            // separator; "[::1]" and "alpha" are left as they are.
            if (isIpv6AddressMissingBrackets(address)) {
                return '[' + address + ']';
            }
            return address;
        }

        private boolean isIpv6AddressMissingBrackets(final String replacementHost) {
            return replacementHost.indexOf(":") > -1 && !replacementHost.startsWith("[") && !replacementHost.endsWith("]");
        }

        public String replaceCodebaseAddressWithTwServerHostValue(final String concatenatedCodebaseUrls) {
            final Matcher matcher = RmiUtils.HOSTNAME_AND_PORT_PATTERN.matcher(concatenatedCodebaseUrls);
            try {
                return matcher.replaceAll(createReplacementUrlPrefix(concatenatedCodebaseUrls));
            } catch (MalformedURLException e) {
                System.out.println("Error: Failed to parse codebase URLs");
                e.printStackTrace();
                // On a parse failure the whole codebase is passed on unchanged, so loading goes
                // ahead against the original hosts.
                return concatenatedCodebaseUrls;
            }
        }

        private String createReplacementUrlPrefix(final String concatenatedCodebaseUrls) throws MalformedURLException {
            final int port = getPortFromCodebaseUrls(concatenatedCodebaseUrls);
            return "http://" + m_replacementHost + ":" + port + "/";
        }

        private int getPortFromCodebaseUrls(final String concatenatedCodebaseUrls) throws MalformedURLException {
            // A codebase that starts with a space yields an empty first element, which fails to
            // parse and triggers the unchanged fallback.
            final String[] codebaseUrls = concatenatedCodebaseUrls.split(" ");
            final URL codebaseUrl = new URL(codebaseUrls[0]);
            return codebaseUrl.getPort();
        }
    }

}
