/*
 * Checks os.name: any value starting with Windows counts as Windows, and only the exact value
 * HP-UX counts as HP-UX.
 */
package com.soltatra.space.tools.config.util;

/**
 * Operating system checks.
 */
public class SystemUtil
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public static boolean isHpux()
    {
        return "HP-UX".equals(System.getProperty("os.name"));
    }
}
