/*
 * Builds signed CSRs and reads them with Pkcs10CsrChallengePassword. The Base64 challenge password
 * decodes to the hash, and the salt is the SHA-1 digest of the encoded public key. Two readings of
 * the same CSR are equal, and a CSR without the attribute is refused with
 * GeneralSecurityException.
 */
package com.soltatra.cypher.password;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class Pkcs10CsrChallengePasswordTest {

   @Test
   public void challengePasswordBecomesHashSaltedWithPublicKeyFingerprint() throws Exception {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
      kpg.initialize(1024);
      KeyPair keyPair = kpg.generateKeyPair();
      // Includes a zero and bytes above 0x7f, so only an exact byte-for-byte round trip passes.
      byte[] secret = {11, 122, 6, (byte)0xe8, (byte)0xa7, 119, 34, 106};

      PKCS10CertificationRequestBuilder withPassword =
            new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=agent"), keyPair.getPublic());
      // PrintableString allows only a limited character set, which is why the secret is
      // Base64-encoded; the Base64 alphabet, including '+', '/' and '=', fits within that set.
      withPassword.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
            new DERPrintableString(Base64.toBase64String(secret)));
      PKCS10CertificationRequest csr = sign(withPassword, keyPair);

      Pkcs10CsrChallengePassword password = new Pkcs10CsrChallengePassword(csr);
      assertArrayEquals(secret, password.getHash());
      // getEncoded on a public key gives its X.509 SubjectPublicKeyInfo, so the salt is the
      // 20-byte SHA-1 digest of that encoding.
      assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(keyPair.getPublic().getEncoded()),
            password.getSalt());
      // Equality is by content: a second instance from the same CSR equals the first.
      assertEquals(new Pkcs10CsrChallengePassword(csr), password);

      PKCS10CertificationRequest noPassword = sign(
            new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=agent"), keyPair.getPublic()),
            keyPair);
      try {
         new Pkcs10CsrChallengePassword(noPassword);
         fail("a CSR without a challenge password must be refused");
      } catch (GeneralSecurityException expected) {
      }
   }

   private static PKCS10CertificationRequest sign(PKCS10CertificationRequestBuilder builder, KeyPair keyPair)
         throws Exception {
      return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
   }
}
