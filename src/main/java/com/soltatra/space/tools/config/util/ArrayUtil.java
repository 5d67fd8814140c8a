/*
 * Byte-array helper: concatenate copies a, then b, into a new array of their summed length, e.g.
 * {1,2} and {3} give {1,2,3}.
 */
package com.soltatra.space.tools.config.util;

/**
 * Array helpers.
 */
public class ArrayUtil
{
    /** A new array holding a followed by b. */
    public static byte[] concatenate(byte[] a, byte[] b)
    {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
