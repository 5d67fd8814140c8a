/*
 * Prints a throwable's stack trace only when tw.debug was true at class initialization; the flag
 * is not read again later.
 */
package com.soltatra.kernel.log;

/**
 * Logging helpers.
 */
public class LogUtil
{
    /** Debug output is printed when tw.debug is true. */
    public static final boolean DEBUG = Boolean.getBoolean("tw.debug");

    public static void debug(Throwable t)
    {
        if (DEBUG)
        {
            t.printStackTrace();
        }
    }
}
