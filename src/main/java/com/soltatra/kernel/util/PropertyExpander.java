/*
 * Makes one left-to-right pass over the text, copying the text between references and replacing
 * each ${name} by its value. Inserted values are not scanned again, so a value that itself holds
 * ${...} stays as it is. A null input gives null.
 */
package com.soltatra.kernel.util;

import java.io.File;
import java.util.Properties;

/**
 * Expands <code>${name}</code> references: <code>${/}</code> is the file separator, any other
 * name is looked up in the given properties, then in the system properties. A reference to an
 * unknown name is left as it is.
 */
public class PropertyExpander
{
    public static String expandString(String value)
    {
        return expandString(value, null);
    }

    public static String expandString(String value, Properties props)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        int from = 0;
        int start;
        while ((start = value.indexOf("${", from)) != -1)
        {
            int end = value.indexOf('}', start + 2);
            // An unclosed reference ends the scan: "${a" and everything after it are copied
            // unchanged by the final append.
            if (end == -1)
            {
                break;
            }
            String name = value.substring(start + 2, end);
            String replacement = "/".equals(name) ? File.separator : null;
            if (replacement == null && props != null)
            {
                replacement = props.getProperty(name);
            }
            if (replacement == null)
            {
                replacement = System.getProperty(name);
            }
            buf.append(value, from, start);
            // Example: with tw.home=/opt/tw on Unix, "${tw.home}${/}lib" becomes "/opt/tw/lib",
            // and an unknown "${x}" is copied back as "${x}".
            buf.append(replacement != null ? replacement : value.substring(start, end + 1));
            from = end + 1;
        }
        buf.append(value.substring(from));
        return buf.toString();
    }
}
