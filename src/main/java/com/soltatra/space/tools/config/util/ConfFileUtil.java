/*
 * Locates the install folder, turns ${...} path templates into files, and writes line lists to
 * text files, creating missing parent folders first.
 */
package com.soltatra.space.tools.config.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import com.soltatra.kernel.util.PropertyExpander;

/**
 * File helpers of the configuration tools.
 */
public class ConfFileUtil
{
    /**
     * The install folder: the tw.home property, else the folder above the lib/ folder that holds
     * the jar this class was loaded from.
     */
    public static File getTWHome()
    {
        String home = System.getProperty("tw.home");
        if (home != null)
        {
            return new File(home);
        }
        try
        {
            File jar = new File(ConfFileUtil.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
            // Example: a jar at /opt/tw/lib/x.jar gives /opt/tw; the two getParentFile calls
            // expect the code source to sit one folder below the install.
            return jar.getAbsoluteFile().getParentFile().getParentFile();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to locate tw.home", e);
        }
    }

    /** The file named by path after <code>${...}</code> expansion. */
    public static File getFile(String path)
    {
        return new File(PropertyExpander.expandString(path));
    }

    /** Writes the lines to the file, each ended by the platform line separator. */
    public static void writeToFile(File file, List<String> lines) throws IOException
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        // FileWriter uses the platform default charset and replaces any existing content; a parent
        // folder that mkdirs could not create surfaces here as an IOException.
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        try
        {
            for (String line : lines)
            {
                ConfUtils.writeln(out, line);
            }
        }
        finally
        {
            out.close();
        }
    }
}
