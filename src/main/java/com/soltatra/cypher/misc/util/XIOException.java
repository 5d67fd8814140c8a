/*
 * Lets code that declares only IOException pass on any other throwable as its cause.
 */
package com.soltatra.cypher.misc.util;

import java.io.IOException;

/**
 * An IOException that carries another exception as its cause.
 */
public class XIOException extends IOException
{
    public XIOException(Throwable cause)
    {
        super(cause);
    }
}
