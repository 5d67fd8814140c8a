/*
 * Unchecked wrapper that carries a FIPS-layer failure as its cause.
 */
package com.soltatra.kernel.ext.security.fips;

/**
 * Unchecked wrapper of a failure in the FIPS crypto layer.
 */
public class TeFipsException extends RuntimeException
{
    public TeFipsException(Throwable cause)
    {
        super(cause);
    }
}
