/*
 * Returns the install folder from ConfFileUtil.getTWHome as an absolute path string.
 */
package com.soltatra.space.tools.config.util;

/**
 * Finds the install folder.
 */
public class InstallLocator
{
    /** The absolute path of the install folder. */
    public static String getRealTWHome()
    {
        return ConfFileUtil.getTWHome().getAbsolutePath();
    }
}
