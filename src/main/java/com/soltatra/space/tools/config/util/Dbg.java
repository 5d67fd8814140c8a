/*
 * Debug output on standard error: trace ends a message with a newline or prints a stack trace, and
 * out writes text with no newline.
 */
package com.soltatra.space.tools.config.util;

/**
 * Debug output of the configuration tools, on standard error.
 */
public class Dbg
{
    public static void trace(String msg)
    {
        System.err.println(msg);
    }

    public static void trace(Throwable t)
    {
        t.printStackTrace();
    }

    public static void out(String msg)
    {
        System.err.print(msg);
    }
}
