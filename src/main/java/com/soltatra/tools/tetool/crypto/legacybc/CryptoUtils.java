/*
 * Key, keystore, certificate and cipher helpers built on the JCE and the legacy Bouncy Castle
 * X509V3CertificateGenerator. Key pairs from createKeyPair feed createCert: the seven-argument
 * form makes a self-signed root, and the other forms make a certificate for a public key signed by
 * a CertedKeyPair's private key. Each certificate is checked against the current time and its
 * signer's public key before it is returned. Keystores are loaded from a file, or created empty,
 * and written back with saveKeystore. createCipher builds a password-based cipher from the class
 * constants.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.space.tools.config.util.ConfStreamUtil;
import com.soltatra.tools.tetool.crypto.CertedKeyPair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Various crypto utilities. Initialize to support reading of encrypted objects and files.
 */
class CryptoUtils {
	
	/** Iterations for cipher. */
	public static final int ITER = 2000;
	/** Salt for cipher. */
	public static final byte[] SALT = { 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };

	/** name of the cipher we're using. */
	public static final String CIPHER_NAME = "PBEWithMD5AndDES";

	/**
	 * Generate a random passphrase that is guaranteed to be acceptable for Tripwire
	 * services.
	 * 
	 * @return a new passphrase for use with Tripwire services.
	 */
	public static String generatePassphrase() {
		// A fresh SecureRandom supplies 16 random bytes.
		final SecureRandom rand = new SecureRandom();
		final byte[] passbytes = new byte[16];
		rand.nextBytes(passbytes);
		// Hex encoding gives two characters per byte, so the result is always 32 hexadecimal
		// characters.
		return new String(Hex.encode(passbytes));
	}
	

	/**
	 * Creates a public and a private key.
	 *
	 * @param keyAlg the key algorithm to be use.
	 * @param size the bit size of the key to be used
	 * @return a new KeyPair
	 * @throws GeneralSecurityException
	 */
	public static KeyPair createKeyPair(final String keyAlg, final int size)
	throws GeneralSecurityException {
		// SHA1PRNG is seeded with 20 bytes from the system seed source before its first use, and
		// that seed then drives all key generation below.
		final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(SecureRandom.getSeed(20));
		return createKeyPair(keyAlg, size, random);
	}

	/**
	 * Creates a public and a private key.
	 *
	 * @param keyAlg the key algorithm.
	 * @param size the key size.
	 * @param random a SecureRandom to use in generating the key pair
	 */
	public static KeyPair createKeyPair(final String keyAlg, final int size,
			final SecureRandom random)
	throws GeneralSecurityException {
		final KeyPairGenerator fac = KeyPairGenerator.getInstance(keyAlg);
		// What size means depends on keyAlg (for RSA it is the modulus length in bits); a size the
		// algorithm does not support makes initialize throw.
		fac.initialize(size, random);
		return fac.genKeyPair();
	}

	/**
	 * @return an empty keystore
	 * @throws IOException if there was an I/O Exception
	 */
	public static KeyStore initializeEmptyKeystore() throws IOException, GeneralSecurityException {
		// A null stream makes KeyStore.load create an empty keystore of the default type.
		return loadKeystore(null, null);
	}

	/**
	 * @param file the file containing the keystore.  Null for an empty keystore
	 * @param passphrase the passphrase for the keystore.
	 * @return the loaded keystore
	 */
	public static KeyStore loadKeystore(final File file, final char[] passphrase) throws IOException, GeneralSecurityException {
		// The type comes from the JRE's keystore.type setting, so the file must be in that format.
		final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream is = null;
		try {
			// No stream is opened when file is null, so load starts an empty store instead of
			// reading one.
			if (file != null) {
				is = new FileInputStream(file);
			}
			keystore.load(is, passphrase);
			return keystore;
			
		} finally {
			ConfStreamUtil.close(is);
		}
	}

	/**
	 * Writes a key store to file.
	 *
	 * @param keyStore the KeyStore to save
	 * @param pp passphrase to protect the key store
	 * @param file the file to write to
	 * @throws IOException if could not write to disk.
	 * @throws GeneralSecurityException
	 */
	public static void saveKeystore(final KeyStore keyStore, final char[] pp, final File file)
	throws IOException, GeneralSecurityException {
		OutputStream ostream = null;
		try {
			// The target file is created or truncated; the buffering is flushed when the stream is
			// closed in the finally block.
			ostream = new BufferedOutputStream(new FileOutputStream(file));
			// The passphrase given here is the one loadKeystore must later be given to read this
			// file.
			keyStore.store(ostream, pp);
		} finally {
			ConfStreamUtil.close(ostream);
		}
	}

	/**
	 * @param keyPair the key pair to build the cert around
	 * @param subject a X509Name for the principal's subject
	 * @param sigAlg the signature algorithm
	 * @param random a SecureRandom to use for generating the serial number
	 * @param isCA should this be marked as a Certificate Authority
	 * @return a self signed X509Certificate
	 * @throws GeneralSecurityException 
	 */
	public static X509Certificate createCert(
			final KeyPair keyPair,
			final X509Name subject,
			final String sigAlg,
			final Date notBefore,
			final Date notAfter,
			final SecureRandom random,
			final boolean isCA
	) throws GeneralSecurityException {
		// Create a new certificate generator.
		final X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		certGen.reset();
		certGen.setSerialNumber(BigInteger.valueOf(Math.abs(random.nextLong())));
		certGen.setIssuerDN(subject);
		certGen.setNotBefore(notBefore);
		certGen.setNotAfter(notAfter);
		certGen.setSubjectDN(subject);
		certGen.setPublicKey(keyPair.getPublic());
		certGen.setSignatureAlgorithm(sigAlg);
		// The subject key identifier is derived from the public key, so child certificates can
		// point back to this one through their authority key identifier.
		certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(keyPair.getPublic()));
		// Non-critical basic constraints carrying only the CA flag, with no path length limit.
		certGen.addExtension(X509Extensions.BasicConstraints, false, new BasicConstraints(isCA));

		final X509Certificate cert = certGen.generateX509Certificate(keyPair.getPrivate());
		// verify
		cert.checkValidity(new Date());
		// Confirms that the new signature checks against the pair's public key before the
		// certificate is handed out.
		cert.verify(keyPair.getPublic());
		return cert;
	}

	/**
	 * @param issuer the certed keypair of the issuer
	 * @param pubKey the public key of the new cert
	 * @param subject the subject name of the new cert
	 * @param random a SecureRandom to use for generating the serial number
	 * @return the new cert
	 * @throws GeneralSecurityException
	 */
	public static X509Certificate createCert(
			final CertedKeyPair issuer,
			final PublicKey pubKey,
			final X509Name subject,
			final SecureRandom random,
			final boolean isCA
	) throws GeneralSecurityException {
		// Uses the issuer's signature algorithm (sigAlg null), copies the issuer's validity period
		// and adds no extra extension.
		return createCert(issuer, pubKey, subject, null, random, issuer.getCert().getNotBefore(), issuer.getCert().getNotAfter(), isCA, null, null);
	}

	/**
	 * @param issuer the certed keypair of the issuer
	 * @param pubKey the public key of the new cert
	 * @param subject the subject name of the new cert
	 * @param sigAlg the signature algorithm (may be null, in which case the issuer's is used)
	 * @param random a SecureRandom to use for generating the serial number
	 * @return the new cert
	 * @throws GeneralSecurityException
	 */
	public static X509Certificate createCert(
			final CertedKeyPair issuer,
			final PublicKey pubKey,
			final X509Name subject,
			final String sigAlg,
			final SecureRandom random,
			final boolean isCA
	) throws GeneralSecurityException {
		// Same as the form above, but with an explicit signature algorithm; a null sigAlg still
		// falls back to the issuer's algorithm.
		return createCert(issuer, pubKey, subject, sigAlg, random, issuer.getCert().getNotBefore(), issuer.getCert().getNotAfter(), isCA, null, null);
	}


	/**
	 * @param issuer the certed keypair of the issuer
	 * @param pubKey the public key of the new cert
	 * @param subject the subject name of the new cert
	 * @param sigAlg the signature algorithm (may be null, in which case the issuer's is used)
	 * @param random a SecureRandom to use for generating the serial number
	 * @return the new cert
	 * @throws GeneralSecurityException
	 */
	public static X509Certificate createCert(
			final CertedKeyPair issuer,
			final PublicKey pubKey,
			final X509Name subject,
			final String sigAlg,
			final SecureRandom random,
			final Date notBefore,
			final Date notAfter,
			final boolean isCA,
			final byte[] extension,
			final DERObjectIdentifier extensionName
	) throws GeneralSecurityException {
		final X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
		v3CertGen.reset();
		
		// serial number - positive
		v3CertGen.setSerialNumber(BigInteger.valueOf(Math.abs(random.nextLong())));

		// issuer
		v3CertGen.setIssuerDN(PrincipalUtil.getSubjectX509Principal(issuer.getCert()));

		// validity period
		v3CertGen.setNotBefore(notBefore);
		v3CertGen.setNotAfter(notAfter);

		// subject
		v3CertGen.setSubjectDN(subject);

		// public key
		v3CertGen.setPublicKey(pubKey);

		//determine sig alg if null
		if (null == sigAlg) {
			// The name comes from the issuer certificate's own signature, for example
			// "SHA256withRSA", and is reused unchanged; only a bare "DSA" is replaced with the
			// explicit "SHA1withDSA".
			final String algName = issuer.getCert().getSigAlgName();
			if ("DSA".equals(algName)) {
				v3CertGen.setSignatureAlgorithm("SHA1withDSA");
			} else {
				v3CertGen.setSignatureAlgorithm(algName);
			}
		} else {
			v3CertGen.setSignatureAlgorithm(sigAlg);
		}

		// the keyIds
		v3CertGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(pubKey));
		// Together with the subject key identifier, this lets a verifier find the issuer's
		// certificate from the child.
		v3CertGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuer.getCert()));
		v3CertGen.addExtension(X509Extensions.BasicConstraints, false, new BasicConstraints(isCA));

		//optional - the extension
		if (extension != null) {
			// The extension is marked critical, so a verifier that does not recognise
			// extensionName must reject the certificate; extensionName has to be supplied whenever
			// extension is.
			v3CertGen.addExtension(extensionName, true, extension);
		}
		// Signed with the issuer's private key, which must belong to the key pair behind
		// issuer.getCert().
		final X509Certificate cert = v3CertGen.generateX509Certificate(issuer.getPrivateKey());

		// verify
		cert.checkValidity(new Date());
		// Throws if the issuer's private key does not match its certificate's public key, so a
		// mismatched CertedKeyPair fails here rather than producing a certificate that cannot be
		// verified.
		cert.verify(issuer.getCert().getPublicKey());
		return cert;
	}
	
	/**
	 * Create a cipher object.
	 *
	 * @param mode the cipher mode - encrypt or decrypt
	 * @return the initialized cipher
	 * @throws GeneralSecurityException 
	 */
	public static Cipher createCipher(final int mode) throws GeneralSecurityException {
		// The key is derived from a fixed password through the PBE algorithm, so encrypt and
		// decrypt ciphers built here use the same key.
		final SecretKey key =  SecretKeyFactory.getInstance(CIPHER_NAME).generateSecret(
				new PBEKeySpec("CHANGE_ME".toCharArray()));
		final Cipher cipher = Cipher.getInstance(CIPHER_NAME);
		// SALT and ITER feed the key derivation, so changing either makes earlier ciphertext
		// unreadable.
		cipher.init(mode, key, new PBEParameterSpec(SALT, ITER));
		return cipher;
	}
}
