/*
 * Checked exception with a fixed message, used when an RMI socket factory is already installed in
 * this JVM.
 */
package com.soltatra.kernel.ext.security.channel.exception;

/**
 * Thrown when an RMI socket factory has already been installed in this JVM.
 */
public class ChannelFactoryAlreadyInstalledException extends Exception
{
    public ChannelFactoryAlreadyInstalledException()
    {
        super("An RMI socket factory is already installed.");
    }
}
