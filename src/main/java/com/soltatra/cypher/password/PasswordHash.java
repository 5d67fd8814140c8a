/*
 * Exposes a hash and its salt, each as raw bytes or as Base64 text.
 */
package com.soltatra.cypher.password;

/**
 * A password hash and the salt it was made with.
 */
public interface PasswordHash {
   byte[] getHash();

   String getHashAsBase64();

   byte[] getSalt();

   String getSaltAsBase64();
}
