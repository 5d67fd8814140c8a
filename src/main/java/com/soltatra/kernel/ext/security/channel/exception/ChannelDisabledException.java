/*
 * Signals that the secure channel was explicitly disabled, carrying a fixed message that a detail
 * string can extend.
 */
package com.soltatra.kernel.ext.security.channel.exception;

/**
 * This exception is thrown when the Secure Channel has been explicitly
 * disabled.
 *
 */
public class ChannelDisabledException extends CredentialAccessorException
{
    static final String defaultMsg = "Secure channel has been explicitly disabled.";

    /**
     * Default constructor.
     */
    public ChannelDisabledException()
    {
        super(defaultMsg);
    }

    /**
     * Constructor with detail message
     * @param str - message detail
     */
    public ChannelDisabledException(String str)
    {
        // The detail follows a single space, e.g. "x" gives "Secure channel has been explicitly
        // disabled. x".
        super(defaultMsg + " " + str);
    }
}
