/*
 * Unchecked exception for a disabled command; an IllegalStateException, so callers need not
 * declare it and existing IllegalStateException handlers also catch it.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

/**
 * Thrown when a command is disabled.
 */
public class CommandDisabledException extends IllegalStateException {

    /**
     * Constructor.
     */
    public CommandDisabledException() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param s detail string
     */
    public CommandDisabledException(final String s) {
        super(s);
    }

}
