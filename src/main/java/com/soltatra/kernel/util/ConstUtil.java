/*
 * Each getter reads a system property and parses it. When the property is unset, the default is
 * turned into text and parsed back; when the text does not parse, the default is returned.
 */
package com.soltatra.kernel.util;

/**
 * Reads tuning constants from system properties, falling back to a default when the property is
 * unset or does not parse.
 */
public class ConstUtil
{
    public static int getInt(String name, int defaultValue)
    {
        return (int) getLong(name, defaultValue);
    }

    public static long getLong(String name, long defaultValue)
    {
        try
        {
            // Surrounding whitespace is trimmed, so " 42 " gives 42, while "42L" or "4.2" fall
            // back to the default.
            return Long.parseLong(System.getProperty(name, "" + defaultValue).trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static double getDouble(String name, double defaultValue)
    {
        try
        {
            return Double.parseDouble(System.getProperty(name, "" + defaultValue).trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String name)
    {
        return Boolean.getBoolean(name);
    }

    public static String getString(String name, String defaultValue)
    {
        return System.getProperty(name, defaultValue);
    }
}
