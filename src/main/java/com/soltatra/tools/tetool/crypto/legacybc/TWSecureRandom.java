/*
 * Supplies a SecureRandom whose engine hashes seed material with SHA-1 and hands out digest
 * blocks. Each later block is the digest of a counter plus the previous block. Seeds are only fed
 * into the digest, so setSeed mixes into the next output instead of replacing earlier state. An
 * engine that was never seeded seeds itself from SecureRandom.getSeed on first use.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * SecureRandom backed by a SHA-1 digest based generator.
 */
class TWSecureRandom
    extends SecureRandom
{
    public TWSecureRandom()
    {
        super(new TWSecureRandomSpi(), null);
    }

    public TWSecureRandom(byte[] seed)
    {
        super(new TWSecureRandomSpi(), null);
        setSeed(seed);
    }

    public static class TWSecureRandomSpi
        extends SecureRandomSpi
    {
        /**
         * The counter starts at 1 and advances once per refilled block and once more at the end of
         * each request.
         */
        private long counter = 1;

        private SHA1Digest m_digest = new SHA1Digest();
        private byte[]                          m_state    = new byte[m_digest.getDigestSize()];
        private boolean                         m_seeded   = false;



        public TWSecureRandomSpi()
        {

        }




        /**
         * Generate a seed of length numBytes using the underlying digest.
         *
         * @param numBytes length
         * @return generated seed
         */
        @Override
        protected byte[] engineGenerateSeed(int numBytes)
        {
            byte[] retval = new byte[numBytes];
            engineNextBytes(retval);
            return retval;
        }


        @Override
        protected void engineNextBytes(byte[] bytes)
        {
            if (!m_seeded)
            {
                // The first request without a seed takes its seed from the platform's seed source.
                engineSetSeed(SecureRandom.getSeed(m_state.length));
            }

            int stateOff = 0;


            // Turns the pending input into m_state (20 bytes for SHA-1) and resets the digest. A
            // 45-byte request uses this block, then refills with counters 1 and 2, and takes 5
            // bytes of the last block.
            m_digest.doFinal(m_state, 0);

            for (int i = 0; i != bytes.length; i++)
            {
                if (stateOff == m_state.length)
                {

                    byte[] b = longToBytes(counter++);

                    // mix the counter and the current state into the next block
                    m_digest.update(b, 0, b.length);
                    m_digest.update(m_state, 0, m_state.length);


                    m_digest.doFinal(m_state, 0);

                    stateOff = 0;
                }
                bytes[i] = m_state[stateOff++];
            }

            // Feeding the counter and the final block back in makes the next call's doFinal
            // produce a new block instead of repeating this one.
            byte[] b = longToBytes(counter++);
            m_digest.update(b, 0, b.length);
            m_digest.update(m_state, 0, m_state.length);
        }

        @Override
        protected void engineSetSeed(byte[] seed)
        {
            // Even an empty seed marks the engine seeded, which skips the self-seeding in
            // engineNextBytes.
            m_seeded = true;
            m_digest.update(seed, 0, seed.length);
        }

        private byte[] longToBytes(long val)
        {
            // Bytes are little-endian: 1 becomes 01 00 00 00 00 00 00 00. The unsigned shift keeps
            // negative values from filling with sign bits.
            byte[] retval = new byte[8];

            for (int i = 0; i != 8; i++)
            {
                retval[i] = (byte)val;
                val >>>= 8;
            }

            return retval;
        }
    }
}
