/*
 * Thin facade that forwards expansion of ${name} references to PropertyExpander, resolving names
 * from the system properties and ${/} as the file separator.
 */
package com.soltatra.kernel.ext.security;

import com.soltatra.kernel.util.PropertyExpander;

/**
 * System property helpers of the security layer.
 */
public class SystemPropertiesUtil
{
    /** Expands <code>${name}</code> references from the system properties. */
    public static String expandProperty(String value)
    {
        return PropertyExpander.expandString(value);
    }
}
