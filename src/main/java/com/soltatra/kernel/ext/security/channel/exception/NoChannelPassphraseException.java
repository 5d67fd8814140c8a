/*
 * Signals that no secure channel passphrase was given, with a fixed message that a detail string
 * can extend.
 */
package com.soltatra.kernel.ext.security.channel.exception;

/**
 * This exception is thrown when there is no specified secure channel
 * passphrase.
 *
 */
public class NoChannelPassphraseException extends CredentialAccessorException
{
    static final String defaultMsg = "No channel passphrase specified.";

    /**
     * Default constructor.
     */
    public NoChannelPassphraseException()
    {
        super(defaultMsg);
    }

    /**
     * Constructor with detail message
     * @param str - message detail
     */
    public NoChannelPassphraseException(String str)
    {
        // The detail follows the fixed text after one space; a null detail is appended as the text
        // "null".
        super(defaultMsg + " " + str);
    }
}
