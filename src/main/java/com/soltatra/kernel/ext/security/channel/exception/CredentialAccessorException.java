/*
 * Checked base exception carrying only a message, for failures to obtain secure-channel
 * credentials.
 */
package com.soltatra.kernel.ext.security.channel.exception;

/**
 * Base of the exceptions thrown when the credentials of the secure channel cannot be had.
 */
public class CredentialAccessorException extends Exception
{
    public CredentialAccessorException(String str)
    {
        super(str);
    }
}
