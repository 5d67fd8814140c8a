/*
 * Decrypts an underlying stream with a key derived from a passphrase, using the PBEConstants salt,
 * iteration count and cipher, so it reverses what PBEOutputStream wrote.
 */
package com.soltatra.kernel.ext.security.crypto;

import java.io.FilterInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 *
 * Allows a user to decrypt data from an input stream using a passphrase.
 */
public class PBEInputStream extends FilterInputStream implements
        PBEConstants
{
    public PBEInputStream(InputStream input, char[] passphrase)
    {
        // The cipher must exist before the decrypting stream can, so the superclass gets null and
        // the protected field in is assigned once setup succeeds.
        super(null);
        try
        {
            PBEKeySpec pbeKeySpec;
            SecretKeyFactory keyFac;
            pbeKeySpec = new PBEKeySpec(passphrase);

            keyFac = SecretKeyFactory.getInstance(CIPHER_NAME);
            SecretKey key = keyFac.generateSecret(pbeKeySpec);

            Cipher c = Cipher.getInstance(CIPHER_NAME);
            c.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT,
                        ITERATIONS));

            in = new CipherInputStream(input, c);
        }
        catch (Exception ex)
        {
            // Any setup failure, such as an unavailable algorithm, becomes a MisconfiguredError
            // carrying only the exception's text.
            throw new MisconfiguredError(ex.toString());
        }
    }

}
