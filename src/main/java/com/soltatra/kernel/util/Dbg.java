package com.soltatra.kernel.util;

/**
 * Debugging switches of the kernel.
 */
public class Dbg
{
    /** True when the process runs inside a test harness (tw.testing=true). */
    public static final boolean TESTING = Boolean.getBoolean("tw.testing");
}
