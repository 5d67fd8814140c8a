/*
 * Holds one SHA1PRNG SecureRandom created when the class initializes and returns that same
 * instance to every caller, such as SiteKeyEncryptor generating its key.
 */
package com.soltatra.kernel.ext.security.crypto;

import java.security.SecureRandom;

/**
 * SpaceSecureRandom provides a shared pseudorandom number generator. It
 * seeds itself from the platform's entropy source.
 *
 */
public class SpaceSecureRandom
{
    /**
     * Use SHA1 to generate pseudorandom number for the site key algorithm.
     */
    private static final SecureRandom m_secureRandom;

/**
 * Create the generator.
 */
    static
    {
        // A failure here makes class initialization fail, and later uses of the class then fail
        // with NoClassDefFoundError.
        try
        {
            m_secureRandom = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (Exception ex)
        {
            throw new MisconfiguredError(ex.toString());
        }
    }

    /**
     * Get pseudorandom number generator.
     *
     * @return the instance of SecureRandom
     */
    public static SecureRandom getInstance()
    {
        return m_secureRandom;
    }

    /**
     * Private so the class is used only through its static method.
     */
    private SpaceSecureRandom()
    {
        // disabled constructor
    }
}
