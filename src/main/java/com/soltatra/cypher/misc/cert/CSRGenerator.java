package com.soltatra.cypher.misc.cert;

/**
 * A representation of a function that dumps a CSR object to a byte array.
 *
 * @see java.security.cert.X509Certificate
 */
public interface CSRGenerator
{
    /**
     * Returns a byte array representation of the object.
     *
     * @return a byte[] containing the encoded object.
     */
    byte[] toByteArray();
}
