/*
 * Hands hash and salt to BasePasswordHash and adds no behaviour of its own.
 */
package com.soltatra.cypher.password;

/**
 * A {@link PasswordHash} holding the hash bytes and the salt bytes it is given.
 */
public class SaltedPasswordHash extends BasePasswordHash {

   public SaltedPasswordHash(byte[] hash, byte[] salt) {
      super(hash, salt);
   }
}
