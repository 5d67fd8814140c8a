/*
 * Derives a salt from a request's public key, using the digest given at construction.
 */
package com.soltatra.cypher.password;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Calculates a salt as the digest of a PKCS#10 request's public key (its encoded
 * SubjectPublicKeyInfo).
 */
public class Pkcs10CsrPublicKeyFingerprintSaltCalculator {
   private final MessageDigest digest;

   public Pkcs10CsrPublicKeyFingerprintSaltCalculator(MessageDigest digest) {
      this.digest = digest;
   }

   public byte[] calculateSalt(PKCS10CertificationRequest csr) throws GeneralSecurityException {
      try {
         // digest resets the MessageDigest afterwards, so one instance serves many calls, though
         // not at the same time; requests with the same public key get the same salt.
         return digest.digest(csr.getSubjectPublicKeyInfo().getEncoded());
      } catch (IOException e) {
         throw new GeneralSecurityException("Cannot encode the public key of the CSR", e);
      }
   }
}
