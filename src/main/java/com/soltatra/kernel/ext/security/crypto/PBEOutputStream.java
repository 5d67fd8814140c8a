/*
 * Encrypts everything written to a given stream with a key derived from a password, using the same
 * PBEConstants parameters that PBEInputStream uses to decrypt.
 */
package com.soltatra.kernel.ext.security.crypto;

import java.io.FilterOutputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This is a framework class which provides password based encryption
 *
 *
 */

public class PBEOutputStream extends FilterOutputStream implements PBEConstants
{

    /**
     * Constructor
     *
     * @param oStream -
     *            OutputStream stream where crypt is applied to data
     * @param passwd -
     *            password used for cipher
     */
    public PBEOutputStream(OutputStream oStream, char[] passwd)
    {
        // null is passed because the CipherOutputStream can only be built once the key and cipher
        // are ready; the protected field out is set below.
        super(null);
        try
        {
            PBEKeySpec pbeKeySpec;
            SecretKeyFactory keyFac;
            pbeKeySpec = new PBEKeySpec(passwd);

            keyFac = SecretKeyFactory.getInstance(CIPHER_NAME);
            SecretKey key = keyFac.generateSecret(pbeKeySpec);

            Cipher c = Cipher.getInstance(CIPHER_NAME);
            c.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT,
                        ITERATIONS));

            // CipherOutputStream writes its final padded block only on close, so callers must
            // close this stream for the output to be complete.
            out = new CipherOutputStream(oStream, c);
        }
        catch (Exception ex)
        {
            // Setup failures surface as MisconfiguredError with only the original exception's
            // text.
            throw new MisconfiguredError(ex.toString());
        }
    }

}
