/*
 * An Error rather than an Exception, so ordinary catch (Exception) blocks do not swallow an
 * unusable crypto set-up.
 */
package com.soltatra.kernel.ext.security.crypto;

/**
 * Thrown when the crypto set-up of the install is unusable.
 */
public class MisconfiguredError extends Error
{
    public MisconfiguredError(String msg)
    {
        super(msg);
    }

    public MisconfiguredError(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
