/*
 * Signals that the secure channel credentials could not be read, with a fixed message optionally
 * followed by detail.
 */
package com.soltatra.kernel.ext.security.channel.exception;

/**
 * This exception is thrown when the secure channel credentials cannot be
 * accessed.
 *
 */
public class UnableToAccessKeysException extends CredentialAccessorException
{
    static final String defaultMsg = "Unable to access channel credentials.";

    /**
     * Default constructor.
     */
    public UnableToAccessKeysException()
    {
        super(defaultMsg);
    }

    /**
     * Constructor with detail message
     * @param str - message detail
     */
    public UnableToAccessKeysException(String str)
    {
        // Unlike the other channel exceptions, this one puts the detail on a new line after the
        // fixed message.
        super(defaultMsg + "\n" + str);
    }
}
