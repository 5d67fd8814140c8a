/*
 * Expands ${...} references through PropertyExpander and moves Properties between URLs and files,
 * closing each stream it opens even when loading or storing fails.
 */
package com.soltatra.space.tools.config.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import com.soltatra.kernel.util.PropertyExpander;

/**
 * Properties helpers of the configuration tools.
 */
public class ConfPropsUtil
{
    /** Expands <code>${...}</code> references from the system properties. */
    public static String expand(String value)
    {
        return PropertyExpander.expandString(value);
    }

    /** Expands <code>${...}</code> references from props first, then the system properties. */
    public static String expand(String value, Properties props)
    {
        return PropertyExpander.expandString(value, props);
    }

    public static void loadURLInto(URL url, Properties props) throws IOException
    {
        InputStream in = url.openStream();
        try
        {
            props.load(in);
        }
        finally
        {
            ConfStreamUtil.close(in);
        }
    }

    public static void storeIntoFile(File file, Properties props) throws IOException
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try
        {
            // Properties.store writes escaped ISO-8859-1 and, with a null comment, only its
            // timestamp comment line; key order is not kept and the file is replaced.
            props.store(out, null);
        }
        finally
        {
            ConfStreamUtil.close(out);
        }
    }
}
