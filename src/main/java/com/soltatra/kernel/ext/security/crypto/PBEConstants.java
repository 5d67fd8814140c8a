/*
 * Parameters shared by PBEInputStream and PBEOutputStream; changing any of them leaves data
 * encrypted earlier undecryptable by these streams.
 */
package com.soltatra.kernel.ext.security.crypto;

/**
 * PBEConstants
 *
 */
interface PBEConstants
{

    // 64-bit salt
    static final byte[] SALT = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00 };

    // Iteration count
    static final int ITERATIONS = 2000;

    static final String CIPHER_NAME = "PBEWithMD5AndDES";

}
