package com.soltatra.cypher.password;

import com.soltatra.cypher.CertificateUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

/**
 * Creates a {@link PasswordHash} object representing the CSR challenge password value. The salt
 * is calculated from the public key using a {@link Pkcs10CsrPublicKeyFingerprintSaltCalculator}
 * with the SHA-1 digest.
 */
public class Pkcs10CsrChallengePassword extends SaltedPasswordHash {

   public Pkcs10CsrChallengePassword(PKCS10CertificationRequest csr) throws GeneralSecurityException {
      // Both helpers are static because they must run before the superclass constructor.
      super(extractHash(csr), extractSalt(csr));
   }

   /**
    * The challenge password text is read as the Base64 form of the hash bytes.
    */
   private static byte[] extractHash(PKCS10CertificationRequest csr) throws GeneralSecurityException {
      return Base64.decode(CertificateUtils.getChallengePasswordFromCsr(csr));
   }

   private static byte[] extractSalt(PKCS10CertificationRequest csr) throws GeneralSecurityException {
      // If SHA-1 is unavailable, this throws NoSuchAlgorithmException, which is a
      // GeneralSecurityException.
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      return new Pkcs10CsrPublicKeyFingerprintSaltCalculator(sha1).calculateSalt(csr);
   }
}
