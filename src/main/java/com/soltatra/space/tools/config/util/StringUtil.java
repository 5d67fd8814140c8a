/*
 * Joins strings with a separator between neighbours, e.g. {"a","b"} with ", " gives "a, b"; an
 * empty array gives an empty string.
 */
package com.soltatra.space.tools.config.util;

/**
 * String helpers.
 */
public class StringUtil
{
    /** The strings joined by the separator. */
    public static String asSingleString(String[] strings, String separator)
    {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < strings.length; i++)
        {
            if (i > 0)
            {
                buf.append(separator);
            }
            buf.append(strings[i]);
        }
        return buf.toString();
    }
}
