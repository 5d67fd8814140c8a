/*
 * Two-phase lifecycle contract: startup brings a part up, shutdown takes it down, and both may
 * throw.
 */
package com.soltatra.kernel.util;

/**
 * A part of the process that the launcher starts and later shuts down.
 */
public interface Launchable
{
    public void startup() throws Exception;

    public void shutdown() throws Exception;
}
