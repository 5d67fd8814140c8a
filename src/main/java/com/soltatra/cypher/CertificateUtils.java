/*
 * Reads the challenge password that a PKCS#10 request carries as an attribute, and fails with a
 * checked exception when the request has none.
 */
package com.soltatra.cypher;

import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Certificate helpers.
 */
public class CertificateUtils {

   /**
    * Returns the text of the pkcs-9 challengePassword attribute of the request.
    *
    * @throws GeneralSecurityException if the request has no challengePassword attribute
    */
   public static String getChallengePasswordFromCsr(PKCS10CertificationRequest csr)
         throws GeneralSecurityException {
      // getAttributes with an OID returns only the attributes of that type, and an empty array
      // when there are none.
      Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
      if (attributes.length == 0) {
         throw new GeneralSecurityException("The CSR has no challenge password");
      }
      // Only the first value of the first matching attribute is read, and that value must be an
      // ASN.1 string type for the cast to succeed.
      return ((ASN1String)attributes[0].getAttributeValues()[0]).getString();
   }
}
