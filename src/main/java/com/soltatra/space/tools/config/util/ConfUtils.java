/*
 * Loads line lists from resources packaged beside ConfigResourceUtil, replaces tokens in them, and
 * writes lines with the platform line separator. Together these turn a template resource into a
 * generated file.
 */
package com.soltatra.space.tools.config.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.soltatra.space.tools.config.res.ConfigResourceUtil;

/**
 * Text helpers of the configuration tools.
 */
public class ConfUtils
{
    public static void writeln(BufferedWriter out, String line) throws IOException
    {
        out.write(line);
        out.newLine();
    }

    /** The lines of the named resource that sits beside ConfigResourceUtil. */
    public static List<String> extractToList(String resourceName) throws IOException
    {
        // A name without a leading / is resolved in ConfigResourceUtil's package; a missing
        // resource becomes an IOException rather than a null list.
        InputStream in = ConfigResourceUtil.class.getResourceAsStream(resourceName);
        if (in == null)
        {
            throw new IOException("Resource not found: " + resourceName);
        }
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                lines.add(line);
            }
        }
        finally
        {
            reader.close();
        }
        return lines;
    }

    /** Replaces, in place, every occurrence of each key of tokens by its value. */
    public static void replaceTokens(Properties tokens, List<String> lines)
    {
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);
            for (String key : tokens.stringPropertyNames())
            {
                // An empty key is skipped, because String.replace with an empty target would
                // insert the value between every character.
                if (key.length() > 0)
                {
                    // Keys are applied in the set's unspecified order, so a value that contains
                    // another key may or may not be replaced again.
                    line = line.replace(key, tokens.getProperty(key));
                }
            }
            lines.set(i, line);
        }
    }
}
