/*
 * Holds the process role, read once from tw.server at class initialization, and forwards ${name}
 * expansion to SystemPropertiesUtil. checkInstalled is an empty hook that callers invoke before
 * security-sensitive set-up.
 */
package com.soltatra.kernel.ext.security;

/**
 * Process-wide security settings of the kernel.
 */
public class TripwireSecurityManager
{
    /** True in the server process (tw.server=true), false in an agent. */
    public static final boolean SERVER = Boolean.getBoolean("tw.server");

    /** Expands <code>${name}</code> references from the system properties; null gives null. */
    public static String expandProperty(String value)
    {
        return SystemPropertiesUtil.expandProperty(value);
    }

    /**
     * Called before security-sensitive set-up. The security settings come from the
     * java.security.properties file that the JVM was started with, so nothing is left to install.
     */
    public static void checkInstalled()
    {
    }
}
