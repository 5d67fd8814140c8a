/*
 * Command-line tool that lists every string system property in natural String order, so
 * "java.home" comes before "os.name", printing each as name=value on standard output.
 */
package com.soltatra.kernel.util;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Prints the system properties, one <code>name=value</code> a line, sorted by name.
 */
public class PropertyDumper
{
    public static void main(String[] args)
    {
        Properties props = System.getProperties();
        for (String name : new TreeSet<String>(props.stringPropertyNames()))
        {
            System.out.println(name + "=" + props.getProperty(name));
        }
    }
}
