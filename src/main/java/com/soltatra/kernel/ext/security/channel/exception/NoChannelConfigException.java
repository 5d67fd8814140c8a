/*
 * Signals that no secure channel configuration was given or found, using a fixed message that
 * callers may extend with detail.
 */
package com.soltatra.kernel.ext.security.channel.exception;

/**
 * This exception is thrown when there is no specified secure channel
 * configuration specified or found.
 *
 */
public class NoChannelConfigException extends CredentialAccessorException
{
    static final String defaultMsg = "No channel configuration specified or found.";

    /**
     * Default constructor.
     */
    public NoChannelConfigException()
    {
        super(defaultMsg);
    }

    /**
     * Constructor with detail message
     * @param str - message detail
     */
    public NoChannelConfigException(String str)
    {
        // The detail is appended after one space, so callers need not add a separator themselves.
        super(defaultMsg + " " + str);
    }
}
