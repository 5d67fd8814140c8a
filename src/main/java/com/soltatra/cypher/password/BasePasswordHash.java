/*
 * Holds a hash and its salt as byte arrays, hands them out raw or as Base64 text, and compares
 * instances by array content rather than identity. The arrays are stored and returned as given, so
 * callers share them.
 */
package com.soltatra.cypher.password;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;

public class BasePasswordHash implements PasswordHash {
   private final byte[] hash;
   private final byte[] salt;

   BasePasswordHash(byte[] hash, byte[] salt) {
      this.hash = hash;
      this.salt = salt;
   }

   @Override
   public byte[] getHash() {
      return hash;
   }

   @Override
   public String getHashAsBase64() {
      return base64Encode(hash);
   }

   @Override
   public byte[] getSalt() {
      return salt;
   }

   @Override
   public String getSaltAsBase64() {
      return base64Encode(salt);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Subclass instances holding equal bytes also compare equal.
      if (!(o instanceof BasePasswordHash)) return false;

      BasePasswordHash that = (BasePasswordHash)o;

      if (!Arrays.equals(hash, that.hash)) return false;
      return Arrays.equals(salt, that.salt);
   }

   @Override
   public int hashCode() {
      // Null arrays count as 0, so two null-holding instances hash alike.
      int result = hash != null? Arrays.hashCode(hash) : 0;
      result = 31 * result + (salt != null? Arrays.hashCode(salt) : 0);
      return result;
   }

   private String base64Encode(byte[] bytes) {
      // A null array yields null text instead of an exception.
      return bytes == null? null : Base64.toBase64String(bytes);
   }
}
